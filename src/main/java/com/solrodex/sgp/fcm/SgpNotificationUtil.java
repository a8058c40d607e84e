/*
 * Builds and posts a status-bar notification for a push message. Resource lookups through
 * SgpResource supply the target activity class, the title, the icons and the channel. Tapping the
 * notification opens that activity with the message attached as an extra. Any exception during the
 * build is logged and no notification is posted.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrodex.sgp.ResourceIdsString;
import com.solrodex.sgp.common.SgpResource;

import debuglog.Logger;

public class SgpNotificationUtil {
	
  private static final String TAG = SgpNotificationUtil.class.getSimpleName();
	
  /**
   * 通知を送信する
   * @param context 対象コンテキスト
   * @param message メッセージ内容
   */
  public static void generateNotification(Context context,
                                          String message) {
    Logger.debug(TAG, "generateNotification" + " message = " + message);

    try {
      SgpResource resource = new SgpResource(context);

      // Request code 0 with FLAG_UPDATE_CURRENT means every push shares one PendingIntent whose
      // extras are replaced by the newest message; FLAG_IMMUTABLE stops the receiving side from
      // altering it.
      PendingIntent pendingIntent = PendingIntent.getActivity(
              context,
              0,
              makeIntent(context, resource.getResourceString("FCM_PUSH_CLASS_NAME"), message),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      String appName = resource.getResourceString("APP_NAME");
      // The small icon falls back in order: the "s_icon" drawable, then SgpResource.getIcon, then
      // the platform info icon, so a zero id never reaches the builder.
      int smallIconId = resource.getResourceId("s_icon", "drawable");
      if(smallIconId == 0) {
        smallIconId = resource.getIcon(context);
      }
      if (smallIconId == 0) {
        smallIconId = android.R.drawable.ic_dialog_info;
      }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setSmallIcon(smallIconId);
      String drawableName = resource.getResourceString("DRAWABLE_PUSH_TAP_ICON");
      if(!TextUtils.isEmpty(drawableName)) {
        Drawable drawable = resource.getResourceDrawable(drawableName);
        if(drawable != null) {
          // A drawable that is not a BitmapDrawable makes this cast throw; the outer catch logs it
          // and nothing is posted.
          builder.setLargeIcon(((BitmapDrawable)drawable).getBitmap());
        }
      }
      builder.setContentTitle(appName);
      builder.setContentText(message);
      builder.setTicker(message);
      builder.setContentIntent(pendingIntent); 
      builder.setAutoCancel(true);
      builder.setWhen(System.currentTimeMillis());

      NotificationManager notificationManager = (NotificationManager) context
              .getSystemService(Context.NOTIFICATION_SERVICE);
      // From Android 8 onward a notification needs a channel id, which is taken from a string
      // resource.
      builder.setChannelId(context.getString(ResourceIdsString.notificationChannelId));

      // The small icon id doubles as the notification id, so a new push with the same icon
      // replaces the previous notification instead of stacking.
      notificationManager.notify(smallIconId, builder.build());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }

  }
	
  /**
   * Intentオブジェクトを生成する
   * @param context 対象コンテキスト
   * @param className クラス名
   * @param message メッセージ
   * @return 生成したIntenｔ
   */
  private static Intent makeIntent(Context context, String className, String message) {
  	Logger.debug(TAG, "makeIntent" + " = " + className + " message = " + message);
    Intent intent = new Intent();
    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance of the target activity
    // through onNewIntent, removing anything above it, instead of stacking a new copy.
    intent.setClassName(context, className);
    intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    intent.putExtra("message", message);
    return intent;
  }
}
