/*
 * Downloads, caches and queries an XMLTV programme guide. The guide URL comes from the playlist
 * header or the subscription endpoint. text() is called on each display request. It starts at most
 * one background load at a time, gated by retryAt and checked against generation, and until
 * listings arrive it returns a placeholder string. A load reads a binary copy under the cache
 * directory when it is under an hour old, otherwise downloads and parses the XML and rewrites that
 * copy. programs() and progress() read the same shared cache under the instance lock to list or
 * time a channel's programmes.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

import pl.cyroza.tv.core.Channel;

final class GuideService {
    private static final long HOUR = 3_600_000L;
    /**
     * Matches a url-tvg, x-tvg-url or tvg-url attribute, case-insensitively, with a double-quoted,
     * single-quoted or bare value; exactly one of groups 1 to 3 is set on a match.
     */
    private static final Pattern HEADER = Pattern.compile(
            "(?i)(?:^|\\s)(?:url-tvg|x-tvg-url|tvg-url)\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s]+))");
    private String source = "";
    /**
     * Last successfully loaded listings; it is kept through later failed loads and cleared only
     * when the source changes.
     */
    private Listings cache;
    private boolean loading;
    private boolean failed;
    private long retryAt;
    /**
     * Incremented by retry(); a background load compares its captured value against this so
     * results of a superseded load are dropped.
     */
    private int generation;

    /**
     * Returns the guide URL, or an empty string when none can be found. Any exception in either
     * branch only moves on to the next option.
     */
    static String discover(String header, String playlistUri, String endpoint) {
        try {
            int line = header.indexOf('\n');
            // Only the playlist's first line is searched, capped at 16 KiB, so tvg attributes on
            // later entries are ignored.
            Matcher matcher = HEADER.matcher(header.substring(0, Math.min(16 * 1024,
                    line < 0 ? header.length() : line)));
            if (matcher.find()) {
                String value = matcher.group(1) != null ? matcher.group(1)
                        : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                // Several guide URLs may be listed comma-separated; only the first is used.
                value = value.split(",")[0].trim();
                if (!playlistUri.isEmpty())
                    value = PlaylistLoader.validUri(playlistUri).resolve(value).toString();
                return PlaylistLoader.validUri(value).toString();
            }
        } catch (Exception ignored) {}
        try {
            URI uri = Subscription.endpoint(endpoint);
            // Fallback: xmltv.php beside the subscription endpoint, carrying the endpoint's own
            // raw query string.
            if (uri != null) return uri.resolve("xmltv.php?" + uri.getRawQuery()).toString();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Setting the same source again is a no-op, so the existing cache and any running load are
     * kept.
     */
    synchronized void configure(String value) {
        if (source.equals(value)) return;
        source = value;
        cache = null;
        retry();
    }

    /**
     * Forgets the failure and back-off and invalidates any running load, so the next text() call
     * starts a fresh one.
     */
    synchronized void retry() {
        generation++;
        retryAt = 0;
        loading = false;
        failed = false;
    }

    /**
     * Returns the guide lines for the channel, or a placeholder message, and may start a
     * background load on the executor. When the load finishes, changed runs on that executor
     * thread so the caller can ask again.
     */
    synchronized String text(Context context, Channel channel,
            Executor executor, Runnable changed) {
        if (source.isEmpty()) return context.getString(R.string.epg_missing);
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is used for back-off because it is monotonic; a wall-clock change cannot
        // stall or hurry the retry.
        if (!loading && now >= retryAt) {
            // The generation and URL are captured under the lock so the task works on the values
            // current at start, even if configure() runs meanwhile.
            int id = generation;
            String url = source;
            loading = true;
            executor.execute(() -> {
                Listings fresh = null;
                try {
                    fresh = cachedGuide(context, url);
                } catch (Exception ignored) {
                }
                synchronized (GuideService.this) {
                    // A configure() or retry() during the load bumped the generation; this result
                    // is discarded and changed is not run.
                    if (id != generation) return;
                    if (fresh != null) cache = fresh;
                    failed = fresh == null;
                    loading = false;
                    // After a failure the next attempt waits one minute; after success the guide
                    // is reloaded at most hourly.
                    retryAt = SystemClock.elapsedRealtime()
                            + (failed ? 60_000 : HOUR);
                }
                changed.run();
            });
        }
        Listings loaded = cache;
        // With no listings yet, the message depends on whether the last load failed or is still
        // pending.
        if (loaded == null)
            return context.getString(failed ? R.string.epg_failed : R.string.epg_loading);
        return loaded.lines(context, channel, System.currentTimeMillis());
    }

    /**
     * Looks up by tvg id first, then by the lower-cased, trimmed channel name through the
     * display-name aliases; it never returns null.
     */
    synchronized List<Programme> programs(Channel channel) {
        if (cache == null || channel == null) return Collections.emptyList();
        List<Programme> result = cache.channels.get(channel.tvgId);
        if (result == null)
            result = cache.channels.get(cache.aliases.get(channel.name.trim()
                    .toLowerCase(Locale.ROOT)));
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * Effective end of a programme: its stop when that is after its start, otherwise the next
     * programme's start, or its own start for the last entry (zero length).
     */
    static long end(List<Programme> programs, int index) {
        Programme programme = programs.get(index);
        if (programme.stop > programme.start) return programme.stop;
        return index + 1 < programs.size() ? programs.get(index + 1).start : programme.start;
    }

    /**
     * Returns elapsed time of the programme airing at now in thousandths (0 to 999), or -1 when
     * none is airing. For example, a programme from 0 to 3,600,000 ms at now 900,000 gives 250.
     * The lists are sorted by start, so the loop stops at the first future programme.
     */
    int progress(Channel channel, long now) {
        List<Programme> programs = programs(channel);
        for (int i = 0; i < programs.size(); i++) {
            long start = programs.get(i).start;
            long stop = end(programs, i);
            // stop > now together with start <= now makes stop - start positive, so the division
            // cannot be by zero.
            if (start <= now && stop > now)
                return (int) ((now - start) * 1_000L / (stop - start));
            if (start > now) break;
        }
        return -1;
    }

    /**
     * Loads the listings for url, using the binary cache file when it is younger than an hour and
     * readable, otherwise downloading and then rewriting the cache. A cache write error is
     * swallowed, but a download error propagates.
     */
    private static Listings cachedGuide(Context context, String url) throws Exception {
        File guideDirectory = new File(context.getCacheDir(), "tv-guide");
        guideDirectory.mkdirs();
        // The cache file name is derived from the URL, so each guide source has its own file.
        File cache = new File(guideDirectory, Channel.stableId(url) + ".bin");
        // A negative age (file dated in the future) is treated as stale rather than fresh.
        long age = System.currentTimeMillis() - cache.lastModified();
        if (age >= 0 && age < HOUR && cache.isFile()) {
            // Binary layout: alias count, then key/value UTF pairs; channel count, then per
            // channel its id, programme count and start, stop, title triples. It must match the
            // writer below.
            try (DataInputStream input = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(cache)))) {
                Listings loaded = new Listings();
                // 200,001 because parse() checks the size before inserting, so up to 200,001
                // aliases can be stored.
                int aliases = count(input, 200_001);
                for (int i = 0; i < aliases; i++)
                    loaded.aliases.put(input.readUTF(), input.readUTF());
                int channelCount = count(input, 350_000);
                int programs = 0;
                for (int i = 0; i < channelCount; i++) {
                    String id = input.readUTF();
                    // The limit shrinks as programmes are read, so the total across all channels
                    // stays within the 350,000 that parse() accepts.
                    int count = count(input, 350_000 - programs);
                    programs += count;
                    List<Programme> entries = new ArrayList<>(count);
                    for (int entry = 0; entry < count; entry++)
                        entries.add(new Programme(input.readLong(),
                                input.readLong(), input.readUTF()));
                    loaded.channels.put(id, entries);
                }
                return loaded;
            } catch (IOException ignored) {
                // A truncated or out-of-range file is deleted and the guide is downloaded again.
                cache.delete();
            }
        }
        Listings downloaded = download(url);
        try {
            // The data is written to a temporary file in the same directory and renamed onto the
            // cache, so readers never see a half-written cache.
            File temporary = File.createTempFile("guide-", ".part", guideDirectory);
            try {
                try (DataOutputStream output = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(temporary)))) {
                    output.writeInt(downloaded.aliases.size());
                    for (Map.Entry<String, String> entry : downloaded.aliases.entrySet()) {
                        output.writeUTF(entry.getKey());
                        output.writeUTF(entry.getValue());
                    }
                    output.writeInt(downloaded.channels.size());
                    for (Map.Entry<String, List<Programme>> channel
                            : downloaded.channels.entrySet()) {
                        output.writeUTF(channel.getKey());
                        output.writeInt(channel.getValue().size());
                        for (Programme programme : channel.getValue()) {
                            output.writeLong(programme.start);
                            output.writeLong(programme.stop);
                            output.writeUTF(programme.title);
                        }
                    }
                }
                temporary.renameTo(cache);
            } catch (Throwable error) {
                // A partially written file must not become the cache.
                temporary.delete();
                throw error;
            }
            // After a successful rename this finds nothing to delete; if the rename failed it
            // removes the leftover part file.
            temporary.delete();
            File[] files = guideDirectory.listFiles();
            // Any file in the directory untouched for two hours is removed, which also clears
            // caches of sources no longer used.
            if (files != null) for (File old : files)
                if (old.lastModified() < System.currentTimeMillis() - 2 * HOUR)
                    old.delete();
        } catch (IOException ignored) {}
        return downloaded;
    }

    /**
     * Reads a count and rejects negatives or values above limit with an IOException, which the
     * cache reader treats as a corrupt file.
     */
    private static int count(DataInputStream input, int limit) throws IOException {
        int value = input.readInt();
        if (value < 0 || value > limit) throw new IOException();
        return value;
    }

    /**
     * Follows up to five redirects by hand. A redirect from https to a non-https URL is refused,
     * and any status other than 200 fails.
     */
    static Listings download(String value) throws Exception {
        URI uri = PlaylistLoader.validUri(value);
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String target = connection.getHeaderField("Location");
                    if (target == null) throw new IOException();
                    URI next = PlaylistLoader.validUri(uri.resolve(target).toString());
                    if ("https".equalsIgnoreCase(uri.getScheme())
                            && !"https".equalsIgnoreCase(next.getScheme()))
                        throw new IOException();
                    uri = next;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException();
                try (BufferedInputStream raw =
                        new BufferedInputStream(connection.getInputStream())) {
                    // Peeks at the first two bytes, the gzip magic 0x1f 0x8b, then rewinds;
                    // compressed and plain XML are both accepted regardless of headers.
                    raw.mark(2);
                    boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
                    raw.reset();
                    try (InputStream stream = gzip ? new GZIPInputStream(raw) : raw) {
                        return parse(stream, System.currentTimeMillis());
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached only after five redirects in a row.
        throw new IOException();
    }

    /**
     * Parses an XMLTV time such as 14 digits plus an optional zone offset; a 12-digit time gets
     * seconds "00" appended and a missing zone means +0000. It returns 0 for null, a wrong length
     * or unparsable input, and 0 is later treated as invalid.
     */
    private static long timestamp(String value, SimpleDateFormat format) {
        if (value == null) return 0;
        String[] split = value.trim().split("\\s+", 2);
        String time = split[0];
        if (time.length() == 12) time += "00";
        if (time.length() != 14) return 0;
        try {
            return format.parse(time + " " + (split.length == 2 ? split[1] : "+0000"))
                    .getTime();
        } catch (ParseException ignored) {
            return 0;
        }
    }

    /**
     * Streams the XMLTV document into per-channel programme lists and display-name aliases,
     * keeping only programmes relevant around now, then sorts each list by start. Exceeding any
     * size limit aborts the whole parse with an IOException.
     */
    static Listings parse(InputStream input, long now) throws Exception {
        Listings result = new Listings();
        XmlPullParser parser = Xml.newPullParser();
        // Document type declarations are not processed, so entity definitions in the input are not
        // expanded.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new FilterInputStream(input) {
            // At most 192 MiB of (decompressed) bytes may be read before the parse fails.
            long left = 192L * 1024L * 1024L;
            @Override public int read(byte[] buffer, int offset, int length)
                    throws IOException {
                int read = super.read(buffer, offset, length);
                if (read > 0 && (left -= read) < 0) throw new IOException();
                return read;
            }
            @Override public int read() throws IOException {
                int value = super.read();
                if (value >= 0 && --left < 0) throw new IOException();
                return value;
            }
        }, null);
        SimpleDateFormat format =
                new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        String tvgId = null;
        String channelId = null;
        long start = 0;
        long stop = 0;
        String title = "";
        int programs = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // The root element must be tv; any other document is rejected.
                if (parser.getDepth() == 1 && !"tv".equals(name)) throw new IOException();
                if ("channel".equals(name)) {
                    channelId = parser.getAttributeValue(null, "id");
                } else if ("display-name".equals(name) && channelId != null) {
                    if (result.aliases.size() > 200_000) throw new IOException();
                    // Display names are lower-cased and trimmed so lookups by channel name ignore
                    // case and padding; a repeated name keeps the last channel id.
                    result.aliases.put(parser.nextText().trim()
                            .toLowerCase(Locale.ROOT), channelId);
                } else if ("programme".equals(name)) {
                    tvgId = parser.getAttributeValue(null, "channel");
                    start = timestamp(parser.getAttributeValue(null, "start"), format);
                    stop = timestamp(parser.getAttributeValue(null, "stop"), format);
                    title = "";
                } else if ("title".equals(name) && tvgId != null && title.isEmpty()) {
                    title = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("channel".equals(name)) channelId = null;
                if ("programme".equals(name)) {
                    // A programme is kept when it has a channel, a title and a valid start less
                    // than 36 hours ahead, and it either ends after now or has no stop and started
                    // under 12 hours ago.
                    if (tvgId != null && !title.isEmpty() && start > 0
                            && start < now + 36 * HOUR
                            && (stop > now || stop == 0 && start > now - 12 * HOUR)) {
                        if (++programs > 350_000) throw new IOException();
                        List<Programme> list = result.channels.get(tvgId);
                        if (list == null) {
                            list = new ArrayList<>();
                            result.channels.put(tvgId, list);
                        }
                        list.add(new Programme(start, stop, title));
                    }
                    tvgId = null;
                }
            }
        }
        for (List<Programme> list : result.channels.values())
            Collections.sort(list, (left, right) -> Long.compare(left.start, right.start));
        return result;
    }

    /**
     * Parsed or cache-loaded guide: programmes keyed by channel id, each list sorted by start, and
     * lower-cased display names mapped to channel ids.
     */
    static final class Listings {
        final Map<String, List<Programme>> channels = new HashMap<>();
        final Map<String, String> aliases = new HashMap<>();

        /**
         * Builds up to three lines: the programme airing now, then the next and the one after,
         * each as label, start time and title. Lines are joined by newlines, or the empty-guide
         * message is returned when nothing qualifies.
         */
        String lines(Context context, Channel channel, long now) {
            List<Programme> list = channels.get(channel.tvgId);
            if (list == null) list = channels.get(aliases.get(
                    channel.name.trim().toLowerCase(Locale.ROOT)));
            if (list == null) return context.getString(R.string.epg_empty);
            DateFormat clock = TvUi.clock(context);
            List<String> lines = new ArrayList<>(3);
            int later = 0;
            for (int i = 0; i < list.size(); i++) {
                Programme programme = list.get(i);
                // Skips programmes that already started and have ended by now.
                if (end(list, i) <= now && programme.start <= now) continue;
                int label;
                if (programme.start <= now) {
                    // When programmes overlap, only the first one airing now is shown.
                    if (!lines.isEmpty()) continue;
                    label = R.string.epg_now;
                } else {
                    // At most two upcoming programmes; the list is sorted, so the loop can stop
                    // here.
                    if (later >= 2) break;
                    label = later == 0 ? R.string.epg_next : R.string.epg_later;
                    later++;
                }
                lines.add(context.getString(label) + "  " + clock.format(new Date(
                        programme.start)) + "  " + programme.title);
            }
            if (lines.isEmpty()) return context.getString(R.string.epg_empty);
            return TextUtils.join("\n", lines);
        }
    }

    static final class Programme {
        final long start;
        final long stop;
        final String title;

        Programme(long start, long stop, String title) {
            this.start = start;
            this.stop = stop;
            this.title = title;
        }
    }
}
