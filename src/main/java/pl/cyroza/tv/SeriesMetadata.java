/*
 * Loads series details for an episode channel from a JSON API that answers get_series_info: plot,
 * poster, backdrop, and per-episode titles and durations. cached is the entry point; it reads the
 * JSON stored under series_meta_<channel id> and, on a miss, a stale or unreadable entry, or when
 * art is requested, calls fetch. fetch finds the API base, then walks series ids from SeriesIndex,
 * asking readDetails for each until one lists the channel's own episode, with every request made
 * through open. Fresh results are written back and their keys tracked in a preferences list capped
 * at 32.
 */
package pl.cyroza.tv;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyroza.tv.core.Channel;

/**
 * Empty strings mean a value is unknown; both maps are keyed by episode ids as they appear in the
 * API's episode list.
 */
final class SeriesMetadata {
    String plot = "";
    String backdrop = "";
    String poster = "";
    final Map<String, Integer> durations = new HashMap<>();
    final Map<String, String> titles = new HashMap<>();
    boolean checkedDirectoryArt;

    static SeriesMetadata cached(AppData data, String source, Channel channel) throws Exception {
        return cached(data, source, channel, false);
    }

    /**
     * Returns a cached entry younger than seven days unless needsArt is set; otherwise it fetches,
     * lets the cached plot, poster and backdrop fill fields the fetch left empty, stores the
     * result and returns it.
     */
    static SeriesMetadata cached(AppData data, String source, Channel channel, boolean needsArt) throws Exception {
        if (ProviderAccess.portalStream(channel.url)) return null;
        String key = "series_meta_" + channel.id;
        String raw = data.getSecret(key);
        SeriesMetadata cached = null;
        // Malformed stored JSON is swallowed by the catch below and handled as a cache miss.
        if (!raw.isEmpty()) try {
            JSONObject o = new JSONObject(raw);
            // 604800000 ms is 7 × 24 × 3600 × 1000, i.e. seven days.
            if (System.currentTimeMillis() - o.getLong("time") < 604800000L) {
                SeriesMetadata entry = new SeriesMetadata();
                entry.plot = o.optString("plot");
                entry.backdrop = o.optString("art");
                entry.poster = o.optString("poster");
                entry.checkedDirectoryArt = o.optBoolean("directory_art");
                JSONObject durations = o.getJSONObject("durations"), titles = o.getJSONObject("titles");
                Iterator<String> keys = durations.keys(), names = titles.keys();
                while (keys.hasNext()) { String k = keys.next(); entry.durations.put(k, durations.optInt(k)); }
                while (names.hasNext()) { String k = names.next(); entry.titles.put(k, titles.optString(k)); }
                if (!needsArt) return entry;
                cached = entry;
            }
        } catch (Exception ignore) {}
        SeriesMetadata fetched = fetch(data.seriesIndex, source, channel);
        if (fetched != null) {
            if (cached != null) {
                if (fetched.plot.isEmpty()) fetched.plot = cached.plot;
                if (fetched.poster.isEmpty()) fetched.poster = cached.poster;
                if (fetched.backdrop.isEmpty()) fetched.backdrop = cached.backdrop;
            }
            fetched.checkedDirectoryArt = true;
            JSONObject o = new JSONObject().put("time", System.currentTimeMillis()).put("plot", fetched.plot)
                    .put("art", fetched.backdrop).put("poster", fetched.poster).put("directory_art", true)
                    .put("durations", new JSONObject(fetched.durations)).put("titles", new JSONObject(fetched.titles));
            try {
                // Locking on data keeps concurrent calls from losing each other's updates to the
                // shared key list.
                synchronized (data) {
                    JSONArray saved = new JSONArray(data.prefs.getString("series_meta_keys", "[]"));
                    LinkedHashSet<String> keys = new LinkedHashSet<>();
                    for (int i = 0; i < saved.length(); i++) keys.add(saved.getString(i));
                    // Removing then re-adding moves the key to the end, so the set's front holds
                    // the oldest entry; e.g. [a,b,c] storing b gives [a,c,b], and the eviction
                    // loop below drops from the front.
                    keys.remove(key);
                    keys.add(key);
                    data.putSecret(key, o.toString());
                    SharedPreferences.Editor editor = data.prefs.edit();
                    // Keep only the 32 most recently stored entries.
                    while (keys.size() > 32) {
                        String stale = keys.iterator().next();
                        keys.remove(stale);
                        editor.remove(stale);
                    }
                    editor.putString("series_meta_keys", new JSONArray(keys).toString()).apply();
                }
            } catch (Exception ignore) { }
        }
        return fetched;
    }

    static String episodeId(String url) {
        try {
            String path = new URI(url).getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            int dot = file.indexOf('.');
            return dot < 0 ? file : file.substring(0, dot);
        } catch (Exception e) { return ""; }
    }

