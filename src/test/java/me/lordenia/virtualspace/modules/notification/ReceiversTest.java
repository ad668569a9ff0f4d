/*
 * Tests the inline-reply broadcast receivers. Each test writes the stores, then broadcasts an
 * intent carrying a RemoteInput reply and an extra naming the chat or task. It then checks what,
 * if anything, reached the fake server. Chat replies go to /api/v2/chats/multiple, encrypted, with
 * one conversation id taken from the channel. Comment replies go to the task's comments path.
 * Nothing is sent without a login or without a chat.
 */
package me.lordenia.virtualspace.modules.notification;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.lordenia.virtualspace.FakeApi;
import me.lordenia.virtualspace.launcher.JsSide;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private FakeApi api;
  private JSONObject stores;

  @Before
  public void setUp() throws Exception {
    api = new FakeApi();
    stores = JsSide.stores();
  }

  @After
  public void tearDown() throws Exception {
    api.close();
  }

  /** A reply typed into a notification's RemoteInput, broadcast to the receiver as Android does. */
  private void reply(Class<?> receiver, String extra, String value, String text) throws Exception {
    // Stores are written at each reply, so a token removed or restored between replies takes
    // effect.
    JsSide.write(app, stores);
    Intent intent = new Intent(app, receiver).putExtra(extra, value);
    Bundle results = new Bundle();
    results.putCharSequence("key_text_reply", text);
    // Puts the text into the intent the way Android records an inline reply, under the
    // key_text_reply input key.
    RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_text_reply").build()}, intent, results);
    app.sendBroadcast(intent);
    JsSide.waitFor(() -> true);
  }

  private JSONObject sentMessage(String channel, String conversationId) throws Exception {
    reply(NotificationReceiver.class, "channel", channel, "On my way");
    // One more request than already recorded, the one this reply should cause.
    RecordedRequest sent = api.take(api.server.getRequestCount() + 1);
    assertEquals("/api/v2/chats/multiple", sent.getPath());
    assertEquals("Bearer token-of-ana", sent.getHeader("Authorization"));
    String body = sent.getBody().readUtf8();
    // The conversation id is the channel with its prefix dropped, for example single-c-ben gives
    // c-ben and group-g-design gives g-design.
    assertEquals("[\"" + conversationId + "\"]", new JSONObject(body).getJSONArray("conversation_ids").toString());
    // Decrypted with a different key name than the one the share screen uses.
    return FakeApi.decryptMessage(body, "YOUR_PUBNUB_CIPHER_KEY");
  }

  @Test
  public void chatReplyIsSentEncryptedFromTheStoredUser() throws Exception {
    JSONObject message = sentMessage("single-c-ben", "c-ben");
    assertEquals("On my way", message.getString("text"));
    assertEquals("text", message.getString("type"));
    assertEquals("u-ana", message.getJSONObject("user").getString("id"));
  }

  @Test
  public void groupReplyGoesToTheGroup() throws Exception {
    assertEquals("On my way", sentMessage("group-g-design", "g-design").getString("text"));
  }

  @Test
  public void withoutLoginOrChatNothingIsSent() throws Exception {
    JSONObject login = stores.getJSONObject("virtuslspace.android.Production");
    Object token = login.remove("authToken");
    // With authToken removed, neither the chat reply nor the comment reply sends anything.
    reply(NotificationReceiver.class, "channel", "single-c-ben", "On my way");
    reply(CommentReceiver.class, "taskId", "t-500", "Looks good");
    // The reply action of NotificationModule.showNotification names no chat.
    login.put("authToken", token);
    // With the token back, a reply carrying only a notificationId and no channel still sends
    // nothing.
    reply(NotificationReceiver.class, "notificationId", "n-1", "An idea");
    // Gives any background send time to arrive before asserting that the server saw no request at
    // all.
    Thread.sleep(300);
    assertEquals(0, api.server.getRequestCount());
  }

  @Test
  public void commentReplyGoesToTheTask() throws Exception {
    reply(CommentReceiver.class, "taskId", "t-500", "Looks good");
    RecordedRequest sent = api.take(1);
    // The task id from the intent extra becomes part of the comments path, and the reply text is
    // sent under comment.text.
    assertEquals("/api/v2/tasks/t-500/comments", sent.getPath());
    assertEquals("Bearer token-of-ana", sent.getHeader("Authorization"));
    assertEquals("Looks good", new JSONObject(sent.getBody().readUtf8()).getJSONObject("comment").getString("text"));
  }
}
