/*
 * Robolectric tests for the share-to-chat path. Each test writes the stores JSON through JsSide,
 * opens ShareOptionActivity with ACTION_SEND, taps the chat button and builds ShareActivity from
 * the started intent. sendToTwo picks the first two chats, taps Send and checks the POST to
 * /api/v2/chats/multiple with both conversation ids. It then returns the message decrypted by
 * FakeApi.decryptMessage. Tests cover plain text, files sent through presign and upload, link
 * previews served by the fake server, filtering of the chat list, missing login and a rejected
 * send.
 */
package me.lordenia.virtualspace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import me.lordenia.virtualspace.FakeApi;
import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.launcher.JsSide;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
  private FakeApi api;
  /**
   * Store contents keyed by store name. Tests edit this object before open() writes it.
   */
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

  /** The share as Android delivers it, through the chooser's "share to chat". */
  private Activity open(Intent share) throws Exception {
    // Writes the stores when the screen opens, so edits made earlier in the test take effect.
    JsSide.write(RuntimeEnvironment.getApplication(), stores);
    Activity chooser = Robolectric.buildActivity(ShareOptionActivity.class, share.setAction(Intent.ACTION_SEND)).setup().get();
    chooser.findViewById(R.id.btnShareChat).performClick();
    return Robolectric.buildActivity(ShareActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
  }

  private static String rowName(RecyclerView list, int row) {
    return ((android.widget.TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
  }

  /** Selects the first two rows, sends, and gives the message of the app's last request, decrypted. */
  private JSONObject sendToTwo(Activity screen, int requests) throws Exception {
    // Baseline so requests counts only what Send causes: 1 for text, 2 when a link page is fetched
    // first, 3 for presign, upload and send.
    int before = api.server.getRequestCount();
    RecyclerView list = screen.findViewById(R.id.recylerview);
    list.getChildAt(0).performClick();
    list.getChildAt(1).performClick();
    screen.findViewById(R.id.btnSend).performClick();
    RecordedRequest sent = api.take(before + requests);
    assertEquals("/api/v2/chats/multiple", sent.getPath());
    assertEquals("Bearer token-of-ana", sent.getHeader("Authorization"));
    JSONObject body = new JSONObject(sent.getBody().readUtf8());
    // The ids follow the order of the two rows tapped.
    assertEquals(new JSONArray("[\"c-ben\",\"g-design\"]").toString(), body.getJSONArray("conversation_ids").toString());
    JsSide.waitFor(screen::isFinishing);
    assertTrue(screen.isFinishing());
    // The message travels encrypted inside the body and is decrypted here with the key string the
    // test expects the app to use.
    return FakeApi.decryptMessage(body.toString(), "YOUR_CIPHER_KEY");
  }

  @Test
  public void textGoesEncryptedToTwoChats() throws Exception {
    JSONObject message = sendToTwo(open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch at noon?")), 1);
    assertEquals("Lunch at noon?", message.getString("text"));
    assertEquals("text", message.getString("type"));
    assertEquals("u-ana", message.getJSONObject("user").getString("id"));
    // The sender and its custom status come from the stored user.
    assertEquals("Working", message.getJSONObject("user").getJSONObject("custom").getString("status"));
  }

  @Test
  public void listKeepsLiveChatsAndSearchNarrowsIt() throws Exception {
    // Ben's chat carries only one of the two removal flags.
    stores.getJSONObject("spacesStore.Production").getJSONObject("spaces").getJSONObject("single-c-ben")
        .getJSONObject("custom").put("is_user_removed_from_workspace", false);
    Activity screen = open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
    RecyclerView list = screen.findViewById(R.id.recylerview);
    // Cleo has no messages, Dan was removed from the workspace, "Old launch" is closed.
    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals("Ben Okafor", rowName(list, 0));
    assertEquals("Design team", rowName(list, 1));

    ((EditText) screen.findViewById(R.id.etSearch)).setText("DESIGN");
    JsSide.waitFor(() -> true);
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("Design team", rowName(list, 0));
  }

  @Test
  public void withoutLoginTheScreenCloses() throws Exception {
    stores.getJSONObject("virtuslspace.android.Production").remove("authToken");
    Activity screen = open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
    assertEquals("Login first please", ShadowToast.getTextOfLatestToast());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void filesGoThroughPresignAndUpload() throws Exception {
    // Each case is the MIME type, the file name and the expected message type. A PDF goes out as
    // the generic "file".
    String[][] cases = {{"image/jpeg", "photo.jpg", "image"}, {"application/pdf", "report.pdf", "file"},
        {"video/mp4", "clip.mp4", "video"}, {"audio/mpeg", "memo.mp3", "audio"}};
    for (String[] c : cases) {
      File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), c[1]);
      Files.write(file.toPath(), ("bytes of " + c[1]).getBytes());
      // A 75000 ms duration is registered for every file, but only audio is checked, where it
      // appears as "75" (75000 / 1000).
      ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
      JSONObject message = sendToTwo(open(new Intent().setType(c[0]).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))), 3);
      // For each case the last three requests are presign, then upload, then send.
      assertEquals("/presign?filename=" + c[1], api.taken.get(api.taken.size() - 3).getPath());
      String upload = api.taken.get(api.taken.size() - 2).getBody().readUtf8();
      // The upload body carries the key from presign, uploads/ab12/ followed by the name, and the
      // file's bytes.
      assertTrue(upload.contains("uploads/ab12/" + c[1]) && upload.contains("bytes of " + c[1]));
      assertEquals(c[2], message.getString("type"));
      assertEquals(c[1], message.getJSONArray("attachments").getJSONObject(0).getString("file_id"));
      if (c[2].equals("audio")) assertEquals("75", message.getJSONObject("audio").getString("duration"));
    }
    // Four cases at three requests each make 12, so no case made an extra request.
    assertEquals(4 * 3, api.server.getRequestCount());
  }

  @Test
  public void linkSendsThePagePreview() throws Exception {
    // The link points at the fake server's page, whose fetch is the first of the two requests.
    String text = "Read " + api.url() + "page first";
    JSONObject message = sendToTwo(open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)), 2);
    assertEquals("link", message.getString("type"));
    JSONObject link = message.getJSONArray("linksAttributes").getJSONObject(0);
    assertEquals("Launch notes", link.getString("title"));
    assertEquals("What shipped", link.getString("description"));
    // The preview image is the server's cover.png at its full URL.
    assertEquals(api.url() + "cover.png", link.getString("image"));
    assertEquals("Notes", link.getString("site_name"));
  }

  @Test
  public void linkWithoutPreviewGoesAsText() throws Exception {
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      // Binding port 0 takes a free port, and closing it leaves nothing listening there. The link
      // then gets no preview and the send takes one request.
      closed = socket.getLocalPort();
    }
    String text = "Read http://127.0.0.1:" + closed + "/gone first";
    JSONObject message = sendToTwo(open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)), 1);
    assertEquals("text", message.getString("type"));
    // Without a preview the whole shared text goes unchanged as a text message.
    assertEquals(text, message.getString("text"));
  }

  @Test
  public void rejectedSendKeepsTheScreenOpen() throws Exception {
    api.status = 401;
    Activity screen = open(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
    RecyclerView list = screen.findViewById(R.id.recylerview);
    list.getChildAt(0).performClick();
    screen.findViewById(R.id.btnSend).performClick();
    // Waits for the one rejected send before checking the toast.
    api.take(1);
    JsSide.waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals("401 Client Error", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());
  }
}
