/*
 * Fetches an HTTP or HTTPS playlist, following redirects by hand, and gives the 200 response body
 * to a caller-supplied reader. validUri checks the starting address and each redirect target.
 * fetch also refuses HTTPS-to-HTTP redirects and more than four hops. The reader receives the open
 * stream, the final URL as base, and the Content-Length or -1. The stream is closed and the
 * connection dropped once read returns.
 */
package pl.cyroza.tv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

// Every URL is validated, including each redirect target.
final class PlaylistLoader {
    interface Response<T> { T read(InputStream body, String baseUrl, long length) throws IOException; }

    static URI validUri(String raw) throws IOException {
        try {
            URI u = new URI(raw.trim());
            String scheme = u.getScheme();
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
                    || u.getHost() == null || u.getRawUserInfo() != null || u.getFragment() != null
                    || u.getPort() == 0 || u.getPort() > 65535) {
                throw new IOException("Wpisz poprawny adres HTTP lub HTTPS.");
            }
            return u;
        } catch (URISyntaxException e) { throw new IOException("Adres zawiera niedozwolone znaki."); }
    }

    static <T> T fetch(String raw, Response<T> response) throws IOException {
        URI current = validUri(raw);
        // redirect counts hops already taken. A fifth redirect response arrives with redirect == 4
        // and throws, so at most four are followed.
        for (int redirect = 0;; ++redirect) {
            HttpURLConnection c = (HttpURLConnection) current.toURL().openConnection();
            try {
                c.setConnectTimeout(12000); c.setReadTimeout(120000);
                c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                // Because this header is set explicitly, a gzip body is passed on compressed.
                // PlaylistDownload.open detects it by its leading bytes.
                c.setRequestProperty("Accept-Encoding", "gzip, identity");
                c.setRequestProperty("User-Agent", "MonsterPlayer/0.3.8-alpha AndroidTV");
                c.setRequestProperty("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*");
                int code = c.getResponseCode();
                if (code >= 300 && code <= 399) {
                    String location = c.getHeaderField("Location");
                    if (location == null) throw new IOException("Serwer zwrócił niepełne przekierowanie.");
                    URI target;
                    try { target = validUri(current.resolve(location).toString()); }
                    catch (IllegalArgumentException e) { throw new IOException("Nieprawidłowe przekierowanie."); }
                    if ("https".equalsIgnoreCase(current.getScheme()) && !"https".equalsIgnoreCase(target.getScheme()))
                        throw new IOException("Serwer przekierowuje z HTTPS na niezabezpieczony adres HTTP.");
                    if (redirect == 4) throw new IOException("Zbyt wiele przekierowań serwera.");
                    current = target;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("Serwer playlisty zwrócił błąd HTTP " + code + ".");
                long length = -1;
                // A missing header gives null, which makes parseLong throw NumberFormatException,
                // so length stays -1.
                try { length = Long.parseLong(c.getHeaderField("Content-Length")); }
                catch (NumberFormatException ignored) {}
                try (InputStream s = c.getInputStream()) {
                    // The reader must consume the body inside read, because the stream is closed
                    // and the connection disconnected right after.
                    return response.read(s, current.toString(), length);
                }
            } finally { c.disconnect(); }
        }
    }
}
