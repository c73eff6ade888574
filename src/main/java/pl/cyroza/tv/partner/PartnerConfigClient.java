/*
 * Downloads a partner configuration or a partner logo over HTTPS, and both go through the shared
 * helper get with their own size cap. fetch reads at most 16 KiB, decodes it as UTF-8 and passes
 * it to PartnerConfig.parse, so bad JSON or a bad schema comes out as JSONException. fetchLogo
 * reads at most 2 MiB and decodes the bytes twice, first for the size only and then downsampled.
 * Network, status, size and decode failures come out as IOException.
 */
package pl.cyroza.tv.partner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public final class PartnerConfigClient {
    public static PartnerConfig fetch(String httpsUrl) throws IOException, JSONException {
        return PartnerConfig.parse(new String(get(httpsUrl, 16 * 1024), StandardCharsets.UTF_8));
    }

    /** The longest side is reduced toward 512 px, as ThumbLoader does for its images. */
    public static Bitmap fetchLogo(String url) throws IOException {
        byte[] image = get(url, 2 * 1024 * 1024);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // A non-positive size means the bytes did not decode as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Nieprawidłowy obraz logo.");
        int sample = 1;
        // The sample size doubles until the longest side divided by it is at most 512. For
        // 1920x1080 the longest side is 1920, which gives 1920, 960 and then 480, so sample is 4
        // and the logo decodes at about 480x270; a 1024 px side stops at 2 because 512 is not over
        // the limit.
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / sample > 512) sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap logo = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // The full decode can still return null even after the bounds decode found a size.
        if (logo == null) throw new IOException("Nieprawidłowy obraz logo.");
        return logo;
    }

    private static byte[] get(String url, int limit) throws IOException {
        URL address = new URL(url);
        // The scheme is checked before any connection opens, so an http address is refused without
        // network traffic; a malformed address already fails in the URL constructor with an
        // IOException subclass.
        if (!"https".equalsIgnoreCase(address.getProtocol()))
            throw new IOException("Adres musi zaczynać się od https.");
        HttpsURLConnection c = (HttpsURLConnection) address.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(7000);
        // A 3xx answer is not followed, so its status fails the 200 check.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "MonsterPlayer/0.3.8-alpha AndroidTV");
        try {
            // Reading the status code sends the request; any code other than 200 fails before the
            // body is read.
            int code = c.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) throw new IOException("Serwer zwrócił błąd HTTP " + code + ".");
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int n; (n = in.read(b)) != -1; ) {
                    // Checked before writing, so an oversized body fails as a whole.
                    if (data.size() + n > limit) throw new IOException("Serwer zwrócił zbyt dużą odpowiedź.");
                    data.write(b, 0, n);
                }
                return data.toByteArray();
            }
        } finally {
            // Runs on every path, including the status and size failures thrown inside the try.
            c.disconnect();
        }
    }
}
