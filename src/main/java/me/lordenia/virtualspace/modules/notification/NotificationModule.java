/*
 * Static helpers for the app's notifications. init stores the system NotificationManager in a
 * static field and, on Android 8.0 and later, creates a high-importance channel with a custom
 * sound and vibration. showNotification posts a fixed prompt with an inline text-reply action.
 * removeAllNotification cancels through the stored manager, so init must have run first or that
 * manager is still null.
 */
package me.lordenia.virtualspace.modules.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import me.lordenia.virtualspace.R;

public class NotificationModule {
  /**
   * Shared by init and showNotification. On Android 8.0 and later, a notification posted to a
   * channel that was never created is not shown.
   */
  private static String CHANNEL_ID = "01";
  private static String CHANNEL_NAME = "vspace";
  /**
   * A fixed id, so each showNotification replaces the previous prompt instead of stacking a new
   * one.
   */
  private static int NOTIFICATION_ID = 101;
  /**
   * The receivers read the reply text under this same key.
   */
  static String KEY_TEXT_REPLY = "key_text_reply";

  private static NotificationManager notificationManager;

  public static void init(Context context) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The sound is addressed as a raw-resource URI built from the package name and the resource
      // id.
      Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.vspace_ts);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
      notificationChannel.setDescription("vspace notification channel");
      notificationChannel.setShowBadge(true);
      notificationChannel.enableVibration(true);

      AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();

      notificationChannel.setSound(soundUri, audioAttributes);
      // Once a channel with this id exists, later calls do not change its sound or importance,
      // because those settings are fixed at first creation.
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  public static void showNotification(Context context) {
    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).build();

    Intent intent = new Intent(context, NotificationReceiver.class);
    // Request code 0 and flags 0 make repeated calls share one PendingIntent to
    // NotificationReceiver. The intent carries no channel extra.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

    NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_input_add, "Add", pendingIntent)
        .addRemoteInput(remoteInput)
        .build();

    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentTitle("Got new ideas? Add Here!")
        .setColor(Color.BLUE)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .addAction(action)
        .build();

    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
    // Posting under NOTIFICATION_ID replaces any earlier notification with that id.
    notificationManagerCompat.notify(NOTIFICATION_ID, notification);
  }

  public static void removeAllNotification() {
    Log.d("NOTIFICATION MODULE", "removeAllNotification: CALLED");
    notificationManager.cancelAll();
  }
}
