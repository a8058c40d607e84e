/*
 * Turns a pushed message into a status-bar notification. Tapping it opens the activity named by
 * the GCM_PUSH_CLASS_NAME resource string, with the message as its "message" extra. Title, icons
 * and target all come from SgpResource lookups, with a fallback chain for the small icon. Any
 * failure along the way is caught, so a bad resource only means no notification is shown.
 */
package com.solrodex.sgp.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.e.a;

/**
 * Utility class used to generate a status notification when a new message is
 * received from the server.
 */
public class SgpNotificationUtil {
    public static final String EXTRA_MESSAGE = "message";
    public static final String DRAWABLE_PUSH_TAP_ICON = "DRAWABLE_PUSH_TAP_ICON";
    static final String TAG = SgpNotificationUtil.class.getSimpleName();

    /**
     * Logs a received message.
     */
    public static void displayMessage(Context context, String message) {
        a.a(TAG, "displayMessage message = " + message);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("deprecation")
    public static void generateNotification(Context context, String message) {
        a.a(TAG, "generateNotification message = " + message);
        try {
            SgpResource res = new SgpResource(context);

            String pushReceiveClass =
                    res.getResourceString("GCM_PUSH_CLASS_NAME");
            a.a(TAG, "pushReceiveClass = " + pushReceiveClass);
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName(context, pushReceiveClass);
            // When the target activity is already in the task, these flags clear what sits above
            // it and deliver the intent to that instance instead of creating a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(EXTRA_MESSAGE, message);
            // Request code 0 and the same component give every message the same PendingIntent.
            // FLAG_UPDATE_CURRENT replaces its extras, so a tap always carries the latest message.
            PendingIntent pushedIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String appName = res.getResourceString("APP_NAME");

            // Fallback chain: the s_icon drawable, then res.getIcon, then the platform info icon,
            // each tried only while the id is still 0.
            int iconResid = res.getResourceId("s_icon", "drawable");
            if (iconResid == 0) {
                iconResid = res.getIcon(context);
            }
            if (iconResid == 0) {
                iconResid = android.R.drawable.ic_dialog_info;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(iconResid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String push_tap_icon = res.getResourceString(DRAWABLE_PUSH_TAP_ICON);
                if (!TextUtils.isEmpty(push_tap_icon)) {
                    Drawable largeDrawable = res.getResourceDrawable(push_tap_icon);
                    if (largeDrawable != null) {
                        // A drawable that is not a BitmapDrawable makes this cast throw, and the
                        // outer catch then skips the notification entirely.
                        builder.setLargeIcon(((BitmapDrawable) largeDrawable).getBitmap());
                    }
                }
            }
            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setTicker(message);
            builder.setContentIntent(pushedIntent);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());

            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The icon id doubles as the notification id, so each new message replaces the
            // previous one instead of stacking.
            manager.notify(iconResid, builder.build());
        } catch (Exception e) {
            a.a(TAG, "Exception");
            e.printStackTrace();
        }
    }
}
