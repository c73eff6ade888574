/*
 * Stand-in for an Xtream Codes panel, on the stand-in servers (StandIns): get.php (the M3U
 * playlist, type=m3u_plus), xmltv.php (the programme guide), player_api.php (user_info, and the
 * actions the app calls: get_live_categories, get_live_streams, get_vod_categories,
 * get_vod_streams, get_series_categories, get_series, get_series_info&series_id=N) and the
 * streams at /live|movie|series/U/P/id.ext. Every reply is built per request from
 * stubs/data/xtream/: users.txt (accounts, expiry, whether get.php is blocked), catalog.txt
 * (categories, streams, series and episodes), guide.txt (programmes, timed from the current hour)
 * and stream.ts (the bytes of every stream). Each call checks username and password: a wrong
 * pair gets 401, or from player_api.php user_info with auth 0, as from a real panel.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class XtreamPanel {
    private XtreamPanel() {
    }

    /** Starts the stand-in servers and adds the panel's routes to them, once. */
    public static void start() throws Exception {
        StandIns.start(XtreamPanel.class, () -> {
            StandIns.route("/get.php", XtreamPanel::playlist);
            StandIns.route("/xmltv.php", XtreamPanel::guide);
            StandIns.route("/player_api.php", XtreamPanel::api);
            for (String kind : new String[]{"live", "movie", "series"}) {
                StandIns.route("/" + kind + "/", XtreamPanel::stream);
            }
        });
    }

    /** The panel's address on the HTTP stand-in server, as a user types it. */
    public static String address() {
        return StandIns.http("");
    }

    /** The account's users.txt fields (username, password, exp_date, get.php), or null. */
    private static String[] account(String user, String pass) throws IOException {
        for (String[] line : lines("users.txt", " +")) {
            if (line[0].equals(user) && line[1].equals(pass)) return line;
        }
        return null;
    }

    private static List<String[]> lines(String file, String separator) throws IOException {
        return StandIns.rows(StandIns.DATA.resolve("xtream").resolve(file), separator);
    }

    private static List<String[]> catalog(String kind) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String[] line : lines("catalog.txt", "\\|")) if (line[0].equals(kind)) out.add(line);
        return out;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandIns.query(exchange);
        String[] account = account(q.get("username"), q.get("password"));
        if (account == null) {
            StandIns.send(exchange, 401, "text/plain", "");
            return;
        }
        if (!"on".equals(account[3])) {
            StandIns.send(exchange, 403, "text/plain", "");
            return;
        }
        String streams = StandIns.base(exchange) + "/%s/" + account[0] + "/" + account[1] + "/%s.%s\n";
        Map<String, String> groups = groups();
        StringBuilder out = new StringBuilder("#EXTM3U url-tvg=\"" + StandIns.base(exchange)
                + "/xmltv.php?username=" + account[0] + "&password=" + account[1] + "\"\n");
        for (String[] live : catalog("live")) {
            out.append(extinf(live[4], live[3], groups.get("live" + live[2])))
                    .append(String.format(streams, "live", live[1], "ts"));
        }
        for (String[] movie : catalog("movie")) {
            out.append(extinf("", movie[3], groups.get("movie" + movie[2])))
                    .append(String.format(streams, "movie", movie[1], movie[4]));
        }
        for (String[] series : catalog("series")) {
            for (String[] episode : episodes(series[1])) {
                String name = String.format(Locale.ROOT, "%s S%02d E%02d", series[3],
                        Integer.parseInt(episode[3]), Integer.parseInt(episode[4]));
                out.append(extinf("", name, groups.get("series" + series[2])))
                        .append(String.format(streams, "series", episode[1], episode[6]));
            }
        }
        StandIns.send(exchange, 200, "audio/x-mpegurl", out.toString());
    }

    private static String extinf(String tvgId, String name, String group) {
        return "#EXTINF:-1 tvg-id=\"" + tvgId + "\" tvg-name=\"" + name + "\" tvg-logo=\"\" group-title=\""
                + group + "\"," + name + "\n";
    }

    /** Category names by kind followed by category_id. */
    private static Map<String, String> groups() throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String[] category : catalog("category")) out.put(category[1] + category[2], category[3]);
        return out;
    }

    private static List<String[]> episodes(String seriesId) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String[] episode : catalog("episode")) if (episode[2].equals(seriesId)) out.add(episode);
        return out;
    }

    private static void guide(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandIns.query(exchange);
        if (account(q.get("username"), q.get("password")) == null) {
            StandIns.send(exchange, 401, "text/plain", "");
            return;
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tv>\n");
        for (String[] live : catalog("live")) {
            out.append("<channel id=\"").append(xml(live[4])).append("\"><display-name>")
                    .append(xml(live[3])).append("</display-name></channel>\n");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        for (String[] programme : lines("guide.txt", "\\|")) {
            long start = hour + Long.parseLong(programme[1]) * 60_000L;
            long stop = start + Long.parseLong(programme[2]) * 60_000L;
            out.append("<programme start=\"").append(format.format(new Date(start)))
                    .append("\" stop=\"").append(format.format(new Date(stop)))
                    .append("\" channel=\"").append(xml(programme[0])).append("\"><title>")
                    .append(xml(programme[3])).append("</title></programme>\n");
        }
        StandIns.send(exchange, 200, "application/xml", out.append("</tv>\n").toString());
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandIns.query(exchange);
        String[] account = account(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (account == null) {
            StandIns.send(exchange, 200, "application/json", "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String kind = action.matches("get_(live|vod|series)_categories") ? action.split("_")[1] : "";
        List<String> rows = new ArrayList<>();
        switch (action) {
            case "":
                long expiry = Long.parseLong(account[2]);
                boolean active = expiry == 0 || expiry > System.currentTimeMillis() / 1000L;
                // The reply carries only auth, status and exp_date. A real Xtream Codes panel's
                // user_info also has fields such as username, max_connections and
                // allowed_output_formats, and it comes with a server_info object. Code that reads
                // those fields gets nothing from this stub.
                StandIns.send(exchange, 200, "application/json", "{\"user_info\":{\"auth\":1,\"status\":\""
                        + (active ? "Active" : "Expired") + "\",\"exp_date\":"
                        + (expiry == 0 ? "null" : StandIns.json(account[2])) + "}}");
                return;
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                for (String[] category : catalog("category")) {
                    if (category[1].equals(kind.equals("vod") ? "movie" : kind)) {
                        rows.add("{\"category_id\":" + StandIns.json(category[2]) + ",\"category_name\":"
                                + StandIns.json(category[3]) + "}");
                    }
                }
                break;
            // Each stream list returns the whole catalog of its kind and ignores any category_id
            // in the query. A real panel narrows get_live_streams, get_vod_streams and get_series
            // to that category when category_id is given.
            case "get_live_streams":
                for (String[] live : catalog("live")) {
                    rows.add("{\"stream_id\":" + live[1] + ",\"name\":" + StandIns.json(live[3]) + ",\"category_id\":"
                            + StandIns.json(live[2]) + ",\"epg_channel_id\":" + StandIns.json(live[4]) + "}");
                }
                break;
            case "get_vod_streams":
                for (String[] movie : catalog("movie")) {
                    rows.add("{\"stream_id\":" + movie[1] + ",\"name\":" + StandIns.json(movie[3]) + ",\"category_id\":"
                            + StandIns.json(movie[2]) + ",\"container_extension\":" + StandIns.json(movie[4]) + "}");
                }
                break;
            case "get_series":
                for (String[] series : catalog("series")) {
                    rows.add("{\"series_id\":" + series[1] + ",\"name\":" + StandIns.json(series[3]) + ",\"category_id\":"
                            + StandIns.json(series[2]) + ",\"plot\":" + StandIns.json(series[4]) + "}");
                }
                break;
            case "get_series_info":
                seriesInfo(exchange, q.getOrDefault("series_id", ""));
                return;
            default:
                StandIns.send(exchange, 400, "application/json", "[]");
                return;
        }
        StandIns.send(exchange, 200, "application/json", "[" + String.join(",", rows) + "]");
    }

    private static void seriesInfo(HttpExchange exchange, String id) throws IOException {
        for (String[] series : catalog("series")) {
            if (!series[1].equals(id)) continue;
            Map<String, List<String>> seasons = new TreeMap<>();
            for (String[] episode : episodes(id)) {
                seasons.computeIfAbsent(episode[3], season -> new ArrayList<>()).add("{\"id\":" + StandIns.json(episode[1])
                        + ",\"season\":" + episode[3] + ",\"episode_num\":" + episode[4]
                        + ",\"title\":" + StandIns.json(episode[5]) + ",\"container_extension\":" + StandIns.json(episode[6])
                        + ",\"info\":{\"duration_secs\":" + episode[7] + "}}");
            }
            List<String> episodes = new ArrayList<>();
            seasons.forEach((season, list) -> episodes.add(StandIns.json(season) + ":[" + String.join(",", list) + "]"));
            StandIns.send(exchange, 200, "application/json", "{\"info\":{\"name\":" + StandIns.json(series[3])
                    + ",\"plot\":" + StandIns.json(series[4]) + ",\"cover\":" + StandIns.json(StandIns.base(exchange) + series[5])
                    + "},\"episodes\":{" + String.join(",", episodes) + "}}");
            return;
        }
        StandIns.send(exchange, 200, "application/json", "{\"info\":[],\"episodes\":[]}");
    }

    /** /kind/username/password/id.ext: the stream of a catalog entry of that kind. */
    private static void stream(HttpExchange exchange) throws IOException {
        String[] part = exchange.getRequestURI().getRawPath().split("/");
        if (part.length != 5 || account(decode(part[2]), decode(part[3])) == null) {
            StandIns.send(exchange, 401, "text/plain", "");
            return;
        }
        String id = part[4].replaceFirst("\\.[A-Za-z0-9]+$", "");
        for (String[] entry : catalog(part[1].equals("series") ? "episode" : part[1])) {
            if (entry[1].equals(id)) {
                StandIns.send(exchange, 200, "video/mp2t",
                        Files.readAllBytes(StandIns.DATA.resolve("xtream").resolve("stream.ts")));
                return;
            }
        }
        StandIns.send(exchange, 404, "text/plain", "");
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
