// Stand-in for the app's own servers (chats, tasks, sections, comments, presign and the presigned
// upload), which cannot be had here. Plain JDK, state in memory, a line printed for each thing stored.
// Start: java stubs/server/ApiServer.java PORT DATAFILE   (e.g. 8080 stubs/server/data.properties)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a small HTTP API on the loopback address, and every request is routed in handle by its
 * method and path. A multipart POST to "/" needs no bearer token, but it must carry a key and
 * signature that /presign recorded earlier in signatures. Every other route needs a non-empty
 * Bearer header. Messages, tasks, comments and uploads live only in memory. The data file supplies
 * the section lists and the task ids that exist at start. JSON is read with regular expressions
 * and written by concatenation, with quote escaping the strings.
 */
public class ApiServer {
  /**
   * Loaded once in main, this is later read by sections and for the starting task ids.
   */
  private final Properties data = new Properties();
  /**
   * Entries are never removed, so one presigned key can be uploaded again, and each upload
   * overwrites the last.
   */
  private final Map<String, String> signatures = new ConcurrentHashMap<>();   // presigned key -> signature
  private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
  private final Map<String, List<String>> messages = new ConcurrentHashMap<>(); // conversation id -> messages
  private final Map<String, String> tasks = new ConcurrentHashMap<>();          // task id -> task JSON
  private final Map<String, List<String>> comments = new ConcurrentHashMap<>(); // task id -> comments
  /**
   * Ids rise by one per created task, starting at 1000; createTask is synchronized so no increment
   * is lost.
   */
  private int nextTaskId = 1000;

