/*
 * Shared static helpers for the app: builders for alert and progress dialogs, endpoint URL
 * strings, read and write helpers over a single private preferences file, Base64 text encoding,
 * date formatting from Unix seconds, and a font-scale override. The endpoint strings are built by
 * joining API_DOMAIN with a path when the class is loaded. Two static fields hold state that other
 * screens can share.
 */
package gov.britelin.nhsag2021;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Constants {


    /**
     * Shows the dialog at once and returns it. A button is added only when its label is non-null,
     * so passing null for both labels gives a dialog with no buttons. "later" maps to the negative
     * slot and "reTry" to the neutral slot.
     */
    public static AlertDialog ErrorAlertDialog(Activity ctx,String title ,String message,String later, String reTry,DialogInterface.OnClickListener laterLis,DialogInterface.OnClickListener reTryLis){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if(later!=null){
            alertDialog.setNegativeButton(later,laterLis);
        }
        if(reTry!=null){
            alertDialog.setNeutralButton(reTry,reTryLis);
        }
        return alertDialog.show();
    }

    /**
     * Returns the builder without showing it, so the caller must call show(). It is not
     * cancelable, so the user must pick an item or press the fixed cancel-captioned positive
     * button, which runs cancelOnclick.
     */
    public static AlertDialog.Builder AlertWithMultipleSelect(Activity act, String title, List<String> items, DialogInterface.OnClickListener onclick, DialogInterface.OnClickListener cancelOnclick){
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setItems(items.toArray(new String[items.size()]), onclick);
        alert.setPositiveButton("取消", cancelOnclick);
        return alert;
    }

    //API
    public static String API_DOMAIN = System.getProperty("nhsag.api", "http://203.0.113.2/nhsag2021/api/");
    public static String API_POST_CHECK = "https://games.example/Module/Medical/hospitalapp.php";
    public static String API_GET_NEWS = API_DOMAIN+"getNews";
    public static String API_GET_MAIN_CATE  = API_DOMAIN + "getMainCate";
    public static String API_GET_SECOND_CATE  = API_DOMAIN + "getSecondCate";
    public static String API_GET_PLACE = API_DOMAIN + "getPlace";
    public static String API_GET_ALBUM = API_DOMAIN + "getAlbum";
    public static String API_POST_LOGIN = API_DOMAIN + "doCheck";
    public static String API_GET_CURERA = API_DOMAIN + "getCurera";
    public static String API_POST_SIGNIN = API_DOMAIN + "doSignin";
    public static String API_POST_REGISTER = API_DOMAIN + "doRegister";
    public static String API_POST_VERIFY = API_DOMAIN + "doVerify";
    public static String API_POST_PROFILE = API_DOMAIN + "doGetProfile";
    public static String API_POST_TIMECHECK = API_DOMAIN + "doTimeCheck";
    public static String API_POST_REDEEM = API_DOMAIN + "doRedeem";

    public static String API_POST_FCM_REGIST = API_DOMAIN + "fcm/register";
    public static String API_POST_FCM_UNREGIST = API_DOMAIN + "fcm/unregister";
    public static String API_POST_FCM_SETTYPE = API_DOMAIN + "fcm/settype";
    public static String API_POST_FCM_GETTYPE = API_DOMAIN + "fcm/gettype";

    public static String URL_RULE = "https://pages.example/Module/Pages/Index.php?ID=180";
    public static String URL_PRIVACY = "https://pages.example/Module/Pages/Index.php?ID=133";

    public static Boolean boolShowActivity = false;
    public static MainTabActivity tb = null;


    //新聞類別
    public static String TYPE_UNIT_NEWS = "1";
    public static String TYPE_GAME_NEWS = "2";
    public static String TYPE_GAME_POST = "3";
    public static String TYPE_COVID_POST = "4";

    /**
     * Only configures the dialog. The caller shows and dismisses it, and it cannot be dismissed
     * with back or an outside tap.
     */
    public static ProgressDialog ProgressDialog(Activity ctx,String message) {
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * Takes seconds, not milliseconds. The multiply is done in long arithmetic, so large values do
     * not overflow int; for example, 60 becomes 60000 ms. Month and day names follow the Taiwan
     * locale, but the time zone is the device default.
     */
    public static String convertUnixToDataFormat(long unix_timestamps, String format) {
        Date date = new Date((unix_timestamps) * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.TAIWAN);
        return  sdf.format(date);
    }

    /**
     * commit() writes synchronously and blocks until the write is done. clear() below uses the
     * asynchronous apply() instead.
     */
    public static void set(Context ctx ,String key, String value){
        SharedPreferences sp  = ctx.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static String get(Context ctx ,String key){
        SharedPreferences sp  = ctx.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return sp.getString(key,null);
    }

    public static void setInterger(Context ctx ,String key, int value) {
        SharedPreferences sp  = ctx.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public static int getInterger(Context ctx ,String key){
        SharedPreferences sp  = ctx.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        // Returns 0 when the key is absent, so a stored 0 cannot be told apart from a missing key.
        // Reading a key that was saved with set() throws ClassCastException.
        return sp.getInt(key,0);
    }

    public static void clear(Context ctx ,String key){
        SharedPreferences sp  = ctx.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Uses the platform default charset, which is UTF-8 on Android. The DEFAULT flag wraps lines
     * every 76 characters and adds a trailing newline.
     */
    public static String Encode64(String text){
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }


    /**
     * Returns null instead of throwing when the input is not valid Base64, because the exception
     * is swallowed.
     */
    public static String Decode64(String encodeStr){
        String readStr = null;
        try {
            byte[] fromBase64 = Base64.decode(encodeStr, Base64.DEFAULT);
            readStr = new String(fromBase64, "UTF-8");
        } catch (Exception e) {
        }
        return readStr;
    }

    /**
     * Pins text size to the default so the system font-size setting is ignored. With density 2.0
     * and fontScale 1.3, scaledDensity becomes 2.0 rather than 2.6, making sp equal dp. The passed
     * configuration is modified in place.
     */
    public static void adjustFontScale(Context ctx, Configuration configuration) {
        if(configuration.fontScale != (float)1) {
            configuration.fontScale = (float) 1;
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager)  ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            ctx.getResources().updateConfiguration(configuration, metrics);
        }
    }

}
