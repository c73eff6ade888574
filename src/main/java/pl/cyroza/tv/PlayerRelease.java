/*
 * Checks a release feed over HTTPS and decides whether a newer app build is offered. fetch reads
 * the feed with short timeouts, no redirects or caching, and a 4096-byte cap, then passes the text
 * to newer, which returns null unless the feed describes an acceptable newer version. A result
 * holds the version name, plus a package name for Play releases or an empty one for website
 * releases.
 */
package pl.cyroza.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayerRelease {
    static final String APK = "https://release.example/downloads/app.apk";
    private static final String FEED = "https://release.example/downloads/release.json";
    final String name, playPackage;

    private PlayerRelease(String name, String playPackage) {
        this.name = name;
        this.playPackage = playPackage;
    }

    /**
     * Returns null when versionCode is not above current: a feed code of 12 with current 12 gives
     * null. The trimmed name must be 1 to 48 characters. getInt and getString throw JSONException
     * when a key is missing.
     */
    static PlayerRelease newer(String json, int current) throws JSONException {
        JSONObject o = new JSONObject(json);
        if (o.getInt("versionCode") <= current) return null;
        String name = o.getString("versionName").trim();
        if (name.isEmpty() || name.length() > 48) return null;
        String dest = o.getString("destination");
        if ("website".equals(dest)) return new PlayerRelease(name, "");
        if (!"googlePlay".equals(dest)) return null;
        String pkg = o.optString("playPackage");
        // The package needs at least two dot-separated segments, each starting with a letter:
        // "com.example" passes, but "example" and "1com.example" fail. A missing key gives "" from
        // optString, which also fails.
        return pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                ? new PlayerRelease(name, pkg) : null;
    }

    static PlayerRelease fetch(int current) throws IOException, JSONException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(FEED).openConnection();
        c.setConnectTimeout(3500);
        c.setReadTimeout(3500);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        try {
            // Redirects are not followed, so any status other than 200, a 3xx included, yields
            // null rather than an error.
            if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[512];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int n; (n = in.read(b)) != -1; ) {
                    // The size check runs before each write, so a body of exactly 4096 bytes
                    // passes and one more byte throws.
                    if (data.size() + n > 4096) throw new IOException("Oversized release metadata");
                    data.write(b, 0, n);
                }
                return newer(new String(data.toByteArray(), StandardCharsets.UTF_8), current);
            }
        } finally {
            c.disconnect();
        }
    }
}
