/*
 * Shows series cards on the home screen. Each card first gets the item's logo through ThumbLoader,
 * and when that image fails a Binding fetches series metadata and a fresh catalog logo on a single
 * worker thread, then binds the best image on the main looper. Each card owns one Binding in an
 * identity map. A Binding's generation counter and its map entry let it drop results once the card
 * is rebound, paused or closed. Failed attempts are retried twice after 15 seconds, and items with
 * no image at all are skipped for a minute.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.cyroza.tv.core.Channel;

final class HomeSeriesArt {
    private final SqlCatalog catalog;
    private final AppData data;
    private final ThumbLoader images;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so metadata lookups run one after another; the unbounded queue holds the
     * rest.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 20,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keyed by identity, so each poster view maps to exactly its current binding.
     */
    private final Map<SeriesPoster, Binding> cards = new IdentityHashMap<>();
    /**
     * Series id mapped to an elapsedRealtime deadline before which no new lookup is started; it
     * holds at most 128 entries.
     */
    private final LruCache<String, Long> misses = new LruCache<>(128);
    private boolean paused;
    private boolean closed;

    HomeSeriesArt(Context context, SqlCatalog catalog) {
        this.catalog = catalog;
        data = AppData.get(context);
        images = new ThumbLoader(480, 4 << 20,
                new File(context.getCacheDir(), "home-series-art"));
    }

    /**
     * Replaces any previous binding of the card; fallback runs if the logo cannot be shown.
     */
    void bind(SeriesPoster card, Channel item) {
        unbind(card);
        if (closed) return;
        Binding binding = new Binding(card, item);
        cards.put(card, binding);
        card.title(item.name);
        images.bind(card, item.logoUrl, 0, binding::fallback);
    }

    void unbind(SeriesPoster card) {
        Binding binding = cards.remove(card);
        if (binding != null) {
            binding.cancel();
            // Binding an empty URL clears the card's image for reuse.
            images.bind(card, "", 0);
        }
    }

    void pause() {
        paused = true;
        for (Binding binding : cards.values()) binding.cancel();
        // Removes cancelled tasks from the worker queue.
        worker.purge();
    }

    void resume() {
        if (closed || !paused) return;
        paused = false;
        // Restarts lookups that pause() cancelled before the card got an image.
        for (Binding binding : cards.values()) if (binding.needsPoster) binding.fallback();
    }

    void close() {
        closed = true;
        pause();
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        images.close();
        cards.clear();
    }

    private final class Binding {
        final SeriesPoster view;
        final Channel show;
        Future<?> job;
        int generation, attempts;
        boolean needsPoster;

        Binding(SeriesPoster view, Channel show) {
            this.view = view;
            this.show = show;
        }

        /**
         * A binding is stale once the card is rebound, unbound or the whole object is closed.
         */
        boolean valid() {
            return !closed && cards.get(view) == this;
        }

        void fallback() {
            if (!valid()) return;
            needsPoster = true;
            // Only one lookup per binding runs at a time; while paused it is only marked as
            // needing a poster.
            if (paused || job != null) return;
            Long remembered = misses.get(show.id);
            if (remembered != null && SystemClock.elapsedRealtime() < remembered) return;
            // Results posted back are applied only if no cancel() or newer lookup has bumped this
            // since.
            int expected = ++generation;
            job = worker.submit(() -> {
                SeriesMetadata metadata = null;
                boolean failed = true;
                try {
                    metadata = SeriesMetadata.cached(data, catalog.source, show);
                    // When cached metadata lacks a poster and directory art was never checked, it
                    // is fetched again with that check enabled.
                    if (metadata != null && metadata.poster.isEmpty()
                            && !metadata.checkedDirectoryArt) {
                        metadata = SeriesMetadata.cached(data, catalog.source, show, true);
                    }
                    failed = false;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ignored) {
                }
                // Only a thrown exception counts as a miss worth retrying; an empty result does
                // not.
                boolean missed = failed;
                String metadataPoster = metadata == null ? "" : metadata.poster;
                String logo = "";
                if (catalog.acquire()) {
                    try {
                        Channel current = catalog.byId(show.id);
                        if (current != null) logo = current.logoUrl;
                    } finally {
                        catalog.close();
                    }
                }
                // The same logo the card already tried is not retried.
                if (logo.equals(show.logoUrl)) logo = "";
                String finalLogo = logo;
                ui.post(() -> {
                    if (!valid() || paused || generation != expected) return;
                    job = null;
                    needsPoster = false;
                    Runnable later = () -> {
                        if (!valid()) return;
                        // Prefers a changed catalog logo, then schedules a retry; with nothing
                        // left to try and nothing ever found, the series is skipped for 60
                        // seconds.
                        if (!finalLogo.isEmpty() && !finalLogo.equals(metadataPoster)) {
                            images.bind(view, finalLogo, 0, this::later);
                        } else if (missed || !metadataPoster.isEmpty() || !show.logoUrl.isEmpty()) {
                            later();
                        } else {
                            misses.put(show.id, SystemClock.elapsedRealtime() + 60000);
                        }
                    };
                    if (!metadataPoster.isEmpty()) images.bind(view, metadataPoster, 0, later);
                    else if (!show.logoUrl.isEmpty() && attempts > 0) {
                        images.bind(view, show.logoUrl, 0, later);
                    } else later.run();
                });
            });
        }

        /**
         * Schedules at most two further lookups, each 15 seconds later, and only if the card still
         * needs a poster.
         */
        void later() {
            if (!valid() || ++attempts > 2) return;
            needsPoster = true;
            ui.postDelayed(() -> {
                if (valid() && needsPoster) fallback();
            }, 15000);
        }

        /**
         * Bumping the generation makes already-posted results ignored even if the task finished
         * before cancellation.
         */
        void cancel() {
            ++generation;
            if (job != null) {
                job.cancel(true);
                job = null;
            }
        }
    }
}
