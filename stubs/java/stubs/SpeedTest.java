/*
 * Stand-in for Cloudflare's speed test, https://speed.cloudflare.com/__down?bytes=N
 * (ConnectionTest): answers N bytes, computed per request; a missing or bad N is refused.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public final class SpeedTest {
    private SpeedTest() {
    }

    public static void start() throws Exception {
        StandIns.start(SpeedTest.class, () -> StandIns.route("/__down", SpeedTest::down));
    }

    private static void down(HttpExchange exchange) throws IOException {
        long bytes = -1;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("bytes=")) {
                try { bytes = Long.parseLong(pair.substring(6)); } catch (NumberFormatException ignored) { }
            }
        }
        if (bytes < 0) {
            StandIns.send(exchange, 400, "text/plain", "Bad bytes");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] chunk = new byte[65_536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = bytes; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));
        }
    }
}