    private static SeriesMetadata fetch(SeriesIndex index, String source, Channel channel) throws Exception {
        URI api = Subscription.endpoint(source);
        if (api == null) {
            URI url = PlaylistLoader.validUri(channel.url);
            String path = url.getRawPath();
            int after = path.lastIndexOf("/series/");
            if (after < 0) return null;
            String[] part = path.substring(after + 8).split("/");
            if (part.length != 3) return null;
            String user = URLEncoder.encode(Uri.decode(part[0]), "UTF-8");
            String secret = URLEncoder.encode(Uri.decode(part[1]), "UTF-8");
            api = url.resolve(path.substring(0, after + 1) + "player_api.php?username=" + user + "&password=" + secret);
        }
        String title = title(channel.name);
        Set<String> tried = new HashSet<>();
        // The id remembered for this channel is tried first, then candidates SeriesIndex matches
        // to the normalized title, skipping ids already in tried; an empty id ends the search.
        String id = index.known(api, channel);
        if (id.isEmpty()) id = index.candidate(api, title, tried);
        for (; !id.isEmpty(); id = index.candidate(api, title, tried)) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            SeriesMetadata metadata = null;
            // A 404 only rules out this id; other request or JSON errors propagate and end the
            // search.
            try { metadata = readDetails(api, channel, id); } catch (FileNotFoundException ignore) {}
            if (metadata != null) {
                // Only an id whose details list this channel's episode is remembered.
                index.remember(api, channel, id);
                if (metadata.poster.isEmpty()) try { metadata.poster = index.poster(api, title, id); } catch (Exception ignore) {}
                return metadata;
            }
            tried.add(id);
        }
        return null;
    }

    private static SeriesMetadata readDetails(URI api, Channel channel, String id) throws Exception {
        HttpURLConnection c = open(api + "&action=get_series_info&series_id=" + id);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                // Bodies over 8 MiB (8 << 20 bytes) and interrupted reads yield null, which fetch
                // treats like a non-matching id.
                if (out.size() + read > 8 << 20 || Thread.currentThread().isInterrupted()) return null;
                out.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONObject info = root.optJSONObject("info");
            if (info == null) return null;
            SeriesMetadata metadata = new SeriesMetadata();
            metadata.plot = text(info, "plot");
            metadata.poster = text(info, "cover");
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            metadata.backdrop = backdrops != null ? backdrops.optString(0, "") : text(info, "backdrop_path");
            JSONObject episodes = root.optJSONObject("episodes");
            String episodeId = episodeId(channel.url);
            boolean found = false;
            if (episodes != null) for (Iterator<String> seasons = episodes.keys(); seasons.hasNext();) {
                JSONArray season = episodes.optJSONArray(seasons.next());
                if (season == null) continue;
                for (int i = 0; i < season.length(); i++) {
                    JSONObject episode = season.optJSONObject(i);
                    if (episode == null) continue;
                    String itemId = text(episode, "id");
                    if (itemId.equals(episodeId)) found = true;
                    String episodeTitle = text(episode, "title");
                    if (!episodeTitle.isEmpty()) metadata.titles.put(itemId, episodeTitle);
                    JSONObject details = episode.optJSONObject("info");
                    if (details == null) continue;
                    // A positive duration_secs wins; otherwise the duration text is parsed, and
                    // episodes with no positive result get no entry.
                    int seconds = details.optInt("duration_secs", 0);
                    if (seconds <= 0) seconds = parseDuration(text(details, "duration"));
                    if (seconds > 0) metadata.durations.put(itemId, seconds);
                }
            }
            // Without the channel's own episode the details are taken as another series, so null
            // makes fetch try the next candidate.
            return found ? metadata : null;
        } finally { c.disconnect(); }
    }

    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /**
     * Accepts M:S or H:M:S with each part 0 to 999, e.g. 01:02:03 gives (1 × 60 + 2) × 60 + 3 =
     * 3723; other shapes or non-numbers give 0.
     */
    private static int parseDuration(String value) {
        String[] parts = value.split(":");
        if (parts.length < 2 || parts.length > 3) return 0;
        try {
            int seconds = 0;
            for (String part : parts) {
                int number = Integer.parseInt(part);
                if (number < 0 || number > 999) return 0;
                seconds = seconds * 60 + number;
            }
            return seconds;
        } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Lowercases, strips a leading language tag such as [pl], pl - or en:, and collapses runs of
     * non-letter, non-digit characters to single spaces, e.g. PL - Dark Matter! becomes dark
     * matter.
     */
    static String title(String name) {
        return name.toLowerCase(Locale.ROOT)
                .replaceFirst("^\\s*[.\\[]?(?:pl|en|de|fr|es)(?:\\]\\s*|\\s*[-:|]\\s*)", "")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Returns a connection only for HTTP 200, which the caller must disconnect; 404 becomes
     * FileNotFoundException so fetch can try the next id, any other status IOException, and since
     * redirects are not followed a 3xx fails too.
     */
    static HttpURLConnection open(String target) throws Exception {
        HttpURLConnection c = (HttpURLConnection) PlaylistLoader.validUri(target).toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(4000);
        c.setReadTimeout(5000);
        c.setUseCaches(false);
        try {
            int code = c.getResponseCode();
            if (code == 404) throw new FileNotFoundException("Metadata unavailable");
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Metadata unavailable");
            return c;
        } catch (Exception e) {
            c.disconnect();
            throw e;
        }
    }
}
