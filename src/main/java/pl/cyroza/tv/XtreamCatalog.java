/*
 * Imports a provider catalogue from a subscription line that contains "/get.php" with username and
 * password query parameters. read fetches categories and streams for live, then VOD, then series,
 * reading each JSON array with JsonReader and passing each flat row to a handler for that kind.
 * Each series is expanded into one entry per episode through its own detail request. Every
 * accepted item goes to the CatalogWriter and is counted, and a run that adds nothing fails. Play
 * URLs combine the line's base, the kind, the encoded credentials, the id and a checked extension.
 */
package pl.cyroza.tv;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyroza.tv.core.Channel;

final class XtreamCatalog {
    /**
     * A row handler that throws aborts the whole read.
     */
    interface Row { void accept(JSONObject row) throws Exception; }

    private final CatalogWriter out;
    private final String api, base, user, pass;
    private int count;

    private XtreamCatalog(String line, CatalogWriter w) throws Exception {
        out = w;
        api = Subscription.endpoint(line).toString();
        Uri u = Uri.parse(line);
        // Keeps everything before the last "/get.php"; if the line lacks it, lastIndexOf returns
        // -1 and substring throws, so the constructor fails.
        base = line.substring(0, line.lastIndexOf("/get.php"));
        user = Uri.encode(u.getQueryParameter("username"));
        pass = Uri.encode(u.getQueryParameter("password"));
    }

    static AppData.LegacyMeta read(String line, CatalogWriter w) throws Exception {
        XtreamCatalog r = new XtreamCatalog(line, w);
        r.streams("live", "get_live_streams");
        r.streams("vod", "get_vod_streams");
        r.streams("series", "get_series");
        // The count spans all three kinds, so one empty kind is fine as long as another adds
        // items.
        if (r.count == 0) throw new IOException("Empty catalogue");
        return new AppData.LegacyMeta(line,
            GuideService.discover("", "", line), 0, null);
    }

    private void rows(String action, Row row) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
            new URL(api + "&action=" + action).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12000);
        c.setReadTimeout(30000);
        try (JsonReader r = new JsonReader(new InputStreamReader(
                c.getInputStream(), "UTF-8"))) {
            // Any response that is not a top-level array, such as an error object, is rejected.
            if (r.peek() != JsonToken.BEGIN_ARRAY)
                throw new IOException("Unexpected catalogue response");
            r.beginArray();
            while (r.hasNext()) {
                JSONObject o = new JSONObject();
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    JsonToken t = r.peek();
                    // Numbers are kept as strings, so "stream_id": 123 and "123" read the same;
                    // nested values, booleans and nulls are dropped, apart from the backdrop case.
                    if (t == JsonToken.STRING
                            || t == JsonToken.NUMBER)
                        o.put(k, r.nextString());
                    else if ("backdrop_path".equals(k)
                            && t == JsonToken.BEGIN_ARRAY) {
                        // Some providers encode the series backdrop
                        // as an array; keep only its first string.
                        r.beginArray();
                        if (r.hasNext()
                                && r.peek() == JsonToken.STRING)
                            o.put(k, r.nextString());
                        while (r.hasNext()) r.skipValue();
                        r.endArray();
                    } else r.skipValue();
                }
                r.endObject();
                // Each row is handed on as soon as it is complete, so the whole array is never
                // built in memory.
                row.accept(o);
            }
            r.endArray();
        } finally {
            c.disconnect();
        }
    }

    private void streams(String kind, String action) throws Exception {
        Map<String, String> groups = new HashMap<>();
        // Categories load first so that stream rows can look up their group by category_id; an
        // unknown id gives a null group.
        rows("get_" + kind + "_categories", row -> groups.put(
            row.optString("category_id"), row.optString("category_name")));
        rows(action, row -> {
            String group = groups.get(row.optString("category_id"));
            String name = row.optString("name");
            if (kind.equals("series")) {
                // The series row describes a container, not one
                // playable episode; its episodes are fetched here.
                String series = row.optString("series_id");
                // Series, episode and stream rows without a numeric id are all skipped.
                if (!series.matches("[0-9]+")) return;
                JSONObject info = ProviderAccess.xtreamDetail(api
                    + "&action=get_series_info&series_id=" + series);
                JSONObject episodes = info.optJSONObject("episodes");
                if (episodes == null) return;
                for (Iterator<String> seasons = episodes.keys();
                     seasons.hasNext();) {
                    String seasonName = seasons.next();
                    JSONArray rows = episodes.optJSONArray(seasonName);
                    if (rows == null) continue;
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject e = rows.optJSONObject(i);
                        if (e == null) continue;
                        String stream = e.optString("id");
                        if (!stream.matches("[0-9]+")) continue;
                        // The season falls back to the numeric season key, or to 0 if the key is
                        // not a number; the episode number falls back to the 1-based position in
                        // the list.
                        int season = e.optInt("season",
                            number(seasonName));
                        int episode = e.optInt("episode_num", i + 1);
                        // For example, season 2 and episode 5 give S02E05.
                        String code = String.format(Locale.ROOT,
                            "S%02dE%02d", season, episode);
                        String rawTitle = e.optString("title", "");
                        // A title that already contains the code, in any letter case, is kept;
                        // otherwise it becomes "name - S02E05 - title", with the last part left
                        // off when the title is empty.
                        String title = rawTitle.toLowerCase(Locale.ROOT)
                            .contains(code.toLowerCase(Locale.ROOT))
                            ? rawTitle
                            : name + " - " + code
                                + (rawTitle.isEmpty()
                                    ? "" : " - " + rawTitle);
                        JSONObject ep = e.optJSONObject("info");
                        // The episode image is used when present; otherwise the series cover is
                        // used.
                        String logo = ep != null
                            ? ep.optString("movie_image", "") : "";
                        out.add(new Channel(title,
                            url("series", stream,
                                e.optString("container_extension",
                                    "mp4")), group,
                            logo.isEmpty()
                                ? row.optString("cover") : logo,
                            "", "", e.optLong("added"),
                            ep == null ? 0 : ep.optInt("duration_secs"),
                            row.optString("plot"),
                            row.optString("backdrop_path")));
                        count++;
                    }
                }
                return;
            }
            String id = row.optString("stream_id");
            if (!id.matches("[0-9]+")) return;
            // Live streams always use ts; movies use their container_extension, defaulting to mp4.
            boolean live = kind.equals("live");
            out.add(new Channel(name,
                url(live ? "live" : "movie", id,
                    live ? "ts"
                        : row.optString("container_extension",
                            "mp4")),
                group, row.optString("stream_icon"), "",
                row.optString("epg_channel_id"),
                row.optLong("added")));
            count++;
        });
    }

    private static int number(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException ignored) { return 0; }
    }

    private String url(String kind, String id, String ext) {
        // An extension that is not 1 to 6 letters or digits becomes ts: "mkv" is kept and "m3u8?x"
        // is replaced, giving for example base/movie/user/pass/42.ts.
        return base + "/" + kind + "/" + user + "/" + pass + "/" + id + "."
            + (ext.matches("[A-Za-z0-9]{1,6}") ? ext : "ts");
    }

}
