/*
 * Holds one trimmed and defaulted playlist entry whose id is derived from its trimmed address, so
 * the same address always gives the same id. Each shorter constructor passes its arguments on and
 * fills the rest with "", 0L or 0 until the ten-argument constructor sets every field. A blank or
 * null address is rejected there because the id depends on it.
 */
package pl.cyroza.tv.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Kanał/pozycja M3U; identyfikator wynika z adresu. */
public final class Channel {
    /**
     * Each thread gets its own digest because a MessageDigest keeps state between calls. SHA-256
     * is required on every Java platform, so the exception path is not expected to run.
     */
    private static final ThreadLocal<MessageDigest> SHA256 =
            new ThreadLocal<MessageDigest>() {
        @Override protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
        }
    };
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public final String id;
    public final String name;
    public final String url;
    public final String group;
    public final String logoUrl;
    public final String mimeType;
    public final String tvgId;
    /** Data dodania pozycji; 0 = nieznana. */
    public final long addedAt;
    /** Czas trwania w sekundach; 0 = nieznany. */
    public final int durationSeconds;
    /** Opis pozycji. */
    public final String synopsis;
    /** Adres obrazu tła. */
    public final String backdrop;

    public Channel(String name, String url, String group, String logoUrl) {
        this(name, url, group, logoUrl, "");
    }

    public Channel(String name, String url, String group, String logoUrl, String mimeType) {
        this(name, url, group, logoUrl, mimeType, "");
    }

    public Channel(String name, String url, String group, String logoUrl,
            String mimeType, String tvgId) {
        this(name, url, group, logoUrl, mimeType, tvgId, 0L);
    }

    public Channel(String name, String url, String group, String logoUrl,
            String mimeType, String tvgId, long addedAt) {
        this(name, url, group, logoUrl, mimeType, tvgId, addedAt, 0, "", "");
    }

    public Channel(String name, String url, String group, String logoUrl,
            String mimeType, String tvgId, long addedAt, int durationSeconds,
            String synopsis, String backdrop) {
        this.durationSeconds = durationSeconds;
        this.synopsis = synopsis;
        this.backdrop = backdrop;
        this.addedAt = addedAt;
        // A null or whitespace-only address throws instead of taking a default, since a shared
        // default would give unrelated entries the same id.
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Adres kanału nie może być pusty.");
        }
        this.url = url.trim();
        // The name and group become "Kanał" and "Pozostałe" when null or blank. Otherwise they are
        // trimmed.
        this.name = valueOrDefault(name, "Kanał");
        this.group = valueOrDefault(group, "Pozostałe");
        this.logoUrl = logoUrl == null ? "" : logoUrl.trim();
        this.mimeType = mimeType == null ? "" : mimeType.trim();
        this.id = stableId(this.url);
        this.tvgId = tvgId == null ? "" : tvgId.trim();
    }

    private static String valueOrDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /** Szesnastkowy zapis pierwszych 16 bajtów skrótu SHA-256. */
    public static String stableId(String url) {
        // The digest has 32 bytes, but only the first 16 are encoded, two hex characters each.
        // Masking with 0xff turns a negative byte into a usable index: 0xAB gives 171, so
        // 171>>>4=10 yields 'a' and 171&0x0f=11 yields 'b'.
        byte[] hash = SHA256.get().digest(url.getBytes(StandardCharsets.UTF_8));
        char[] text = new char[32];
        for (int index = 0; index < 16; index++) {
            int value = hash[index] & 0xff;
            text[index * 2] = HEX[value >>> 4];
            text[index * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(text);
    }
}
