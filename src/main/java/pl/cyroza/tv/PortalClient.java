/*
 * Talks to a device portal over HTTPS for one device, identified by a MAC and web key from AppData
 * plus a random token kept in secret storage. active registers on first use, then syncs what is
 * applied and returns the item the portal wants applied, if any. fetch turns that item into a
 * catalog, either by passing its URL to AppData or by streaming the file body from the content
 * endpoint, and report posts the outcome. Every request carries the same identity headers, refuses
 * redirects and uses fixed timeouts.
 */
package pl.cyroza.tv;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PortalClient {
  private static final String BASE = "https://portal.example/api/device/";
  private final String mac, webKey, tvToken;
  /**
   * Kept only in memory, so each new client registers again before its first sync.
   */
  private boolean registered;

  PortalClient(AppData data) throws Exception {
    String[] identity = data.devicePair();
    mac = identity[0];
    webKey = identity[1];
    // Locking on data keeps two clients built at once from each generating and storing a different
    // token.
    synchronized (data) {
      String token = data.getSecret("portal_tv_token");
      if (token.isEmpty()) {
        // A stored key that reads back empty raises an error instead of being overwritten, so an
        // existing token is never silently replaced by a new one.
        if (data.prefs.contains("portal_tv_token")) throw new IOException("Invalid device storage");
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 random bytes give 43 URL-safe characters with no padding or line break.
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        data.putSecret("portal_tv_token", token);
      }
      tvToken = token;
    }
  }

  private HttpsURLConnection request(String action) throws IOException {
    var connection = (HttpsURLConnection) new URL(BASE + action).openConnection();
    // With redirects off, a 3xx reply fails the callers' 200 check instead of sending the device
    // headers to another host.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(45000);
    connection.setRequestProperty("X-Device-Mac", mac);
    connection.setRequestProperty("X-Device-Token", tvToken);
    // Asking for an uncompressed body means the size cap in post counts the bytes actually parsed.
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  private JSONObject post(String action, JSONObject body) throws Exception {
    var connection = request(action);
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      // The length is taken from the UTF-8 bytes, not the string, so non-ASCII text still matches
      // Content-Length.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (var out = connection.getOutputStream()) { out.write(bytes); }
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Portal HTTP " + connection.getResponseCode());
      try (var input = connection.getInputStream(); var received = new ByteArrayOutputStream()) {
        var buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The check runs before each write, so a body of exactly 65536 bytes is accepted and one
          // byte more is rejected.
          if (received.size() + read > 65536) throw new IOException("Portal response too large");
          received.write(buffer, 0, read);
        }
        return new JSONObject(received.toString("UTF-8"));
      }
    } finally { connection.disconnect(); }
  }

  JSONObject active(String applied, boolean portalActive) throws Exception {
    if (!registered) {
      // The register reply is ignored; the flag is set only when the post returned without
      // throwing.
      post("register", new JSONObject().put("key", webKey));
      registered = true;
    }
    try {
      // optJSONObject gives null when "item" is missing or not an object, meaning nothing to
      // apply.
      return post("sync", new JSONObject().put("applied", applied).put("using_portal", portalActive)).optJSONObject("item");
    } catch (IOException error) {
      // Only I/O failures, including a non-200 status, force re-registration on the next call;
      // JSON errors leave the flag set.
      registered = false;
      throw error;
    }
  }

  /**
   * Best effort: a failed post or an item without id or revision is silently ignored.
   */
  void report(JSONObject item, String state) {
    try {
      post("status", new JSONObject().put("id", item.getString("id"))
          .put("revision", item.getInt("revision")).put("state", state));
    } catch (Exception ignored) {}
  }

  /**
   * For id "abc" and revision 3 this gives "abc/3", the version string handed to both import
   * paths.
   */
  static String version(JSONObject item) throws Exception {
    return item.getString("id") + "/" + item.getInt("revision");
  }

  SqlCatalog fetch(AppData data, JSONObject item, CatalogWriter.Progress progress) throws Exception {
    String epg = item.optString("epg", "");
    // The EPG address is checked before either import path runs.
    if (!epg.isEmpty()) PlaylistLoader.validUri(epg);
    if ("url".equals(item.getString("kind"))) {
      String url = item.getString("url");
      PlaylistLoader.validUri(url);
      return data.importPortalUrl(url, epg, version(item), progress);
    }
    String id = item.getString("id");
    int revision = item.getInt("revision");
    long size = item.getLong("bytes");
    // The id must be 32 lowercase hex characters, so it goes into the URL path as is; the revision
    // must be at least 1 and the size positive.
    if (!"file".equals(item.getString("kind")) || !id.matches("[0-9a-f]{32}") || revision < 1 || size <= 0) throw new IOException("Invalid portal item");
    var connection = request("content/" + id + "/" + revision);
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Portal HTTP " + connection.getResponseCode());
      try (var input = new BufferedInputStream(connection.getInputStream(), 65536)) {
        // The declared byte count is passed along with the stream so the importer knows the
        // expected length.
        return data.importPortalFile(input, size, epg, version(item), progress);
      }
    } finally { connection.disconnect(); }
  }
}
