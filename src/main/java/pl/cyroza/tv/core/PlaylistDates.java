/*
 * Turns playlist date text into epoch seconds and returns 0 whenever the text cannot be read.
 * headerExpiry finds an expiry attribute on the opening #EXTM3U line and passes its value to
 * seconds.
 */
package pl.cyroza.tv.core;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative ISO-8601 parsing: all fields must occupy the complete value. */
public final class PlaylistDates {
    private static final Pattern EXPIRY = Pattern.compile(
            "(?i)(?:^|\\s)(?:expires|expiration|expiry|exp_date|x-expires|"
            + "x-expiration|x-expiry-date)\\s*=\\s*[\"']?([0-9Tt.:+Zz-]+)");

    private PlaylistDates() {}

    /** Parses epoch seconds/milliseconds or ISO-8601 into epoch seconds; 0 when unknown. */
    public static long seconds(String value) {
        // The length limit applies to the untrimmed value.
        if (value == null || value.length() > 36) return 0L;
        String text = value.trim();
        if (text.matches("[0-9]{9,13}")) {
            long number = Long.parseLong(text);
            // Values of 9 to 13 digits from 100_000_000_000 upward are read as milliseconds:
            // 1700000000000 becomes 1700000000, while 1700000000 stays as it is.
            return number >= 100_000_000_000L ? number / 1_000L : number;
        }
        if (text.length() < 10) return 0L;
        // SimpleDateFormat's Z reads offsets like +0200, so "Z" becomes "+0000" and "+02:00"
        // becomes "+0200".
        String rfc822Offset = text.replaceAll("Z$", "+0000")
                .replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        // The longest pattern is tried first. The parse must consume the whole string; formats
        // without an offset are read as UTC.
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(rfc822Offset, position);
            if (date != null && position.getIndex() == rfc822Offset.length()) {
                return date.getTime() / 1_000L;
            }
        }
        return 0L;
    }

    /** Reads the expiry date from the first #EXTM3U line; 0 when absent. */
    public static long headerExpiry(String document) {
        int lineEnd = document.indexOf('\n');
        // Only the first line is examined, capped at 8192 characters, and a byte-order mark is
        // removed before the #EXTM3U check.
        String opening = document.substring(0,
                Math.min(8192, lineEnd < 0 ? document.length() : lineEnd))
                .replace("\ufeff", "").trim();
        if (!opening.startsWith("#EXTM3U")) return 0L;
        Matcher matcher = EXPIRY.matcher(opening);
        return matcher.find() ? seconds(matcher.group(1)) : 0L;
    }
}
