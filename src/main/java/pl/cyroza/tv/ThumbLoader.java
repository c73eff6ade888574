/*
 * Loads remote images into ImageViews through a memory cache bounded by bitmap bytes, an optional
 * seven-day WebP disk cache and three download threads. bind records which Load each view waits
 * for, and queue shares one Load per URL through pending. Each Load downloads on a worker, then
 * posts back to the main looper, where it fills the cache and updates only the views still bound
 * to it. Failure callbacks are kept per view and posted once the outcome is known. close stops the
 * workers and drops all state, after which bind only shows placeholders.
 */
package pl.cyroza.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.cyroza.tv.core.Channel;

final class ThumbLoader {
    // Bound the in-memory working set by bitmap bytes, not entry count.
    private final LruCache<String, Bitmap> cache;
    /**
     * Three fixed threads over an unbounded queue; workers.remove in bind can take a Load out only
     * while it has not started.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A Load stays here from queueing until its result is delivered, so this size also gates
     * prefetch.
     */
    private final Map<String, Load> pending = new HashMap<>();
    private final WeakHashMap<ImageView, Load> bindings = new WeakHashMap<>();
    private final WeakHashMap<ImageView, Runnable> failures = new WeakHashMap<>();
    private final int maxSide;
    private final int byteLimit;
    // On-disk WebP copies of downloaded images; null disables the disk cache.
    private final File heroCache;

    ThumbLoader() {
        // By default the longest decoded side is reduced toward 480 px, and at most 2 MiB is
        // downloaded per image.
        this(480, 2 * 1024 * 1024);
    }

    ThumbLoader(int maxSide, int byteLimit) {
        this(maxSide, byteLimit, null);
    }

