package com.belrazo.mepwl.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.res.R;

/**
 * Stand-in for the push service: no push provider is reached here, so nothing arrives by itself.
 * It shows, as local notifications, the pushes that the app hands it (an intent whose extras are
 * the push's data), and a tap opens the notification screen with those extras.
 */
public final class FCMService {
    private static final String CHANNEL_ID = "notifications";
    /** The screen that a tap opens, named so that this stand-in does not load it. */
    private static final String NOTIFICATION_ACTIVITY = "com.belrazo.mepwl.notification.MEPNotificationActivity";

    private FCMService() {
    }

    /**
     * The notification id of a session: one per session key, so a later one replaces it; a meet's
     * key is its number, which is its id, as the app takes it down (CallActivity.cancelNotification).
     */
    public static int getNotificationId(String sessionKey) {
        return sessionKey == null ? 0 : sessionKey.matches("\\d{1,9}") ? Integer.parseInt(sessionKey) : sessionKey.hashCode();
    }

    /** Shows the push held in the intent's extras. */
    public static void showNotification(Context context, Intent data) {
        String sessionKey = data.getStringExtra("session_key");
        String text = data.getStringExtra("body");
        post(context, getNotificationId(sessionKey), TextUtils.isEmpty(text)
                ? context.getString(R.string.notification_new) : text, data);
    }

    /** Shows the notification of the meet with this session key. */
    public static void showMeetNotification(Context context, String meetId) {
        Intent data = new Intent();
        data.putExtra("session_key", meetId);
        post(context, getNotificationId(meetId), context.getString(R.string.notification_meet), data);
    }

    /** Shows the meet push held in the intent. */
    public static void handleMeetIntent(Context context, Intent intent) {
        showNotification(context, intent);
    }

    public static void cancelNotification(Context context, String sessionKey) {
        NotificationManagerCompat.from(context).cancel(getNotificationId(sessionKey));
    }

    private static void post(Context context, int id, String text, Intent data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent().setClassName(context, NOTIFICATION_ACTIVITY);
        if (data.getExtras() != null) {
            open.putExtras(data.getExtras());
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
