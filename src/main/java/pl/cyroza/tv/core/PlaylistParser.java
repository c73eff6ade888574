/*
 * Reads M3U playlist text and turns each accepted HTTP or HTTPS entry into a Channel. `stream`
 * pulls lines through `Lines` and collects `#EXTINF` and `#EXTGRP` data into a pending `Metadata`.
 * It applies that data to the next non-comment line that resolves to a usable URI, then clears it.
 * `read` drives `stream` with a sink that drops repeated URLs, and `parse` wraps `read` for
 * in-memory text. Any HLS media tag makes the whole playlist one stream entry instead.
 */
package pl.cyroza.tv.core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    /**
     * Group 1 is the key. The value is double-quoted (group 2) or single-quoted (group 3), both
     * allowing backslash escapes, or else a bare run up to whitespace or a comma (group 4).
     * Possessive quantifiers stop backtracking on long quoted values.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([A-Za-z0-9_-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]++|\\\\.)*+)\"|'((?:[^'\\\\]++|\\\\.)*+)'|([^\\s,]+))");
    /**
     * Matches tags such as "#EXT-X-TARGETDURATION:10" or a bare "#EXT-X-ENDLIST".
     */
    private static final Pattern HLS_TAG = Pattern.compile("^#EXT-X-[A-Z0-9-]+(?::|$)");

    private PlaylistParser() {}

    public static List<Channel> parse(String text, String url) {
        try {
            // Null text reads as empty, so `stream` finds no channels and throws.
            return read(new StringReader(text == null ? "" : text), url).entries;
        } catch (IOException error) {
            // The only reader failure here is the over-long-line check in `Lines`; its message is
            // kept for the caller.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    public static Parsed read(Reader source, String playlistUrl) throws IOException {
        // Keyed by URL, so the first occurrence wins and insertion order is kept. Rejected
        // duplicates return false, which stops `stream` from counting them.
        Map<String, Channel> entries = new LinkedHashMap<>();
        String header = stream(source, playlistUrl, new Sink() {
            @Override public boolean add(Channel channel) {
                if (entries.containsKey(channel.url)) return false;
                entries.put(channel.url, channel);
                return true;
            }

            @Override public void reset() {
                entries.clear();
            }
        });
        return new Parsed(header, new ArrayList<>(entries.values()));
    }

    public static String stream(Reader source, String playlistUrl, Sink sink) throws IOException {
        // Base for resolving relative entries. It is null when the playlist URL is unusable, and
        // then relative lines are dropped.
        URI basePlaylist = httpUri(playlistUrl, null);
        String header = "";
        // The BOM strip and the HTML/JSON check apply only to the first non-empty line.
        boolean first = true;
        Metadata pending = new Metadata();
        Lines lines = new Lines(source);
        int added = 0;
        for (String rawLine; (rawLine = lines.next()) != null; ) {
            String line = rawLine.trim();
            if (first) {
                if (line.startsWith("\uFEFF")) line = line.substring(1).trim();
                if (line.isEmpty()) continue;
                // Text that opens like markup or JSON is rejected before any line is treated as a
                // URL.
                if (line.startsWith("<") || line.startsWith("{") || line.startsWith("[")) {
                    throw new IllegalArgumentException("Ten adres nie zawiera playlisty M3U.");
                }
                // The header stays "" unless the first non-empty line is `#EXTM3U`. Either way
                // that line still falls through to normal handling below.
                if (line.startsWith("#EXTM3U")) header = line;
                first = false;
            }
            if (line.isEmpty()) continue;
            if (HLS_TAG.matcher(line).find()) {
                if (basePlaylist == null) {
                    throw new IllegalArgumentException("Strumień HLS wymaga poprawnego adresu HTTP lub HTTPS.");
                }
                // Discards channels already given to the sink, adds the playlist itself as the
                // only entry, and returns early, skipping the empty-playlist check.
                sink.reset();
                sink.add(new Channel("Strumień HLS", basePlaylist.toASCIIString(), "Pozostałe",
                        "", "application/x-mpegURL"));
                return header;
            }
            // Both tags are 7 characters plus a colon, hence `substring(8)`. A new `#EXTINF`
            // replaces the pending metadata, including any `#EXTGRP` seen before it.
            if (startsWithTag(line, "#EXTINF")) pending = parseMetadata(line.substring(8));
            else if (startsWithTag(line, "#EXTGRP")) pending.fallbackGroup = line.substring(8).trim();
            else if (line.startsWith("#")) continue;
            else {
                URI current = httpUri(line, basePlaylist);
                if (current != null) {
                    String url = current.toASCIIString();
                    // Falls back from the title after the comma to `tvg-name`, then to a counter.
                    // For example, the third accepted channel with no name becomes "Kanał 3";
                    // rejected duplicates do not advance the count.
                    String name = nonEmpty(pending.name, pending.tvgName);
                    if (name.isEmpty()) name = "Kanał " + (added + 1);
                    URI logo = httpUri(pending.logo, basePlaylist);
                    URI backdrop = httpUri(pending.backdrop, basePlaylist);
                    if (sink.add(new Channel(name, url, nonEmpty(pending.group, pending.fallbackGroup),
                            logo == null ? "" : logo.toASCIIString(), "", pending.tvgId, pending.addedAt,
                            pending.seconds, pending.synopsis, backdrop == null ? "" : backdrop.toASCIIString()))) {
                        added++;
                    }
                }
                // Cleared even when the URL is rejected, so metadata never carries over to a later
                // entry.
                pending = new Metadata();
            }
        }
        // Also reached when every URL line was invalid or a duplicate.
        if (added == 0) throw new IllegalArgumentException("Nie znaleziono kanałów. Użyj listy M3U z adresami HTTP lub HTTPS.");
        return header;
    }

    private static boolean startsWithTag(String line, String tag) {
        // Case-insensitive and requires the colon: "#extinf:-1,X" matches, "#EXTINF" alone does
        // not.
        return line.regionMatches(true, 0, tag + ":", 0, tag.length() + 1);
    }

    private static Metadata parseMetadata(String payload) {
        Metadata result = new Metadata();
        // Only a comma outside quotes ends the attributes, since values like group-title="A, B"
        // may contain commas.
        int separator = unquotedComma(payload);
        String head = separator >= 0 ? payload.substring(0, separator) : payload;
        result.name = separator >= 0 ? payload.substring(separator + 1).trim() : "";
        // The duration is the first whitespace-free token. "-1" parses but is not positive, so
        // seconds stays 0; "3600.4" rounds to 3600. An empty token throws and is ignored.
        int durationEnd = 0;
        while (durationEnd < head.length() && !Character.isWhitespace(head.charAt(durationEnd))) durationEnd++;
        try {
            double seconds = Double.parseDouble(head.substring(0, durationEnd));
            if (seconds > 0 && seconds < Integer.MAX_VALUE) result.seconds = (int) Math.round(seconds);
        } catch (NumberFormatException ignored) {
        }
        Matcher matcher = ATTRIBUTE.matcher(head);
        while (matcher.find()) {
            // Keys are lowercased so TVG-ID matches tvg-id. A repeated key overwrites the earlier
            // value.
            String key = matcher.group(1).toLowerCase(Locale.ROOT);
            String value;
            if (matcher.group(2) != null) value = unescape(matcher.group(2));
            else if (matcher.group(3) != null) value = unescape(matcher.group(3));
            else value = matcher.group(4);
            if ("tvg-id".equals(key)) result.tvgId = value;
            else if ("tvg-name".equals(key)) result.tvgName = value;
            else if ("group-title".equals(key)) result.group = value;
            else if ("added".equals(key) || "date-added".equals(key) || "tvg-added".equals(key)
                    || "added-at".equals(key)) result.addedAt = PlaylistDates.seconds(value);
            else if ("series-description".equals(key) || "tvg-description".equals(key)
                    || "plot".equals(key) || "description".equals(key)) result.synopsis = value.trim();
            else if ("backdrop".equals(key) || "tvg-backdrop".equals(key) || "backdrop_path".equals(key)) {
                result.backdrop = value;
            } else if ("duration_secs".equals(key) && result.seconds == 0) {
                // `duration_secs` is used only when the leading duration gave nothing, and
                // negative values clamp to 0.
                try { result.seconds = Math.max(0, Integer.parseInt(value)); } catch (NumberFormatException ignored) {}
            }
            else if ("tvg-logo".equals(key)) result.logo = value;
        }
        return result;
    }

    private static int unquotedComma(String value) {
        // Holds the open quote character, or 0 outside quotes. Escapes count only inside quotes,
        // matching `ATTRIBUTE`.
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (escaped) escaped = false;
            else if (character == '\\' && quote != 0) escaped = true;
            else if (quote != 0) {
                if (character == quote) quote = 0;
            } else if (character == '"' || character == '\'') quote = character;
            else if (character == ',') return i;
        }
        return -1;
    }

    private static String unescape(String value) {
        // Undoes the escapes that `ATTRIBUTE` allows, so \" becomes ".
        return value.replace("\\\"", "\"").replace("\\'", "'").replace("\\\\", "\\");
    }

    private static String nonEmpty(String first, String second) {
        // The first value wins if it has non-blank text; both are trimmed and null gives "".
        return first == null || first.trim().isEmpty() ? second == null ? "" : second.trim() : first.trim();
    }

    /**
     * Returns a normalized absolute http or https URI, or null. Absent ports (-1) pass, but
     * user-info, fragments, missing hosts and port 0 or above 65535 are refused. Parse failures
     * also give null.
     */
    private static URI httpUri(String value, URI base) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI uri = new URI(value.trim());
            if (!uri.isAbsolute()) {
                if (base == null) return null;
                uri = base.resolve(uri);
            }
            String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && !uri.isOpaque() && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && uri.getPort() != 0 && uri.getPort() <= 65535) {
                return uri.normalize();
            }
        } catch (URISyntaxException | IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Result of `read`: the header line and the de-duplicated channels in playlist order.
     */
    public static final class Parsed {
        public final String header;
        public final List<Channel> entries;

        Parsed(String header, List<Channel> entries) {
            this.header = header;
            this.entries = entries;
        }
    }

    /**
     * `add` reports whether the channel was kept, which `stream` uses for naming and the empty
     * check. `reset` is called only before the single HLS entry.
     */
    public interface Sink {
        boolean add(Channel channel) throws IOException;
        void reset() throws IOException;
    }

    /**
     * Empty-string defaults let `nonEmpty` and the Channel constructor receive non-null text.
     */
    private static final class Metadata {
        String name = "";
        String tvgName = "";
        String synopsis = "";
        String backdrop = "";
        String tvgId = "";
        String group = "";
        String fallbackGroup = "";
        String logo = "";
        long addedAt;
        int seconds;
    }

    /**
     * Splits on '\n' or '\r'. A "\r\n" pair yields an extra empty line, which `stream` skips.
     */
    private static final class Lines {
        private final Reader input;
        private final char[] buffer = new char[32768];
        private final StringBuilder line = new StringBuilder(256);
        private int at;
        private int end;

        Lines(Reader input) {
            this.input = input;
        }

        String next() throws IOException {
            line.setLength(0);
            while (true) {
                if (at == end) {
                    int read = input.read(buffer);
                    // At end of input, returns any unterminated last line; otherwise null.
                    if (read == -1) return line.length() == 0 ? null : line.toString();
                    at = 0;
                    end = read;
                }
                int start = at;
                while (at < end && buffer[at] != '\n' && buffer[at] != '\r') at++;
                // Checked before appending, so the 1 MiB character limit holds across buffer
                // refills.
                if (line.length() + at - start > 1048576) {
                    throw new IOException("Pojedynczy wiersz M3U przekracza 1 MiB.");
                }
                line.append(buffer, start, at - start);
                // Line continues past the buffer: refill and keep appending.
                if (at >= end) continue;
                // Consumes the terminator so the next call starts after it.
                at++;
                return line.toString();
            }
        }
    }
}
