/*
 * OneSignal remote-notification hook that adds an inline reply action to chat and task-comment
 * pushes when the app is not in the foreground. It reads click_action from the push's additional
 * data. "new_message" sends the reply broadcast to NotificationReceiver with the channel, and
 * "comment_task" sends it to CommentReceiver with the task id. Any other value, a foreground app,
 * or an exception leaves the builder as it was, and complete is called in every case with the
 * mutable copy.
 */
package me.lordenia.virtualspace.modules.notification;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

  @Override
  public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
    OSNotification notification = notificationReceivedEvent.getNotification();
    OSMutableNotification mutableNotification = notification.mutableCopy();

    mutableNotification.setExtender(builder -> {
      if (!isAppOnForeground(context, "me.lordenia.virtualspace")) {
        JSONObject additionalData = notification.getAdditionalData();
        // A missing click_action makes getString throw. The catch prints the error and the
        // unchanged builder is returned.
        try {
          String clickAction = additionalData.getString("click_action");
          if (clickAction.equals("new_message") || clickAction.equals("comment_task")) {

            return createActionReply(builder, context, notification, additionalData, clickAction);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return builder;
    });

    // Passing the mutable copy is what makes OneSignal apply the extender when it builds the
    // notification.
    notificationReceivedEvent.complete(mutableNotification);
  }

  /**
   * Returns true only if a running process of this app has IMPORTANCE_FOREGROUND and a process
   * name equal to the package. A null process list counts as background.
   */
  private boolean isAppOnForeground(Context context, String appPackageName) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      // Because the match is on the exact process name, a secondary process whose name has a
      // ":suffix" never counts.
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName)) {
        return true;
      }
    }
    return false;
  }

  private NotificationCompat.Builder createActionReply(NotificationCompat.Builder builder, Context context, OSNotification notification, JSONObject additionalData, String clickAction) {
    try {
      // Both receivers read the reply text under this same key.
      RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").build();

      Intent intent;
      // The receiver and its extra are chosen together: a chat reply needs the channel to find the
      // conversation, and a comment reply needs the task id.
      if (clickAction.equals("new_message")) {
        intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("channel", additionalData.getString("channel"));
      } else {
        intent = new Intent(context, CommentReceiver.class);
        intent.putExtra("taskId", additionalData.getString("task_id"));
      }

      // A random request code gives each push its own PendingIntent. With a shared code,
      // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications, so their replies
      // would go to the latest channel or task.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_input_add, "Reply", pendingIntent)
        .addRemoteInput(remoteInput)
        .build();

      builder.setContentTitle(notification.getTitle());
      builder.setContentText(notification.getBody());
      builder.setAutoCancel(true);
      builder.setOnlyAlertOnce(true);
      builder.addAction(action);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return builder;
  }
}
