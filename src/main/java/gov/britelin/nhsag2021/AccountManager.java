/*
 * Keeps the user's account data and app settings in persistent storage through Constants, with
 * paired save and get methods keyed by fixed strings. Text values are written through
 * Constants.Encode64 and read back through Constants.Decode64, while numbers go through
 * setInterger and getInterger without encoding. Two separate login states exist: a "login" flag
 * holding "1", and the mere presence of a "phone" entry, each with its own logout method. A lazily
 * created shared instance holds the last logout callback; all other members are static.
 */
package gov.britelin.nhsag2021;

import android.content.Context;

public class AccountManager {

    public interface AccountManagerCallback
    {
        void doLogout(boolean isOK, String msg);
    }

    public static AccountManager amg = null;
    /**
     * Created on the first call and reused afterwards; amg is public, so other code can replace or
     * reset it.
     */
    public static AccountManager instance()
    {
        if(amg == null)
            amg = new AccountManager();

        return amg;
    }
    public static boolean isLogin(Context c)
    {
        // A missing key means the user never logged in; setLogin(false) stores an empty string,
        // which also reads as false because only "1" counts.
        if(Constants.get(c, "login") == null)
            return false;
        return Constants.get(c, "login").equals("1") ? true : false;
    }

    public static void setLogin(Context c, boolean b)
    {
        Constants.set(c, "login", b == true ? "1" : "");
    }



    public AccountManagerCallback callback = null;

    /**
     * Stores the callback in the shared field, clears the login key and then reports success with
     * an empty message at once, on the caller's thread; no path reports failure.
     */
    public void doLogout(final Context c, AccountManagerCallback callback)
    {
        this.callback = callback;
        Constants.clear(c, "login");

        if(this.callback != null)
            this.callback.doLogout(true, "");

    }


    public static void saveAccount(Context c, String account)
    {
        // A value saved here must be read back through the matching getter so that the Encode64
        // and Decode64 pair round-trips.
        Constants.set(c,"account", Constants.Encode64(account));
    }
    public static String getAccount(Context c)
    {
        return Constants.Decode64(Constants.get(c, "account") );
    }
    public static void savePushToken(Context c, String token)
    {
        Constants.set(c, "push", Constants.Encode64(token));
    }
    public static String getPushToken(Context c)
    {
        return Constants.Decode64(Constants.get(c, "push"));
    }
    public static void savePushType1(Context c, int value)
    {
        // The four push type settings use the separate keys push_type_1 to push_type_4 and are
        // stored as plain integers.
        Constants.setInterger(c, "push_type_1", value);
    }
    public static int getPushType1(Context c)
    {
        return Constants.getInterger(c, "push_type_1");
    }

    public static void savePushType2(Context c, int value)
    {
        Constants.setInterger(c, "push_type_2", value);
    }
    public static int getPushType2(Context c)
    {
        return Constants.getInterger(c, "push_type_2");
    }

    public static void savePushType3(Context c, int value)
    {
        Constants.setInterger(c, "push_type_3", value);
    }
    public static int getPushType3(Context c)
    {
        return Constants.getInterger(c, "push_type_3");
    }

    public static void savePushType4(Context c, int value)
    {
        Constants.setInterger(c, "push_type_4", value);
    }
    public static int getPushType4(Context c)
    {
        return Constants.getInterger(c, "push_type_4");
    }


    public static boolean isActLogin(Context c)
    {
        // Only the presence of the phone key counts, so savePhone alone makes this true and
        // doActLogout makes it false by clearing that key; the "login" flag is not consulted here.
        if(Constants.get(c, "phone") == null)
            return false;
        return true;
    }

    public void doActLogout(final Context c, AccountManagerCallback callback)
    {
        this.callback = callback;
        // Clears only the phone key; the login flag, name, point and other saved fields remain.
        Constants.clear(c, "phone");
        if(this.callback != null)
            this.callback.doLogout(true, "");

    }

    // 儲存=============begin===================
    public static void saveName(Context c, String name)
    {
        Constants.set(c, "name", Constants.Encode64(name));
    }
    public static String getName(Context c)
    {
        return Constants.Decode64(Constants.get(c, "name"));
    }

    public static void savePhone(Context c, String Phone)
    {
        Constants.set(c, "phone", Constants.Encode64(Phone));
    }
    public static String getPhone(Context c)
    {
        return Constants.Decode64(Constants.get(c, "phone"));
    }

    public static void saveInviteCode(Context c, String inviteCode)
    {
        Constants.set(c, "invite", Constants.Encode64(inviteCode));
    }
    public static String getInviteCode(Context c)
    {
        return Constants.Decode64(Constants.get(c, "invite"));
    }

    public static void saveRegisterTime(Context c, String registerTime)
    {
        Constants.set(c, "time", Constants.Encode64(registerTime));
    }
    public static String getRegisterTime(Context c)
    {
        return Constants.Decode64(Constants.get(c, "time"));
    }

    public static void savePoint(Context c, int point)
    {
        Constants.setInterger(c, "point", point);
    }
    public static int getPoint(Context c)
    {
        return Constants.getInterger(c, "point");
    }



    public static void saveiOSURL(Context c, String value)
    {
        Constants.set(c, "ios_url", Constants.Encode64(value));
    }

    public static String getiOSURL(Context c)
    {
        return Constants.Decode64(Constants.get(c, "ios_url"));
    }

    public static void saveAndroidURL(Context c, String value)
    {
        Constants.set(c, "android_url", Constants.Encode64(value));
    }

    public static String getAndroidURL(Context c)
    {
        return Constants.Decode64(Constants.get(c, "android_url"));
    }

    public static void saveAccessTime(Context c, String value)
    {
        Constants.set(c, "accesstime", Constants.Encode64(value));
    }

    public static String getAccessTime(Context c)
    {
        return Constants.Decode64(Constants.get(c, "accesstime"));
    }





    public static void saveIntro(Context c, String intro)
    {
        Constants.set(c, "intro", Constants.Encode64(intro));
    }
    public static String getIntro(Context c)
    {
        return Constants.Decode64(Constants.get(c, "intro"));
    }




    public static void saveSerial(Context c, String serial)
    {
        Constants.set(c, "serial", Constants.Encode64(serial));
    }
    public static String getSerial(Context c)
    {
        return Constants.Decode64(Constants.get(c, "serial"));
    }


}
