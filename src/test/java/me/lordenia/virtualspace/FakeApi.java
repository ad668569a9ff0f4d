package me.lordenia.virtualspace;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.lordenia.virtualspace.launcher.JsSide;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The app's servers for a test: api.url points here; presign and upload answer as the real ones do. */
public class FakeApi extends Dispatcher {
  public final MockWebServer server = new MockWebServer();
  public String sections = "{\"data\":[]}";
  public int status = 200;
  /** When set, only this path answers with status. */
  public String failing;
  /** The requests that reached the server, in order, as far as take() has looked. */
  public final List<RecordedRequest> taken = new ArrayList<>();

  public FakeApi() throws IOException {
    server.setDispatcher(this);
    // Port 0 takes a free port on loopback. ApiClient instances built from now on send here.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    System.setProperty("api.url", url());
  }

  public String url() {
    return "http://127.0.0.1:" + server.getPort() + "/";
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String path = request.getPath();
    // A status other than 200 answers every path when failing is null, otherwise only the exact
    // path, query included.
    if (status != 200 && (failing == null || path.equals(failing))) return new MockResponse().setResponseCode(status).setBody("{}");
    if (path.startsWith("/presign")) {
      // The key ends with what follows the first '=', e.g. /presign?name=a.png gives
      // uploads/ab12/a.png. Without '=', the whole path is appended. The url points back here, so
      // the upload also reaches this server.
      return new MockResponse().setBody("{\"url\":\"" + url() + "\",\"method\":\"post\",\"fields\":{\"key\":\"uploads/ab12/"
          + path.substring(path.indexOf('=') + 1) + "\",\"policy\":\"p\",\"x-amz-server-side-encryption\":\"AES256\","
          + "\"x-amz-credential\":\"c\",\"x-amz-algorithm\":\"AWS4-HMAC-SHA256\",\"x-amz-date\":\"d\",\"x-amz-signature\":\"s\"},\"headers\":{}}");
    }
    // The upload posts to the root and gets 204 with no body.
    if (path.equals("/")) return new MockResponse().setResponseCode(204);
    // Any path containing "sections" gets the sections body, which is an empty list by default.
    if (path.contains("sections")) return new MockResponse().setBody(sections);
    // A page with og: tags. Its image also points back here.
    if (path.startsWith("/page")) {
      return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>Plain</title>"
          + "<meta property=\"og:title\" content=\"Launch notes\"><meta property=\"og:description\" content=\"What shipped\">"
          + "<meta property=\"og:image\" content=\"" + url() + "cover.png\"><meta property=\"og:site_name\" content=\"Notes\"></head></html>");
    }
    // Paths ending in "tasks" get 201; all other paths get 200 with {}.
    return new MockResponse().setResponseCode(path.endsWith("tasks") ? 201 : 200).setBody("{}");
  }

  /** The last request that reached the server, once the app has sent count requests in all. */
  public RecordedRequest take(int count) throws Exception {
    // Waits about 5 seconds at most, so fewer requests than count still return.
    JsSide.waitFor(() -> server.getRequestCount() >= count);
    // Drains every recorded request and stops at the first 100 ms poll that finds none.
    for (RecordedRequest r; (r = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null; ) taken.add(r);
    // taken grows across calls, so with no new request the previous last one comes back. With none
    // at all, null.
    return taken.isEmpty() ? null : taken.get(taken.size() - 1);
  }

  /** The message in a chats/multiple body, decrypted twice (request, then message) as the app encrypted it. */
  public static JSONObject decryptMessage(String body, String cipherKey) throws Exception {
    PNConfiguration config = new PNConfiguration();
    config.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
    // With a fixed initialization vector, only ciphertext produced the same way decrypts.
    config.setUseRandomInitializationVector(false);
    PubNub pubnub = new PubNub(config);
    // The first element of "messages" decrypts to the request JSON. Its "message" field is then
    // decrypted again.
    String request = pubnub.decrypt(new JSONObject(body).getJSONArray("messages").getString(0), cipherKey);
    return new JSONObject(pubnub.decrypt(new JSONObject(request).getString("message"), cipherKey));
  }

  public void close() throws IOException {
    // The property is cleared first, so clients built later no longer aim at the stopped server.
    System.clearProperty("api.url");
    server.shutdown();
  }
}
