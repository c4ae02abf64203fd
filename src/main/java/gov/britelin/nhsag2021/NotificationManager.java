/*
 * Process-wide holder for notification state. instance creates one shared object and rebinds it to
 * the caller's application context on every call. The go-to-web flag lives only in memory, while
 * the type, token and refresh-token strings are read and written through Constants under fixed
 * keys.
 */
package gov.britelin.nhsag2021;

import android.content.Context;

public class NotificationManager {

    private Context con = null;

    public static NotificationManager nmg = null;

    private Boolean isGo2Web = false;

    public static NotificationManager instance(Context con){

        if(nmg == null){

            nmg = new NotificationManager();
        }

        // Because of this rebinding, the methods below use the context passed to the most recent
        // instance call.
        nmg.con = con.getApplicationContext();

        return nmg;
    }

    public Boolean isGo2Web(){

        return this.isGo2Web;
    }

    public void setIsGo2Web(Boolean isGo2Web){

        this.isGo2Web = isGo2Web;
    }

    public String getGo2WebType(){

        return Constants.get(this.con,"type");
    }

    public void setGo2WebType(String type){

        Constants.set(this.con,"type", type);
    }

    public void setFCMToken(String token){

        Constants.set(this.con,"token", token);
    }

    public String getFCMToken(){

        return Constants.get(this.con,"token");
    }

    public void setNeedToRefreshToken(String needToRefreshToken){

        Constants.set(this.con,"refresh_token", needToRefreshToken);
    }

    public String getNeedToRefreshToken(){

        return Constants.get(this.con,"refresh_token");
    }
}
