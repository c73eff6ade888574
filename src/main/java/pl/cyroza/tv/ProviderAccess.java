/*
 * Builds and reads provider sources: Xtream-style playlist URLs and login checks, and
 * Stalker-style portals reached with a MAC. stalker gets a token by handshake, reads live genres,
 * channels and the video club, and writes each entry to the CatalogWriter as a link on a reserved
 * internal host that carries the portal's cmd; the endpoint and MAC are saved as a secret under a
 * key derived from both. At play time resolve spots such links, reloads that pair, gets a fresh
 * token, asks the portal to create a link and hands the playable URL back on the UI thread. All
 * portal traffic goes through json, which refuses redirects and caps bodies at 40 MiB.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyroza.tv.core.Channel;
import pl.cyroza.tv.core.PlaylistDates;

final class ProviderAccess {
  /**
   * Two shared worker threads for resolve, created once and kept for the life of the process.
   */
  private static final ExecutorService network = Executors.newFixedThreadPool(2);
  /**
   * The .invalid top-level domain never resolves, so these links cannot be fetched directly and
   * portalStream can recognise them by host alone.
   */
  private static final String INTERNAL = "mp-stalker.invalid";

  static String xtream(String host, String user, String pass) throws Exception {
    URI uri = PlaylistLoader.validUri(host);
    // Credentials are appended as a query, so hosts that already carry one, and empty credentials,
    // are rejected.
    if (user.isEmpty() || pass.isEmpty() || uri.getQuery() != null) throw new IOException();
    String base = uri.toString().replaceFirst("/(?:get|player_api)\\.php$", "").replaceAll("/+$", "");
    return base + "/get.php?username=" + enc(user) + "&password=" + enc(pass) + "&type=m3u_plus&output=ts";
  }

  private static String enc(String value) throws UnsupportedEncodingException {
    return URLEncoder.encode(value, "UTF-8");
  }

  static void authenticateXtream(String value) throws Exception {
    JSONObject root = json(Subscription.endpoint(value).toString(), "", "");
    JSONObject info = root.optJSONObject("user_info");
    // Login succeeds only when user_info.auth is exactly 1; a missing field counts as 0.
    if (info == null || info.optInt("auth", 0) != 1) throw new IOException();
  }

  static String portalEndpoint(String value) throws IOException {
    URI uri = PlaylistLoader.validUri(value);
    if (uri.getQuery() != null) throw new IOException();
    String path = uri.toString().replaceAll("/+$", "");
    if (path.endsWith(".php")) return path;
    if (path.endsWith("/c")) path = path.substring(0, path.length() - 2);
    return path + "/server/load.php";
  }

  private static JSONObject json(String url, String cookie, String bearer) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) PlaylistLoader.validUri(url).toURL().openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(9000);
      connection.setReadTimeout(18000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "MonsterPlayer/0.3.8-alpha");
      // The MAC is URL-encoded in the cookie, so its colons are sent as %3A.
      if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", "mac=" + enc(cookie) + "; stb_lang=en;");
      if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
      // Any status but 200, redirects included, fails the call.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
      try (var input = connection.getInputStream(); var bytes = new ByteArrayOutputStream()) {
        var buffer = new byte[32768];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (bytes.size() + read > 40 * 1024 * 1024) throw new IOException();
          bytes.write(buffer, 0, read);
        }
        return new JSONObject(bytes.toString("UTF-8"));
      }
    } finally { connection.disconnect(); }
  }

  static JSONObject xtreamDetail(String url) throws Exception { return json(url, "", ""); }

  private static Object action(String endpoint, String mac, String token, String controller, String action, String extra) throws Exception {
    // extra must be empty or begin with "&" and already be encoded.
    String url = endpoint + "?type=" + controller + "&action=" + action + "&JsHttpRequest=1-xml" + extra;
    // The payload under "js" may be an object or an array; a missing "js" throws.
    return json(url, mac, token).get("js");
  }

  private static String token(String endpoint, String mac) throws Exception {
    JSONObject handshake = (JSONObject) action(endpoint, mac, "", "stb", "handshake", "");
    String token = handshake.getString("token");
    // The token is sent in an Authorization header, so CR or LF in it is rejected.
    if (token.isEmpty() || token.contains("\r") || token.contains("\n")) throw new IOException();
    // The profile reply is discarded; the token is returned only after this call succeeds.
    action(endpoint, mac, token, "stb", "get_profile", "");
    return token;
  }

  static AppData.LegacyMeta stalker(AppData data, String endpointValue, String macValue, CatalogWriter writer) throws Exception {
    String endpoint = portalEndpoint(endpointValue);
    // "00:1a:2b:3c:4d:5e" is upper-cased to the only accepted form, six colon-separated hex pairs.
    String mac = macValue.trim().toUpperCase(Locale.ROOT);
    if (!mac.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) throw new IOException();
    String token = token(endpoint, mac);
    // The same endpoint and MAC always give the same key, so importing again reuses the same
    // stored secret and link prefix.
    String key = Channel.stableId(endpoint + "|" + mac);
    Map<String, String> genres = new HashMap<>();
    Object rawGenres = action(endpoint, mac, token, "itv", "get_genres", "");
    // Genres are read only from an array reply; otherwise every channel falls into "Live".
    if (rawGenres instanceof JSONArray catalog) {
      for (int i = 0; i < catalog.length(); i++) {
        JSONObject item = catalog.optJSONObject(i);
        if (item != null) genres.put(item.optString("id"), item.optString("title"));
      }
    }
    Object rawChannels = action(endpoint, mac, token, "itv", "get_all_channels", "");
    // Portals may return either a bare array or an object holding it under "data"; any other shape
    // throws.
    JSONArray channels = rawChannels instanceof JSONArray catalog ? catalog : ((JSONObject) rawChannels).getJSONArray("data");
    int count = 0;
    for (int i = 0; i < channels.length(); i++) {
      JSONObject item = channels.optJSONObject(i);
      if (item == null) continue;
      String providerId = item.optString("id"), command = item.optString("cmd");
      if (providerId.isEmpty() || command.isEmpty()) continue;
      String link = new Uri.Builder().scheme("https").authority(INTERNAL).appendPath("live").appendPath(key).appendPath(providerId)
          .appendQueryParameter("cmd", command).build().toString();
      String genre = genres.get(item.optString("tv_genre_id"));
      writer.add(new Channel(item.optString("name"), link, genre == null ? "Live" : genre, item.optString("logo"), "",
          item.optString("xmltv_id")));
      count++;
    }
    count += videoClub(endpoint, mac, token, key, writer);
    // An import with no live or VOD entries fails before anything is stored.
    if (count == 0) throw new IOException();
    data.putSecret("stalker_" + key, new JSONObject().put("endpoint", endpoint).put("mac", mac).toString());
    // Expiry stays 0 when the account call fails or does not return an object.
    long expires = 0;
    try {
      Object info = action(endpoint, mac, token, "account_info", "get_main_info", "");
      if (info instanceof JSONObject account) expires = PlaylistDates.seconds(account.optString("end_date"));
    } catch (Exception ignored) {}
    return new AppData.LegacyMeta("https://mp-source.invalid/stalker/" + key, "", expires, null);
  }

  private static int videoClub(String endpoint, String mac, String token, String key, CatalogWriter writer) throws Exception {
    Object rawCategories;
    // Failing to list categories yields no VOD instead of failing the import, but errors while
    // paging a category still propagate.
    try { rawCategories = action(endpoint, mac, token, "vod", "get_categories", ""); }
    catch (IOException | JSONException ignored) { return 0; }
    if (!(rawCategories instanceof JSONArray categories)) return 0;
    int count = 0;
    for (int c = 0; c < categories.length(); c++) {
      JSONObject item = categories.optJSONObject(c);
      if (item == null) continue;
      String category = item.optString("id");
      // The "*" category is skipped unless it is the only category listed.
      if (category.isEmpty() || category.equals("*") && categories.length() > 1) continue;
      String group = item.optString("title", "VOD");
      int loaded = 0;
      String first = "";
      // Pages until empty, a repeated first item, or the reported total is reached.
      for (int page = 1; ; page++) {
        Object value = action(endpoint, mac, token, "vod", "get_ordered_list", "&category=" + enc(category) + "&p=" + page);
        if (!(value instanceof JSONObject wrapper)) break;
        JSONArray list = wrapper.optJSONArray("data");
        if (list == null || list.length() == 0) break;
        JSONObject firstItem = list.optJSONObject(0);
        String pageFirst = firstItem == null ? "" : firstItem.optString("id");
        // A second page starting with the same id as the last is taken as the portal repeating
        // itself; if both first ids are empty this also stops.
        if (page > 1 && first.equals(pageFirst)) break;
        first = pageFirst;
        for (int i = 0; i < list.length(); i++) {
          JSONObject movie = list.optJSONObject(i);
          if (movie == null) continue;
          String id = movie.optString("id"), command = movie.optString("cmd"), name = movie.optString("name");
          String logo = movie.optString("screenshot_uri");
          if (id.isEmpty() || command.isEmpty()) continue;
          JSONArray series = movie.optJSONArray("series");
          if (series != null && series.length() > 0) {
            for (int s = 0; s < series.length(); s++) {
              int episode = series.optInt(s, -1);
              if (episode < 0) continue;
              // Name "Show", season 2 and episode 5 give "Show - S02E05"; season defaults to 1 and
              // negative or non-numeric episode entries are skipped.
              String title = name + String.format(Locale.ROOT, " - S%02dE%02d", movie.optInt("season", 1), episode);
              String link = vodLink(key, id, command, episode);
              writer.add(new Channel(title, link, group, logo, "", "", 0, 0, movie.optString("description"), ""));
              count++;
            }
          } else {
            writer.add(new Channel(name, vodLink(key, id, command, -1), group, logo, "", "", 0, 0, movie.optString("description"), ""));
            count++;
          }
        }
        // Counts raw entries, skipped ones included, so the total can be compared with
        // total_items.
        loaded += list.length();
        int total = wrapper.optInt("total_items", -1);
        // Without total_items, paging runs until an empty or repeated page.
        if (total >= 0 && loaded >= total) break;
      }
    }
    return count;
  }

  /**
   * Episode -1 marks a movie; segment 0 picks live, movie or series and segment 1 is always the
   * key that resolve reads back.
   */
  private static String vodLink(String key, String id, String command, int episode) {
    var builder = new Uri.Builder().scheme("https").authority(INTERNAL)
        .appendPath(episode < 0 ? "movie" : "series").appendPath(key)
        .appendPath(id).appendQueryParameter("cmd", command);
    if (episode >= 0) builder.appendQueryParameter("episode", Integer.toString(episode));
    return builder.build().toString();
  }

  static boolean portalStream(String url) {
    return INTERNAL.equals(Uri.parse(url).getHost());
  }

  interface Ready { void accept(String playableUrl); }

  static void resolve(Activity activity, Channel channel, Ready ready) {
    // Ordinary URLs are returned at once on the caller's thread.
    if (!portalStream(channel.url)) { ready.accept(channel.url); return; }
    network.execute(() -> {
      String result = null;
      try {
        Uri uri = Uri.parse(channel.url);
        String key = uri.getPathSegments().get(1);
        JSONObject meta = new JSONObject(AppData.get(activity).getSecret("stalker_" + key));
        String endpoint = meta.getString("endpoint"), mac = meta.getString("mac");
        String token = token(endpoint, mac);
        boolean live = "live".equals(uri.getPathSegments().get(0));
        String episode = uri.getQueryParameter("episode");
        // For series links the stored episode number is sent as the series parameter.
        String extra = "&cmd=" + enc(uri.getQueryParameter("cmd")) + (episode == null ? "" : "&series=" + enc(episode));
        JSONObject link = (JSONObject) action(endpoint, mac, token, live ? "itv" : "vod", "create_link", extra);
        String command = link.getString("cmd").trim().replaceFirst("^(?:ffmpeg|ffrt|auto)\\s+", "");
        result = PlaylistLoader.validUri(command).toString();
      } catch (Exception ignored) {}
      String target = result;
      // The callback is skipped when the activity is finishing or destroyed, so ready is then
      // never called.
      activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) ready.accept(target); });
    });
  }
}
