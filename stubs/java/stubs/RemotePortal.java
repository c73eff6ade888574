/*
 * Stand-in for the remote portal at https://portal.example/api/device/ (the app's PortalClient),
 * which hands a TV the playlist order its owner chose on the portal's web page.
 * A device registers itself (POST "register", {"key"}) with its own token in the X-Device-Mac and
 * X-Device-Token headers; every later call must carry the MAC and the token it last registered.
 * "sync" answers {"item": order or null}, "status" takes the device's loading/ready/error reports
 * on its order, and "content/<id>/<revision>" gives the playlist of an order of kind "file".
 * The owner pairs the TV with an order on the web page by the MAC and key the TV shows (pair); the
 * order is only handed out when that key is the one the device registered. Orders are
 * stubs/data/portal/<name>.properties: id, revision, kind, then url (kind "url"; "{base}" is this
 * server's address) or file (kind "file", a playlist in stubs/data/portal/), and optionally epg.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemotePortal {
    private static final String PREFIX = "/api/device/";
    private static final Path ORDERS = StandIns.DATA.resolve("portal");
    /** MAC -> the device as it registered: key, token, its status reports. */
    private static final Map<String, Device> devices = new HashMap<>();
    /** MAC -> {key, order name}, as entered on the web page. */
    private static final Map<String, String[]> pairings = new HashMap<>();

    private static final class Device {
        final String key, token;
        final List<String> statuses = new ArrayList<>();

        Device(String key, String token) {
            this.key = key;
            this.token = token;
        }
    }

    private RemotePortal() {
    }

    /** Starts the stand-in servers, once, with this route on them. */
    public static void start() throws Exception {
        StandIns.start(RemotePortal.class, () -> StandIns.route(PREFIX, RemotePortal::handle));
    }

    /** The owner, on the portal's web page, gives the TV with this MAC and key the named order. */
    public static synchronized void pair(String mac, String key, String order) {
        pairings.put(mac, new String[]{key, order});
    }

    /** The device's status reports so far, each "<order name> <state>". */
    public static synchronized List<String> statuses(String mac) {
        Device device = devices.get(mac);
        return device == null ? new ArrayList<>() : new ArrayList<>(device.statuses);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String mac = exchange.getRequestHeaders().getFirst("X-Device-Mac");
        String token = exchange.getRequestHeaders().getFirst("X-Device-Token");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (mac == null || mac.isEmpty() || token == null || token.isEmpty()) {
            StandIns.send(exchange, 401, "application/json", "{\"error\":\"no device\"}");
        } else if (action.equals("register") && post) {
            register(exchange, mac, token, field(StandIns.body(exchange), "key"));
        } else if (!registered(mac, token)) {
            StandIns.send(exchange, 401, "application/json", "{\"error\":\"unknown device\"}");
        } else if (action.equals("sync") && post) {
            sync(exchange, mac);
        } else if (action.equals("status") && post) {
            status(exchange, mac, StandIns.body(exchange));
        } else if (action.startsWith("content/") && "GET".equals(exchange.getRequestMethod())) {
            content(exchange, mac, action.substring("content/".length()));
        } else {
            StandIns.send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    private static void register(HttpExchange exchange, String mac, String token, String key) throws IOException {
        synchronized (RemotePortal.class) {
            if (key == null || key.isEmpty()) {
                StandIns.send(exchange, 400, "application/json", "{\"error\":\"no key\"}");
                return;
            }
            // A TV that registers again (the app reinstalled: a new key and token) replaces its
            // earlier record, and the owner pairs the new key again.
            Device known = devices.get(mac);
            if (known == null || !known.token.equals(token)) devices.put(mac, new Device(key, token));
        }
        StandIns.send(exchange, 200, "application/json", "{}");
    }

    private static synchronized boolean registered(String mac, String token) {
        Device device = devices.get(mac);
        return device != null && device.token.equals(token);
    }

    /** The name of the order paired with this registered device, or null. */
    private static synchronized String orderOf(String mac) {
        String[] pairing = pairings.get(mac);
        return pairing != null && pairing[0].equals(devices.get(mac).key) ? pairing[1] : null;
    }

    private static Properties order(String name) throws IOException {
        Properties order = new Properties();
        try (Reader in = Files.newBufferedReader(ORDERS.resolve(name + ".properties"))) {
            order.load(in);
        }
        return order;
    }

    private static void sync(HttpExchange exchange, String mac) throws IOException {
        String name = orderOf(mac);
        if (name == null) {
            StandIns.send(exchange, 200, "application/json", "{\"item\":null}");
            return;
        }
        Properties order = order(name);
        String kind = order.getProperty("kind");
        StringBuilder item = new StringBuilder("{\"id\":").append(StandIns.json(order.getProperty("id")))
                .append(",\"revision\":").append(order.getProperty("revision"))
                .append(",\"kind\":").append(StandIns.json(kind));
        if (kind.equals("url")) {
            item.append(",\"url\":").append(StandIns.json(order.getProperty("url").replace("{base}", StandIns.base(exchange))));
        } else {
            item.append(",\"bytes\":").append(Files.size(ORDERS.resolve(order.getProperty("file"))));
        }
        if (order.getProperty("epg") != null) {
            item.append(",\"epg\":").append(StandIns.json(order.getProperty("epg").replace("{base}", StandIns.base(exchange))));
        }
        StandIns.send(exchange, 200, "application/json", "{\"item\":" + item + "}}");
    }

    /** Takes a report only on the device's own order at its current revision. */
    private static void status(HttpExchange exchange, String mac, String body) throws IOException {
        String name = orderOf(mac);
        String state = field(body, "state");
        Properties order = name == null ? null : order(name);
        if (order == null || !order.getProperty("id").equals(field(body, "id"))
                || !order.getProperty("revision").equals(field(body, "revision"))
                || !List.of("loading", "ready", "error").contains(state)) {
            StandIns.send(exchange, 409, "application/json", "{\"error\":\"not this device's order\"}");
            return;
        }
        synchronized (RemotePortal.class) {
            devices.get(mac).statuses.add(name + " " + state);
        }
        StandIns.send(exchange, 200, "application/json", "{}");
    }

    private static void content(HttpExchange exchange, String mac, String version) throws IOException {
        String name = orderOf(mac);
        Properties order = name == null ? null : order(name);
        if (order == null || !"file".equals(order.getProperty("kind"))
                || !version.equals(order.getProperty("id") + "/" + order.getProperty("revision"))) {
            StandIns.send(exchange, 404, "application/json", "{\"error\":\"no such content\"}");
            return;
        }
        StandIns.send(exchange, 200, "application/octet-stream", Files.readAllBytes(ORDERS.resolve(order.getProperty("file"))));
    }

    /** A string or number field of a flat JSON object, as org.json writes it, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\/", "/") : m.group(1);
    }
}