  public static void main(String[] args) throws IOException {
    ApiServer server = new ApiServer();
    // args[1] is the data file and args[0] the port; a missing argument throws before the server
    // starts.
    try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
      server.data.load(reader);
    }
    // The "tasks" property is comma-separated, blank entries are skipped and ids are trimmed, so
    // "7, ,9" registers 7 and 9 with an empty body, enough for comment to accept them.
    for (String id : server.data.getProperty("tasks", "").split(",")) {
      if (!id.isBlank()) server.tasks.put(id.trim(), "{}");
    }
    // Port 0 picks a free port, which is why the printed line reads the bound port back.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort() + "/");
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      byte[] body = ex.getRequestBody().readAllBytes();
      // Uploads skip the bearer check; the presigned key and signature checked in upload take its
      // place.
      if (method.equals("POST") && path.equals("/")) {
        upload(ex, body);
        return;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      // A header of exactly "Bearer " has length 7 and an empty token; any other token is accepted
      // without checking it.
      if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
        send(ex, 401, "{\"error\":\"unauthorized\"}");
        return;
      }
      Matcher m;
      if (method.equals("GET") && path.equals("/presign")) {
        presign(ex);
      } else if (method.equals("POST") && path.equals("/api/v2/chats/multiple")) {
        sendMessages(ex, new String(body, StandardCharsets.UTF_8));
      } else if (method.equals("POST") && path.equals("/api/v2/tasks")) {
        createTask(ex, new String(body, StandardCharsets.UTF_8));
      } else if (method.equals("GET") && path.equals("/api/v1/sections") && "menu=my_tasks".equals(ex.getRequestURI().getQuery())) {
        send(ex, 200, sections("my"));
      } else if (method.equals("GET") && (m = Pattern.compile("/api/v1/projects/([^/]+)/sections").matcher(path)).matches()) {
        send(ex, 200, sections(m.group(1)));
      } else if (method.equals("POST") && (m = Pattern.compile("/api/v2/tasks/([^/]+)/comments").matcher(path)).matches()) {
        comment(ex, m.group(1), new String(body, StandardCharsets.UTF_8));
      } else {
        send(ex, 404, "{\"error\":\"not found\"}");
      }
    } catch (RuntimeException e) {
      send(ex, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
    }
  }

  private void presign(HttpExchange ex) throws IOException {
    String filename = query(ex.getRequestURI(), "filename");
    // The filename is taken raw from the query, without URL decoding, so the key looks like
    // uploads/<uuid>/photo.jpg.
    String key = "uploads/" + UUID.randomUUID() + "/" + filename;
    // The signature is 32 hex characters, and the policy field repeats its first 8.
    String signature = UUID.randomUUID().toString().replace("-", "");
    signatures.put(key, signature);
    // The upload URL is built from the Host header, so the client posts back to the address it
    // used.
    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    send(ex, 200, "{\"url\":" + quote(base) + ",\"method\":\"post\",\"fields\":{"
        + "\"key\":" + quote(key) + ",\"policy\":\"policy-" + signature.substring(0, 8) + "\","
        + "\"x-amz-server-side-encryption\":\"AES256\",\"x-amz-credential\":\"stand-in/credential\","
        + "\"x-amz-algorithm\":\"AWS4-HMAC-SHA256\",\"x-amz-date\":\"20260101T000000Z\","
        + "\"x-amz-signature\":" + quote(signature) + "},\"headers\":{}}");
  }

  // multipart/form-data with the presigned fields and the file; the key must have been presigned
  private void upload(HttpExchange ex, byte[] body) throws IOException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    // The boundary may be quoted or bare and ends at a quote or semicolon.
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
    if (!b.find()) {
      send(ex, 400, "{\"error\":\"not multipart\"}");
      return;
    }
    Map<String, byte[]> parts = new LinkedHashMap<>();
    // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string split
    // unchanged.
    String raw = new String(body, StandardCharsets.ISO_8859_1);
    // The preamble and the closing "--" piece have no blank line after headers and are skipped
    // below.
    for (String part : raw.split("--" + Pattern.quote(b.group(1)))) {
      int split = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
      // The name must sit in the part's headers, before the blank line, so text in the content is
      // never taken as a name.
      if (split < 0 || !name.find() || name.start() > split) continue;
      // Content starts after the 4-char blank line and drops the CRLF that precedes the next
      // boundary.
      String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
      parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
    }
    String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
    String signature = parts.containsKey("x-amz-signature") ? new String(parts.get("x-amz-signature"), StandardCharsets.UTF_8) : null;
    // The signature must match the one recorded for this exact key, and a file part is required.
    if (key == null || signature == null || !signature.equals(signatures.get(key)) || !parts.containsKey("file")) {
      send(ex, 403, "{\"error\":\"not presigned\"}");
      return;
    }
    uploads.put(key, parts.get("file"));
    System.out.println("stored upload " + key + " (" + parts.get("file").length + " bytes)");
    // A null body makes send declare length -1, so no body is sent.
    send(ex, 204, null);
  }

  private void sendMessages(HttpExchange ex, String json) throws IOException {
    List<String> texts = strings(json, "messages");
    List<String> ids = strings(json, "conversation_ids");
    if (texts.isEmpty() || ids.isEmpty()) {
      send(ex, 422, "{\"error\":\"messages and conversation_ids are needed\"}");
      return;
    }
    for (String id : ids) {
      // Every text is appended to each conversation: 2 messages for 3 ids store 6 entries.
      messages.computeIfAbsent(id, k -> new ArrayList<>()).addAll(texts);
      System.out.println("stored " + texts.size() + " message(s) for conversation " + id);
    }
    send(ex, 200, "{\"success\":true}");
  }

  private synchronized void createTask(HttpExchange ex, String json) throws IOException {
    // This finds the first "title" key anywhere in the body, escaped quotes allowed; an empty
    // title is rejected.
    Matcher title = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    if (!title.find() || title.group(1).isEmpty()) {
      send(ex, 422, "{\"error\":\"title is needed\"}");
      return;
    }
    String id = String.valueOf(nextTaskId++);
    tasks.put(id, json);
    System.out.println("stored task " + id + ": " + json);
    // The raw request JSON is echoed unparsed under "request".
    send(ex, 201, "{\"data\":{\"id\":" + quote(id) + ",\"request\":" + json + "}}");
  }

  private void comment(HttpExchange ex, String taskId, String json) throws IOException {
    // Only ids from the data file or from createTask exist.
    if (!tasks.containsKey(taskId)) {
      send(ex, 404, "{\"error\":\"no task " + taskId + "\"}");
      return;
    }
    comments.computeIfAbsent(taskId, k -> new ArrayList<>()).add(json);
    System.out.println("stored comment on task " + taskId + ": " + json);
    send(ex, 201, "{\"data\":" + json + "}");
  }

  // data file: sections.<project id> = <section id>:<name>, ...   ("my" holds the user's own)
  private String sections(String projectId) {
    StringBuilder out = new StringBuilder("{\"data\":[");
    String list = data.getProperty("sections." + projectId, "");
    for (String entry : list.split(",")) {
      String[] pair = entry.trim().split(":", 2);
      // Entries without a colon are skipped, which includes the single "" entry that an absent
      // property splits into.
      if (pair.length < 2) continue;
      if (out.charAt(out.length() - 1) == '}') out.append(',');
      out.append("{\"attributes\":{\"id\":").append(quote(pair[0])).append(",\"name\":").append(quote(pair[1])).append("}}");
    }
    return out.append("]}").toString();
  }

  // the string items of a top-level JSON array field
  private static List<String> strings(String json, String field) {
    List<String> items = new ArrayList<>();
    // The lazy match ends the array at its first ']'.
    Matcher array = Pattern.compile("\"" + field + "\"\\s*:\\s*\\[(.*?)]").matcher(json);
    if (array.find()) {
      // Each quoted item is matched with its backslash escapes kept whole, then passed to
      // unescape.
      Matcher item = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array.group(1));
      while (item.find()) items.add(unescape(item.group(1)));
    }
    return items;
  }

  private static String unescape(String s) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\') {
        out.append(c);
      } else if (s.charAt(++i) == 'u') {
        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 4;
      } else {
        out.append(s.charAt(i) == 'n' ? '\n' : s.charAt(i));
      }
    }
    return out.toString();
  }

  private static String query(URI uri, String name) {
    // A null query becomes "null" and matches nothing, so the call throws. The first matching pair
    // wins, and its value is not decoded.
    for (String pair : String.valueOf(uri.getQuery()).split("&")) {
      if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    }
    throw new IllegalArgumentException(name + " is needed");
  }

  /**
   * Only backslashes and double quotes are escaped.
   */
  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void send(HttpExchange ex, int status, String json) throws IOException {
    byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    // -1 tells HttpExchange there is no body; otherwise the exact byte length is declared.
    ex.sendResponseHeaders(status, json == null ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
