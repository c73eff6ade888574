/*
 * Works out a get.php playlist service's account-info endpoint and reads the subscription expiry
 * from it. fromStream rebuilds a get.php playlist URL from a single stream URL. endpoint turns a
 * get.php URL into the matching player_api.php URL, and lookup fetches that URL and reads the
 * user_info JSON. lookup returns 0 when it learns nothing usable and UNLIMITED for an active
 * account with no expiry date.
 */
package pl.cyroza.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pl.cyroza.tv.core.PlaylistDates;

final class Subscription {
    /**
     * Negative, so callers can tell it apart from the 0 that lookup returns when nothing could be
     * learned.
     */
    static final long UNLIMITED = -1;

    static URI endpoint(String streamUrl) throws IOException {
        if (streamUrl == null || streamUrl.isEmpty()) return null;
        URI source = PlaylistLoader.validUri(streamUrl);
        String path = source.getRawPath();
        if (path == null || !path.toLowerCase(Locale.ROOT).endsWith("/get.php")) return null;
        String query = source.getRawQuery();
        if (query == null) return null;
        String username = null;
        String password = null;
        for (String item : query.split("&")) {
            int separator = item.indexOf('=');
            // Skips pairs with no separator, an empty name (separator at 0) or an empty value
            // (separator as the last character).
            if (separator < 1 || separator == item.length() - 1) continue;
            if (item.substring(0, separator).equals("username")) username = item;
            if (item.substring(0, separator).equals("password")) password = item;
        }
        if (username == null || password == null) return null;
        return source.resolve("player_api.php?" + username + "&" + password);
    }

    static String fromStream(String raw) {
        try {
            URI uri = PlaylistLoader.validUri(raw);
            Matcher match = Pattern.compile("^(.*)/(?:live|series|movie)/([^/]+)/([^/]+)/[^/]+$")
                    .matcher(uri.getRawPath());
            if (!match.matches()) return "";
            // A plus is escaped first so URLDecoder keeps it as a literal plus from the path
            // segment instead of turning it into a space.
            String username = URLDecoder.decode(match.group(2).replace("+", "%2B"), "UTF-8");
            String password = URLDecoder.decode(match.group(3).replace("+", "%2B"), "UTF-8");
            return uri.resolve(match.group(1) + "/get.php?username="
                    + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns 0 for an unusable URL, a non-200 reply (redirects are not followed), a body over
     * 131072 bytes, or a missing user_info or exp_date. It also returns 0 when auth is 0; a
     * missing auth counts as passing.
     */
    static long lookup(String apiUrl) throws Exception {
        URI endpoint = endpoint(apiUrl);
        if (endpoint == null) return 0;
        HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return 0;
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    if (data.size() + read > 131072) return 0;
                    data.write(buffer, 0, read);
                }
                JSONObject user = new JSONObject(data.toString("UTF-8")).optJSONObject("user_info");
                if (user == null || user.optInt("auth", 1) == 0 || !user.has("exp_date")) return 0;
                String expiration = user.optString("exp_date", "");
                // && binds tighter than ||, so the date is parsed when it is present and not "0",
                // and also whenever status is not Active, whatever exp_date holds.
                if (!user.isNull("exp_date") && !"0".equals(expiration)
                        || !"Active".equalsIgnoreCase(user.optString("status"))) {
                    return PlaylistDates.seconds(expiration);
                }
                // An active account without an expiry date never runs out.
                return UNLIMITED;
            }
        } finally {
            connection.disconnect();
        }
    }
}
