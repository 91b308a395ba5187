/*
 * Stand-in for the app's three servers, which can't be had here: the notification API
 * (https://alerts.example/api or https://203-0-113-10.example/api), the app-update server
 * (https://updates.example) and the web-update server (https://webupdates.example). One process on
 * 127.0.0.1:443 with a self-signed certificate for the four hosts; the app reaches it through a
 * hosts file and a trust store, its origins untouched. It reads its data folder on each request
 * (its form is in README.md) and keeps there what clients post. Runs with the tests' class path
 * (org.json):
 *   java -cp <class path> stubs.StandInServer <data folder> <PKCS12 key store, password changeit>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
  static final int PAGE = 20;
  private final Path data;
  /** Its own signing key: the app's manifest key belongs to the maker, so none is made for it. */
  private final KeyPair signing;

  StandInServer(Path data) throws Exception {
    this.data = data;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(3072);
    signing = generator.generateKeyPair();
  }

  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(args[1]))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    StandInServer standIn = new StandInServer(Paths.get(args[0]));
    server.createContext("/", standIn::handle);
    server.start();
    System.out.println("stand-in servers listening on 127.0.0.1:443, data in " + args[0]);
  }

  /** A reply: status and body. */
  private static final class Reply extends Exception {
    final int status;
    final byte[] body;
    Reply(int status, byte[] body) { super(null, null, false, false); this.status = status; this.body = body; }
    Reply(int status, JSONObject body) { this(status, body.toString().getBytes(StandardCharsets.UTF_8)); }
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ((host.equals("alerts.example") || host.equals("203-0-113-10.example"))
          && path.startsWith("/api/notification-devices")) alerts(exchange, path, body);
      else if (host.equals("updates.example")) updates(path, body);
      else if (host.equals("webupdates.example")) webUpdates(path);
      reply = new Reply(404, new JSONObject().put("code", "NOT_FOUND"));
    } catch (Reply done) {
      reply = done;
    } catch (Exception error) {
      reply = new Reply(500, String.valueOf(error).getBytes(StandardCharsets.UTF_8));
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
  }

  // Notification API.

  private void alerts(HttpExchange exchange, String path, byte[] body) throws Exception {
    JSONObject config = json(data.resolve("updates/config.json"));
    String build = exchange.getRequestHeaders().getFirst("X-App-Build");
    if (config != null && build != null && Long.parseLong(build) < config.optLong("minimumBuild")) {
      throw new Reply(426, new JSONObject().put("code", "APP_UPDATE_REQUIRED")
          .put("update", policy(config, Long.parseLong(build), false)));
    }
    String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
    if (user == null) throw new Reply(401, new JSONObject().put("code", "UNAUTHORIZED"));
    List<String> parts = List.of(path.split("/"));
    if (parts.size() == 3 && body.length > 0) {
      JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
      Path file = device(request.getString("deviceId"));
      JSONObject known = json(file);
      if (known != null && request.getLong("stateRevision") < known.getLong("stateRevision")) {
        throw new Reply(200, new JSONObject().put("stale", true));
      }
      write(file, new JSONObject().put("userId", user).put("enabled", request.getBoolean("enabled"))
          .put("stateRevision", request.getLong("stateRevision"))
          .put("catchUp", request.optBoolean("catchUp"))
          .put("acked", known == null ? new JSONArray() : known.getJSONArray("acked")));
      throw new Reply(200, new JSONObject().put("stale", false));
    }
    if (parts.size() != 5) return;
    Path file = device(parts.get(3));
    JSONObject device = json(file);
    if (device == null || !user.equals(device.getString("userId"))) {
      throw new Reply(404, new JSONObject().put("code", "DEVICE_NOT_FOUND"));
    }
    JSONArray ackedIds = device.getJSONArray("acked");
    Set<String> acked = new HashSet<>();
    for (int i = 0; i < ackedIds.length(); i++) acked.add(ackedIds.getString(i));
    if (parts.get(4).equals("ack") && body.length > 0) {
      JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("eventIds");
      for (int i = 0; i < ids.length(); i++) {
        if (acked.add(ids.getString(i))) ackedIds.put(ids.getString(i));
      }
      write(file, device);
      throw new Reply(200, new JSONObject().put("acknowledged", ids.length()));
    }
    if (!parts.get(4).equals("events")) return;
    JSONObject page = new JSONObject().put("enabled", device.getBoolean("enabled"))
        .put("events", new JSONArray()).put("hasMore", false);
    if (!device.getBoolean("enabled")) throw new Reply(200, page);
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    Set<String> kinds = Set.of(query.replaceFirst("^.*kinds=([^&]*).*$", "$1").split(","));
    JSONArray events = array(data.resolve("alerts/events/" + user + ".json"));
    int waiting = 0;
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      if (!kinds.contains(event.optString("kind")) || acked.contains(event.optString("id"))) continue;
      if (++waiting <= PAGE) page.getJSONArray("events").put(event);
    }
    throw new Reply(200, page.put("hasMore", waiting > PAGE));
  }

  /** The user whose token this is: alerts/users.json maps user ids to tokens. */
  private String user(String authorization) throws Exception {
    JSONObject users = json(data.resolve("alerts/users.json"));
    if (users == null || authorization == null || !authorization.startsWith("Bearer ")) return null;
    for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
      String id = ids.next();
      if (users.getString(id).equals(authorization.substring(7))) return id;
    }
    return null;
  }

  private Path device(String id) {
    if (!id.matches("[0-9a-fA-F-]{1,64}")) throw new IllegalArgumentException("device id");
    return data.resolve("alerts/devices/" + id + ".json");
  }

  // App-update server.

  private void updates(String path, byte[] body) throws Exception {
    JSONObject config = json(data.resolve("updates/config.json"));
    if (config == null) return;
    if (path.equals("/api/app-updates/check")) {
      JSONObject client = new JSONObject(new String(body, StandardCharsets.UTF_8));
      throw new Reply(200, policy(config, client.getLong("versionCode"), client.optBoolean("manual")));
    }
    if (path.equals("/api/app-updates/events")) {
      Files.write(data.resolve("updates/events.jsonl"),
          (new JSONObject(new String(body, StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      throw new Reply(200, new JSONObject());
    }
    if (path.matches("/download/releases/banban-[0-9.]+-[0-9]+\\.apk")
        && Files.isRegularFile(data.resolve("updates" + path.substring(18)))) {
      throw new Reply(200, Files.readAllBytes(data.resolve("updates" + path.substring(18))));
    }
  }

  /**
   * Force below the minimum build, optional below the newest release, none otherwise. The release
   * is the newest one, its size and digest taken from the APK file that the server serves.
   */
  private JSONObject policy(JSONObject config, long build, boolean manual) throws Exception {
    JSONArray releases = config.getJSONArray("releases");
    JSONObject newest = null;
    for (int i = 0; i < releases.length(); i++) {
      JSONObject release = releases.getJSONObject(i);
      if (newest == null || release.getLong("versionCode") > newest.getLong("versionCode")) newest = release;
    }
    String mode = build < config.optLong("minimumBuild") ? "force"
        : newest != null && build < newest.getLong("versionCode") ? "optional" : "none";
    JSONObject policy = new JSONObject().put("mode", mode).put("manual", manual)
        .put("policyRevision", config.getLong("policyRevision"))
        .put("campaignId", config.opt("campaignId")).put("remindHours", config.optInt("remindHours", 24))
        .put("content", config.getJSONObject("content"));
    if (mode.equals("none")) return policy;
    String name = "banban-" + newest.getString("version") + "-" + newest.getLong("versionCode") + ".apk";
    byte[] apk = Files.readAllBytes(data.resolve("updates/" + name));
    return policy.put("release", new JSONObject().put("version", newest.getString("version"))
        .put("versionCode", newest.getLong("versionCode")).put("bytes", apk.length)
        .put("sha256", sha256(apk)).put("downloadPath", "/download/releases/" + name)
        .put("packageName", config.getString("packageName")).put("minSdk", newest.getInt("minSdk"))
        .put("abis", newest.getJSONArray("abis"))
        .put("certificateSha256", config.getString("certificateSha256")));
  }

  // Web-update server.

  private void webUpdates(String path) throws Exception {
    Path file = data.resolve("webupdates/bundle.zip");
    if (!Files.isRegularFile(file)) return;
    byte[] zip = Files.readAllBytes(file);
    String digest = sha256(zip);
    if (path.equals("/download/web-updates/" + digest + ".zip")) throw new Reply(200, zip);
    if (!path.equals("/download/web-updates/latest.json")) return;
    JSONObject compatibility = null;
    String bundleId = null;
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        if (entry.getName().equals("native-web-compat.json")) {
          compatibility = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } else if (entry.getName().equals("bundle-id.txt")) {
          bundleId = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
      }
    }
    byte[] payload = new JSONObject().put("protocol", compatibility.getInt("protocol"))
        .put("minNativeBuild", compatibility.getInt("minNativeBuild"))
        .put("maxNativeBuild", compatibility.getInt("maxNativeBuild"))
        .put("sequence", Files.getLastModifiedTime(file).toMillis() / 1000)
        .put("bundleId", bundleId).put("bytes", zip.length).put("sha256", digest)
        .put("path", "/download/web-updates/" + digest + ".zip")
        .toString().getBytes(StandardCharsets.UTF_8);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(signing.getPrivate());
    signature.update(payload);
    throw new Reply(200, new JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(payload))
        .put("signature", Base64.getEncoder().encodeToString(signature.sign())));
  }

  // Files.

  private static JSONObject json(Path file) throws Exception {
    return Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : null;
  }

  private static JSONArray array(Path file) throws Exception {
    return Files.isRegularFile(file) ? new JSONArray(Files.readString(file)) : new JSONArray();
  }

  private static void write(Path file, JSONObject value) throws IOException {
    Files.createDirectories(file.getParent());
    Path next = Files.writeString(file.resolveSibling(file.getFileName() + ".new"), value.toString());
    Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
