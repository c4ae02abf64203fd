/*
 * Handles Firebase Cloud Messaging events for the app. When a message arrives with a data payload,
 * its "type" and "message" fields set whether the app's NotificationManager should route to a web
 * page. A system notification is then posted that opens CateActivity with the type as an extra.
 * When the FCM token is refreshed, it is posted with the device kind to the registration endpoint
 * through the framework's "fm.request" handler. A helper can also download a bitmap from a URL.
 */
package mirilia;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FMCustomFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "ghw";
    private Bitmap bitmap;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Only data payloads produce a notification; a notification-only payload is just logged
        // further down.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            String strMsg = "";
            try {
                // getString throws JSONException when "type" or "message" is absent, which skips
                // both the routing flags and the notification.
                JSONObject json = new JSONObject(remoteMessage.getData());
                String type = json.getString("type");
                strMsg = json.getString("message");

                // Type "99" turns web routing off; any other type is stored as the target and
                // turns routing on, so the most recent message decides.
                if(!type.equals("99"))
                {
                    NotificationManager.instance(this).setGo2WebType(type);
                    NotificationManager.instance(this).setIsGo2Web(true);
                }
                else
                    NotificationManager.instance(this).setIsGo2Web(false);


                sendNotification(strMsg,null,type);
            } catch (JSONException e) {
                Log.e(TAG, "json error = " + e.toString());
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String s) {
        Log.e(TAG, "Refreshed token: " + s);
        requestRegistNewVersionFCM(s);

    }

    private void requestRegistNewVersionFCM(String token)
    {
        try
        {
            String url = Constants.API_POST_FCM_REGIST;

            // The handler is looked up by name from the Commander registry; if the lookup or the
            // request throws, the exception is only logged and the token is not sent again here.
            RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("fm.request");

            RequestObject ro = new RequestObject();
            ro.addParameter("device", "android");
            ro.addParameter("token", token);
            ro.setUrl(url);
            ro.setMethod(RequestObject.METHOD.POST);
            handler.addListener(new RequestCallback() {
                @Override
                public void detectRequestStatus(RequestHandler h, RequestStatus s) {

                    if(s == RequestStatus.Finish || s == RequestStatus.NoNetworkConnection)
                    {

                    }
                    else if(s == RequestStatus.Fail)
                    {

                    }
                }
            });

            handler.request(ro);
        }catch (Exception ex)
        {
            Log.e("Jerry", "requestRegistNewVersionFCM:" + ex.toString());
        }

    }

    private void sendNotification(String messageBody, Bitmap bitmap, String type) {
        Intent intent = new Intent(this, CateActivity.class);
        Bundle extras = new Bundle();
        extras.putString("type",type);
        intent.putExtras(extras);
        // SINGLE_TOP delivers the intent to an existing CateActivity at the top of the stack
        // instead of starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping an older notification carries the latest type.
        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"default_notification_channel_id")
                .setSmallIcon(R.mipmap.ic_laucher_lollipop)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_laucher_lollipop);
            notificationBuilder.setColor(0x00d60129);
        }else
        {
            notificationBuilder.setSmallIcon(R.mipmap.ic_laucher_lollipop);
        }
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_laucher_lollipop));

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required before notifying; creating one again with the same
        // id does not reset its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_notification_channel_id",
                    getString(R.string.notification_channel_name),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 means each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    public Bitmap getBitmapfromUri(String url)
    {
        try
        {

            URL url2 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream and finally disconnects. A malformed URL, an IO
            // error or any other exception returns null, as does a stream that BitmapFactory
            // cannot decode.
            try (InputStream input = connection.getInputStream())
            {
                return BitmapFactory.decodeStream(input);
            } finally
            {
                connection.disconnect();
            }
        }catch (Exception ex)
        {
            return null;
        }
    }
}
