/*
 * Stand-in for a Stalker/MAG (Ministra) middleware portal, the calls ProviderAccess makes:
 * "/stalker_portal/server/load.php" (what the app makes of ".../stalker_portal/c/") and
 * "/server/load.php" (of "http://host/c/"), ?type=T&action=A&JsHttpRequest=1-xml:
 * stb handshake and get_profile, itv get_genres, get_all_channels and create_link, vod
 * get_categories, get_ordered_list and create_link, account_info get_main_info.
 * Every reply is {"js": ...}, computed per request from stubs/data/stalker/. As the real portal
 * does, handshake gives any box a token; get_profile with a known MAC (accounts.txt, from the
 * "mac=" cookie) authorizes that token; every other call needs "Authorization: Bearer <token>"
 * of an authorized token and the same MAC cookie, else the reply is "Authorization failed.".
 * create_link turns the cmd it gets back into the entry's stream file on the stand-in's /files/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StalkerPortal {
    /** Items per get_ordered_list page, as the portal's max_page_items setting. */
    private static final int PAGE = 2;
    /** Handshake tokens and the MAC each was given to. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Tokens that get_profile has authorized. */
    private static final Map<String, Boolean> authorized = new ConcurrentHashMap<>();

    private StalkerPortal() {
    }

    public static void start() throws Exception {
        StandIns.start(StalkerPortal.class, () -> {
            StandIns.route("/stalker_portal/server/load.php", StalkerPortal::load);
            StandIns.route("/server/load.php", StalkerPortal::load);
        });
    }

    /** The portal address a user types into the app. */
    public static String address() {
        return StandIns.http("/stalker_portal/c/");
    }

    private static void load(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandIns.query(exchange);
        String mac = cookieMac(exchange.getRequestHeaders().getFirst("Cookie"));
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        String call = query.get("type") + "." + query.get("action");
        String js;
        if (call.equals("stb.handshake")) {
            String given = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(given, mac);
            js = "{\"token\":" + StandIns.json(given) + "}";
        } else if (!mac.equals(tokens.get(token))) {
            StandIns.send(exchange, 200, "text/html", "Authorization failed.");
            return;
        } else if (call.equals("stb.get_profile")) {
            boolean known = account(mac) != null;
            if (known) authorized.put(token, true);
            js = "{\"status\":" + (known ? 1 : 2) + "}";
        } else if (!authorized.containsKey(token)) {
            StandIns.send(exchange, 200, "text/html", "Authorization failed.");
            return;
        } else {
            js = reply(call, query, mac, exchange);
            if (js == null) {
                StandIns.send(exchange, 404, "text/plain", "Not found");
                return;
            }
        }
        StandIns.send(exchange, 200, "application/json", "{\"js\":" + js + "}");
    }

    private static String reply(String call, Map<String, String> query, String mac, HttpExchange exchange) throws IOException {
        switch (call) {
            case "account_info.get_main_info":
                return "{\"end_date\":" + StandIns.json(account(mac)[1]) + "}";
            case "itv.get_genres":
                return list(rows("genres.txt"), row -> "{\"id\":" + StandIns.json(row[0]) + ",\"title\":" + StandIns.json(row[1]) + "}");
            case "itv.get_all_channels":
                return "{\"data\":" + list(rows("channels.txt"), row -> "{\"id\":" + StandIns.json(row[0])
                        + ",\"name\":" + StandIns.json(row[2]) + ",\"tv_genre_id\":" + StandIns.json(row[1])
                        + ",\"cmd\":" + StandIns.json(channelCmd(row)) + "}") + "}";
            case "vod.get_categories":
                List<String[]> categories = new ArrayList<>();
                categories.add(new String[]{"*", "All"});
                categories.addAll(rows("categories.txt"));
                return list(categories, row -> "{\"id\":" + StandIns.json(row[0]) + ",\"title\":" + StandIns.json(row[1]) + "}");
            case "vod.get_ordered_list":
                return orderedList(query.getOrDefault("category", "*"), number(query.get("p"), 1));
            case "itv.create_link":
            case "vod.create_link":
                return "{\"cmd\":" + StandIns.json(link(call.startsWith("itv"), query, exchange)) + "}";
            default:
                return null;
        }
    }

    private static String orderedList(String category, int page) throws IOException {
        List<String[]> items = new ArrayList<>();
        for (String[] row : rows("vod.txt")) if (category.equals("*") || category.equals(row[1])) items.add(row);
        int from = Math.min(items.size(), Math.max(0, (page - 1) * PAGE));
        return "{\"total_items\":" + items.size() + ",\"max_page_items\":" + PAGE + ",\"cur_page\":" + page
                + ",\"data\":" + list(items.subList(from, Math.min(items.size(), from + PAGE)), row -> {
                    String item = "{\"id\":" + StandIns.json(row[0]) + ",\"name\":" + StandIns.json(row[2])
                            + ",\"description\":" + StandIns.json(row[5]) + ",\"cmd\":" + StandIns.json(vodCmd(row));
                    int episodes = number(row[3], 0);
                    if (episodes > 0) {
                        StringBuilder series = new StringBuilder();
                        for (int e = 1; e <= episodes; e++) series.append(e > 1 ? "," : "").append(e);
                        item += ",\"series\":[" + series + "]";
                    }
                    return item + "}";
                }) + "}";
    }

    /** The stream of the entry whose cmd this is, or "" (nothing to play). */
    private static String link(boolean live, Map<String, String> query, HttpExchange exchange) throws IOException {
        String cmd = query.getOrDefault("cmd", "");
        for (String[] row : rows(live ? "channels.txt" : "vod.txt")) {
            if (live ? !cmd.equals(channelCmd(row)) : !cmd.equals(vodCmd(row))) continue;
            if (!live) {
                int episodes = number(row[3], 0), episode = number(query.get("series"), 0);
                if (episodes > 0 ? episode < 1 || episode > episodes : query.containsKey("series")) return "";
            }
            return "ffmpeg " + StandIns.base(exchange) + "/files/" + row[live ? 3 : 4];
        }
        return "";
    }

    private static String channelCmd(String[] row) {
        return "ffrt http://localhost/ch/" + row[0];
    }

    private static String vodCmd(String[] row) {
        return "/media/" + row[0] + ".mpg";
    }

    /** The accounts.txt row of this MAC, or null. */
    private static String[] account(String mac) throws IOException {
        for (String[] row : rows("accounts.txt")) if (row[0].equals(mac)) return row;
        return null;
    }

    private static List<String[]> rows(String name) throws IOException {
        return StandIns.rows(StandIns.DATA.resolve("stalker").resolve(name), "\t");
    }

    private static String cookieMac(String cookie) {
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String pair = part.trim();
            if (pair.startsWith("mac=")) return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private interface Json {
        String of(String[] row);
    }

    private static String list(List<String[]> rows, Json json) {
        StringBuilder out = new StringBuilder("[");
        for (String[] row : rows) out.append(out.length() > 1 ? "," : "").append(json.of(row));
        return out.append(']').toString();
    }
}