    ThumbLoader(int maxSide, int byteLimit, File heroCache) {
        // 12 MiB in total, counted by each bitmap's allocated bytes.
        cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getAllocationByteCount();
            }
        };
        this.maxSide = maxSide;
        this.byteLimit = byteLimit;
        this.heroCache = heroCache;
    }

    // Series posters only accept images that are no wider than tall.
    private static boolean portraitFits(ImageView view, Bitmap bitmap) {
        return !(view instanceof SeriesPoster) || bitmap.getWidth() <= bitmap.getHeight();
    }

    void bind(ImageView view, String url, int placeholder) {
        bind(view, url, placeholder, null);
    }

    /**
     * Re-binding the same URL only refreshes the failure callback. Switching URL detaches the view
     * from its old Load; if no view is left and that Load has not started, it is dropped from the
     * queue and from pending, so it never runs.
     */
    void bind(ImageView view, String url, int placeholder, Runnable onFail) {
        if (onFail != null) failures.put(view, onFail);
        else failures.remove(view);
        Load previous = bindings.get(view);
        if (previous != null && previous.url.equals(url)) return;
        if (previous != null) {
            bindings.remove(view);
            previous.targets.remove(view);
            if (previous.targets.isEmpty() && workers.remove(previous)) pending.remove(previous.url);
        }
        view.setTag(url);
        Bitmap loaded = url == null ? null : cache.get(url);
        if (loaded != null) {
            // A cached bitmap that is too wide for a SeriesPoster is treated as a failure: the
            // placeholder is shown and the callback posted.
            if (portraitFits(view, loaded)) view.setImageBitmap(loaded);
            else {
                view.setImageResource(placeholder);
                if (onFail != null) main.post(onFail);
            }
            failures.remove(view);
            return;
        }

        view.setImageResource(placeholder);
        // A missing URL or a closed loader fails at once, with the callback posted rather than run
        // inline.
        if (url == null || url.isEmpty() || workers.isShutdown()) {
            failures.remove(view);
            if (onFail != null) main.post(onFail);
            return;
        }
        Load assigned = queue(url);
        bindings.put(view, assigned);
        assigned.targets.put(view, true);
    }

    private Load queue(String url) {
        // One load per URL, shared by every view waiting on it.
        Load load = pending.get(url);
        if (load == null) {
            load = new Load(url);
            pending.put(url, load);
            workers.execute(load);
        }
        return load;
    }

    void prefetch(String url) {
        // Best-effort warm-up, skipped once eight loads are pending.
        if (url == null || url.isEmpty() || workers.isShutdown() || pending.size() >= 8
                || cache.get(url) != null) return;
        // Queued with no target view, so the result only lands in the memory cache.
        queue(url);
    }

    private Bitmap loadImage(String url) throws IOException {
        if (heroCache == null) return download(url);
        heroCache.mkdirs();
        // Files are named by Channel.stableId of the URL and reused for 7 days (604800000 ms) by
        // modification time; an undecodable file falls through to a fresh download.
        File stored = new File(heroCache, Channel.stableId(url) + ".webp");
        if (stored.isFile() && System.currentTimeMillis() - stored.lastModified() < 7L * 24 * 60 * 60 * 1000) {
            Bitmap saved = BitmapFactory.decodeFile(stored.getPath());
            if (saved != null) return saved;
        }
        Bitmap fetched = download(url);
        if (fetched == null) return null;
        // Write to a temporary file, then rename it into place.
        try {
            File partial = File.createTempFile("hero-", ".part", heroCache);
            boolean written;
            try {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(partial))) {
                    written = fetched.compress(Bitmap.CompressFormat.WEBP, 84, out);
                }
                if (written) partial.renameTo(stored);
            } finally {
                // After a successful rename there is nothing left to delete; otherwise this
                // removes the temporary file.
                partial.delete();
            }
            // A failed compress skips pruning but still returns the downloaded bitmap.
            if (!written) return fetched;
            // Keep only the 16 most recently written images.
            File[] entries = heroCache.listFiles((dir, name) -> name.endsWith(".webp"));
            if (entries != null && entries.length > 16) {
                // Newest first, so every entry from index 16 on is older than the sixteen that are
                // kept.
                Arrays.sort(entries, (left, right) ->
                        Long.compare(right.lastModified(), left.lastModified()));
                for (int index = 16; index < entries.length; index++) entries[index].delete();
            }
        } catch (IOException ignored) {
            // Disk cache failures still return the downloaded bitmap.
        }
        return fetched;
    }

    private Bitmap download(String url) throws IOException {
        URI current = PlaylistLoader.validUri(url);
        // Redirects are followed by hand for at most five hops. Each target is re-checked by
        // PlaylistLoader.validUri and refused if it would leave https, and running out of hops
        // returns null.
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(7000);
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) return null;
                    URI next = PlaylistLoader.validUri(current.resolve(location).toString());
                    if ("https".equalsIgnoreCase(current.getScheme())
                            && !"https".equalsIgnoreCase(next.getScheme())) return null;
                    current = next;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) return null;
                // Content-Length is -1 when unknown, so this only rejects a declared oversize
                // body; the read loop enforces the limit either way.
                if (connection.getContentLength() > byteLimit) return null;

                byte[] image;
                try (InputStream stream = connection.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        if (buffer.size() + read > byteLimit) return null;
                        buffer.write(chunk, 0, read);
                    }
                    image = buffer.toByteArray();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first pass reads dimensions only, and a non-positive size means the bytes
                // did not decode as an image.
                BitmapFactory.decodeByteArray(image, 0, image.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) return null;
                int sample = 1;
                int longest = Math.max(options.outWidth, options.outHeight);
                while (longest / sample > maxSide) sample *= 2;
                options.inSampleSize = sample;
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(image, 0, image.length, options);
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }

    void close() {
        // shutdownNow interrupts running loads, and clearing the handler drops deliveries and
        // failure callbacks already posted.
        workers.shutdownNow();
        main.removeCallbacksAndMessages(null);
        pending.clear();
        bindings.clear();
        failures.clear();
        cache.evictAll();
    }

    private final class Load implements Runnable {
        final String url;
        final WeakHashMap<ImageView, Boolean> targets = new WeakHashMap<>();

        Load(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // The memory cache may have been filled for this URL since this Load was queued.
            Bitmap image = cache.get(url);
            if (image == null) {
                try {
                    image = loadImage(url);
                } catch (Exception ignored) {
                    image = null;
                }
            }
            Bitmap loaded = image;
            main.post(() -> {
                // A Load no longer registered under its URL, for instance after close cleared
                // pending, delivers nothing.
                if (pending.get(url) != this) return;
                pending.remove(url);
                if (loaded != null) {
                    cache.put(url, loaded);
                }
                for (ImageView view : targets.keySet()) {
                    // Skips views that were garbage-collected or have since been bound to another
                    // Load.
                    if (view == null || bindings.get(view) != this) continue;
                    bindings.remove(view);
                    Runnable onFail = failures.remove(view);
                    if (loaded != null && portraitFits(view, loaded)) view.setImageBitmap(loaded);
                    // A failure, including a bitmap rejected by portraitFits, leaves the
                    // placeholder and posts that view's callback.
                    if (onFail != null && (loaded == null || !portraitFits(view, loaded)))
                        main.post(onFail);
                }
            });
        }
    }
}
