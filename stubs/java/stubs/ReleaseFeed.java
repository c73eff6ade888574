/*
 * Stand-in for the app's release feed, https://release.example/downloads/release.json
 * (PlayerRelease.fetch): the newest release's versionCode, versionName, destination
 * (googlePlay or website) and playPackage, built per request from a properties file:
 * stubs/data/release.properties, or the file named by the system property standin.release
 * (a test writes its own release there).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class ReleaseFeed {
    private ReleaseFeed() {
    }

    public static void start() throws Exception {
        StandIns.start(ReleaseFeed.class, () -> StandIns.route("/downloads/release.json", ReleaseFeed::feed));
    }

    private static void feed(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandIns.send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Properties release = new Properties();
        String file = System.getProperty("standin.release", StandIns.DATA.resolve("release.properties").toString());
        try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            release.load(in);
        }
        StandIns.send(exchange, 200, "application/json", "{\"versionCode\":" + Integer.parseInt(release.getProperty("versionCode"))
                + ",\"versionName\":\"" + release.getProperty("versionName") + "\""
                + ",\"destination\":\"" + release.getProperty("destination") + "\""
                + ",\"playPackage\":\"" + release.getProperty("playPackage", "") + "\"}");
    }
}
