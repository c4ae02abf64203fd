/*
 * Reads a title and body from the broadcast, builds a dismiss-on-tap notification on one fixed
 * channel, makes sure that channel exists on Android O and later, and posts the notification under
 * a time-based id.
 */
package gov.britelin.nhsag2021.Custom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.R;

/**
 * Turns the alarm that CustomFragment.registerAlarmTime sets into a notification that opens
 * CateActivity; the intent's "data" bundle holds its title and body.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getBundleExtra("data");
        // A broadcast without the bundle posts nothing.
        if (data == null) return;
        String title = data.getString("title");
        String body = data.getString("body");

        Intent open = new Intent(context, CateActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP reuses
        // CateActivity when it is already on top instead of stacking another.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm share one PendingIntent, which
        // is fine here because the open intent carries no extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one created below, or the notification is not shown on
        // Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_notification_channel_id")
                .setSmallIcon(R.mipmap.ic_laucher_lollipop)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating it on every alarm reuses the same id, so no
        // second channel appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("default_notification_channel_id",
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Each alarm gets its own notification rather than replacing the last one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
