/*
 * Checks which pushes get a Reply action from the app's OneSignal extension. Background
 * new_message pushes get one aimed at NotificationReceiver with the channel. comment_task pushes
 * get one aimed at CommentReceiver with the task id. A foreground message or an open_task push
 * gets no action at all. receive() sets the app's process importance, builds a push payload, hands
 * it to OneSignal's received handler, then waits for the extender and applies it to a builder on
 * channel "01". replyIntent() asserts the action's title, its remote input key and its target
 * receiver.
 */
package com.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import me.lordenia.virtualspace.modules.notification.CommentReceiver;
import me.lordenia.virtualspace.modules.notification.NotificationReceiver;

/** Calls the app's extension as OneSignal 4 does: set up from the manifest, then handed each push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceExtensionTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The notification as OneSignal builds it after the extension completed the event. */
  private Notification receive(boolean foreground, String clickAction, String key, String value) throws Exception {
    // Only the app's own process is listed, so its importance alone decides whether the app counts
    // as being in the foreground.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.processName = app.getPackageName();
    process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

    // Has to run before the received handler is called, so that handler is set up first.
    OSNotificationController.setupNotificationServiceExtension(app);
    // "custom" is itself a JSON string: "i" is the notification id, and "a" holds the additional
    // data, for example click_action "new_message" with channel "single-c-ben".
    JSONObject payload = new JSONObject().put("title", "Ben Okafor").put("alert", "Are you in?").put("custom",
        new JSONObject().put("i", "n-1").put("a", new JSONObject().put("click_action", clickAction).put(key, value)).toString());
    OSNotificationController controller = new OSNotificationController(new OSNotificationGenerationJob(app, payload), false, true);
    OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(controller, new OSNotification(payload));
    // The extension completes the event asynchronously, which is why the extender is polled for
    // next.
    OneSignal.remoteNotificationReceivedHandler.remoteNotificationReceived(app, event);

    // complete() hands the notification to OneSignal on a thread of its own
    for (int i = 0; i < 100 && controller.getNotificationJob().getNotification().getNotificationExtender() == null; i++) Thread.sleep(20);
    // Waits at most 100 × 20 ms = 2 s. If the extender is still null after that, this line throws.
    return controller.getNotificationJob().getNotification()
        .getNotificationExtender().extend(new NotificationCompat.Builder(app, "01")).build();
  }

  private static Intent replyIntent(Notification notification, Class<?> receiver) {
    // Exactly one action is expected, and it must be the Reply action.
    assertEquals(1, notification.actions.length);
    Notification.Action reply = notification.actions[0];
    assertEquals("Reply", reply.title);
    // The typed reply reaches the receiver under this result key.
    assertEquals("key_text_reply", reply.getRemoteInputs()[0].getResultKey());
    // The shadow exposes the intent that the PendingIntent wraps, so its target and extras can be
    // checked.
    Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
    assertEquals(receiver.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void newMessageInBackgroundGetsReplyToChat() throws Exception {
    Notification notification = receive(false, "new_message", "channel", "single-c-ben");
    // In the background, a new_message push carries its channel through to the reply intent
    // unchanged.
    assertEquals("single-c-ben", replyIntent(notification, NotificationReceiver.class).getStringExtra("channel"));
  }

  @Test
  public void replyOnlyForTaskCommentsOrMessagesInBackground() throws Exception {
    Notification comment = receive(false, "comment_task", "task_id", "t-500");
    // The payload key task_id arrives in the intent as the taskId extra.
    assertEquals("t-500", replyIntent(comment, CommentReceiver.class).getStringExtra("taskId"));
    // With the app in the foreground, even a new message gets no actions.
    assertNull(receive(true, "new_message", "channel", "single-c-ben").actions);
    // open_task is neither a message nor a comment, so it gets no Reply action even in the
    // background.
    assertNull(receive(false, "open_task", "task_id", "t-500").actions);
  }
}
