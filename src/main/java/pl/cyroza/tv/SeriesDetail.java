/*
 * Builds and shows a full-screen dialog for one series: artwork, synopsis and a grid of season
 * chips on the left, and an episode list on the right, filled in asynchronously. Season groups are
 * read from the catalog on the supplied executor. Series metadata comes from the catalog's
 * detailsCache or is loaded on a private single-thread worker. Both paths post their results back
 * to the UI thread, where the closed flag, set first by the dismiss listener, makes late results
 * do nothing. Picking a season opens a new row set for the adapter and closes the previous one,
 * and all delayed retries go through one main-thread handler that dismissal clears.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

/**
 * Owns the dialog and the resources it opens (hero image loader, metadata worker, season rows,
 * catalog handle), and releases all of them in the dismiss listener.
 */
final class SeriesDetail {
    final Dialog dialog;
    final GridLayout seasonBar;
    final ListView episodes;

    private final MainActivity ctx;
    private final SqlCatalog catalog;
    private final AppData data;
    private final ThumbLoader thumbs;
    private final int accent;
    private final PlayAction play;
    /**
     * Main-thread handler for every delayed metadata and artwork retry; dismissal removes all
     * pending callbacks from it.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private final Channel cover;
    private final String key;
    private final ImageView art;
    private final TextView meta;
    private final TextView description;
    private final TextView playButton;
    private final ScrollView summary;
    private final BusyIndicator seasonsWait;
    /**
     * Set on dismiss; UI-thread callbacks from background work and retries check it and stop,
     * because by then views and resources have been released.
     */
    private boolean closed;
    /**
     * Shared by retryPartial and the null-result path in requestDetails, so together they schedule
     * at most two retries per dialog.
     */
    private int partialRetries;
    /**
     * Exponent for the exception backoff in requestDetails; reset to zero by any successful load.
     */
    private int failures;
    /**
     * Retries pass forceRefresh as true, unlike the first request from the constructor.
     */
    private final Runnable retryDetails = () -> requestDetails(true);
    private final ThumbLoader heroImages;
    private String artUrl = "";
    /**
     * Retries made for the current artUrl; reset whenever a different URL is bound.
     */
    private int artRetries;
    private final ExecutorService metadataWorker = Executors.newSingleThreadExecutor();
    private Future<?> detailsJob;
    private SeriesMetadata details;
    /**
     * Poster used when metadata has none: the cover logo, or the first episode's logo once select
     * substitutes it.
     */
    private String fallbackArt;
    /**
     * Index 0 holds the season number (Integer.MAX_VALUE for the group labelled series_other) and
     * index 1 holds its episode count.
     */
    private List<int[]> seasons;
    /**
     * Rows of the selected season that back the adapter; closed before being replaced and on
     * dismiss.
     */
    private SqlCatalog.Rows rows;
    private Channel firstEpisode;
    /**
     * Index of the selected chip, or -1 before any season is selected; the episode list's key
     * handler ignores keys while it is -1.
     */
    private int active = -1;

    SeriesDetail(MainActivity activity, SqlCatalog catalog, AppData data, ThumbLoader thumbs, ExecutorService service, int accent, Channel cover, PlayAction play, Runnable onDismiss) {
        this.cover = cover;
        ctx = activity;
        this.catalog = catalog;
        this.data = data;
        this.thumbs = thumbs;
        this.accent = accent;
        this.play = play;
        // A separate loader with its own cache directory, closed on dismiss, while the shared
        // thumbs loader is left open.
        heroImages = new ThumbLoader(1440, 6291456, new File(ctx.getCacheDir(), "series-art"));
        // This handle is released in the dismiss listener only if acquire returned true; the
        // seasons job below takes a handle of its own.
        boolean ownsCatalog = this.catalog.acquire();
        // The lower-cased name keys both the season queries and detailsCache.
        key = cover.name.toLowerCase(Locale.ROOT);
        dialog = new Dialog(ctx, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout root = TvUi.column(ctx);
        root.setBackgroundColor(TvUi.BG);
        root.setPadding(dp(26), dp(16), dp(26), dp(14));

        FrameLayout hero = new FrameLayout(ctx);
        hero.setBackground(TvUi.bg(ctx, TvUi.PANEL, TvUi.BORDER, 14));
        hero.setClipToOutline(true);
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        art = new SeriesArt(ctx);
        // 43% of screen height capped at 252dp; on a 1080-pixel-tall screen at density 2 this is
        // min(504, 464) = 464 pixels, and the right column's top padding reuses it.
        int narrowHeroHeight = Math.min(dp(252), ctx.getResources().getDisplayMetrics().heightPixels * 43 / 100);
        // Art takes half the screen width, pinned right, beneath the text columns added after it.
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(ctx.getResources().getDisplayMetrics().widthPixels / 2, narrowHeroHeight, Gravity.RIGHT);
        hero.addView(art, artParams);
        fallbackArt = cover.logoUrl;
        // Starts from the cover's own backdrop or logo; applyDetails may rebind with artwork from
        // metadata later.
        bindArt(cover.backdrop, cover.logoUrl);

        LinearLayout split = TvUi.row(ctx);
        hero.addView(split, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        summary = new ScrollView(ctx);
        summary.setFillViewport(false);
        summary.setFocusable(true);
        // Lets the scroll view take focus before its children, so the D-pad can scroll a long
        // description through the key handler installed in showSeasons.
        summary.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        summary.setScrollbarFadingEnabled(false);
        // This 0.53 weight is also the factor used in the season grid's column count below.
        split.addView(summary, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.53f));
        LinearLayout left = TvUi.column(ctx);
        left.setPadding(dp(20), dp(24), dp(16), dp(20));
        summary.addView(left);

        // Episode list starts below the artwork in the top-right corner
        LinearLayout right = TvUi.column(ctx);
        right.setPadding(dp(8), narrowHeroHeight + dp(5), dp(12), dp(8));
        split.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.47f));

        TextView label = TvUi.bold(ctx, ctx.getString(R.string.series).toUpperCase(Locale.getDefault()), 11, accent);
        label.setLetterSpacing(0.14f);
        left.addView(label);
        left.addView(TvUi.bold(ctx, cover.name, 27, TvUi.TEXT));
        meta = TvUi.text(ctx, "", 13, TvUi.MUTED);
        left.addView(meta);
        TvUi.gap(left, 4);
        description = TvUi.text(ctx, cover.synopsis, 13, TvUi.MUTED);
        description.setLineSpacing(dp(4), 1f);
        // Hidden when the cover has no synopsis; applyDetails shows it again if metadata brings a
        // plot.
        description.setVisibility(cover.synopsis.isEmpty() ? View.GONE : View.VISIBLE);
        left.addView(description);
        TvUi.gap(left, 8);
        LinearLayout actions = TvUi.row(ctx);
        actions.setBaselineAligned(false);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(2), 0, dp(2));
        left.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Plays the first episode of the first season; the button stays disabled until select
        // finds one.
        playButton = button("▶  PLAY", () -> { if (firstEpisode != null) play.play(firstEpisode); });
        playButton.setContentDescription(ctx.getString(R.string.series_play));
        playButton.setTextColor(TvUi.BG);
        playButton.setSingleLine(true);
        playButton.setIncludeFontPadding(true);
        playButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        playButton.setMinHeight(dp(43));
        playButton.setMinWidth(dp(96));
        // Focused state gets a light fill with a white stroke, any other state the blue fill.
        StateListDrawable playBackground = new StateListDrawable();
        GradientDrawable playFocused = TvUi.bg(ctx, 0xFFA5F6FF, 0, 9);
        playFocused.setStroke(dp(2), 0xFFFFFFFF);
        playBackground.addState(new int[]{android.R.attr.state_focused}, playFocused);
        playBackground.addState(new int[]{}, TvUi.bg(ctx, TvUi.BLUE, 0, 9));
        playButton.setBackground(playBackground);
        playButton.setEnabled(false);
        actions.addView(playButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TvUi.gap(actions, 8);
        // The empty action is superseded: setOnClickListener below installs the real handler,
        // since a View holds a single click listener.
        TextView favorite = button("", () -> {
        });
        favorite.setPadding(dp(5), dp(3), dp(5), dp(3));
        favorite.setTextSize(22);
        favorite.setSingleLine(true);
        favorite.setIncludeFontPadding(true);
        favorite.setMinHeight(dp(43));
        // Redraws the star, its colour and its spoken label from the current favorites set; run
        // once now and again after each toggle.
        Runnable bindFavorite = () -> {
            boolean saved = data.favorites().contains(cover.id);
            favorite.setText(saved ? "★" : "☆");
            favorite.setTextColor(saved ? TvUi.BLUE : TvUi.TEXT);
            favorite.setContentDescription(ctx.getString(saved ? R.string.series_saved : R.string.series_save));
        };
        bindFavorite.run();
        favorite.setOnClickListener(view -> {
            data.toggleFavorite(cover.id);
            bindFavorite.run();
        });
        actions.addView(favorite, new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT));
        TvUi.gap(left, 12);
        seasonBar = new GridLayout(ctx);
        // Usable width of the left column divided by one chip plus its margin (88 + 6 dp). At 1920
        // pixels and density 2: (1920 - 104) * 0.53 = 962, minus 72 is 890, and 890 / 188 gives 4
        // columns; never fewer than 1.
        seasonBar.setColumnCount(Math.max(1, ((int) ((ctx.getResources().getDisplayMetrics().widthPixels - dp(52)) * 0.53f) - dp(36)) / dp(94)));
        seasonsWait = new BusyIndicator(ctx);
        // Spinner placeholder, removed once seasons arrive or their query fails.
        seasonBar.addView(seasonsWait, dp(30), dp(30));
        left.addView(seasonBar);
        TvUi.gap(right, 6);
        episodes = new ListView(ctx);
        episodes.setDividerHeight(dp(3));
        episodes.setScrollbarFadingEnabled(false);
        FocusHalo.install(episodes, accent);
        episodes.setSelector(TvUi.bg(ctx, 0x3300AFFF, accent, 6));
        episodes.setDrawSelectorOnTop(true);
        // Marks only the selected visible row's title as selected, which drives its marquee; child
        // 2 is the title built in getView, and child indexes are offset by the first visible
        // position.
        episodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (int index = 0; index < parent.getChildCount(); index++)
                    ((LinearLayout) parent.getChildAt(index)).getChildAt(2).setSelected(parent.getFirstVisiblePosition() + index == position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Plays the clicked episode straight from the current season's rows.
        episodes.setOnItemClickListener((parent, view, position, id) -> play.play(rows.get(position)));
        episodes.setOnKeyListener((view, keyCode, event) -> {
            // With a season selected, LEFT from any row or UP from the first row returns focus to
            // the active chip; both key-down and key-up are consumed so the list does not move as
            // well.
            if (active < 0 || (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && (keyCode != KeyEvent.KEYCODE_DPAD_UP || episodes.getSelectedItemPosition() != 0))) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) seasonBar.getChildAt(active).requestFocus();
            return true;
        });
        right.addView(episodes, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        // The closed flag is set first so UI callbacks still queued bail out; then pending retries
        // are dropped, running work is cancelled and every owned resource is released before the
        // caller is told.
        dialog.setOnDismissListener(unused -> {
            closed = true;
            retryHandler.removeCallbacksAndMessages(null);
            heroImages.close();
            if (detailsJob != null) detailsJob.cancel(true);
            if (rows != null) rows.close();
            metadataWorker.shutdownNow();
            if (ownsCatalog) this.catalog.close();
            onDismiss.run();
        });
        dialog.show();

        // A second handle for the background job, released in finally whether or not the query
        // succeeds; if acquire returns false no job runs and the spinner stays.
        if (this.catalog.acquire()) service.execute(() -> {
            try {
                List<int[]> seasonList = this.catalog.seasons(key);
                ctx.runOnUiThread(() -> {
                    if (!closed) showSeasons(seasonList);
                });
            } catch (RuntimeException ignored) {
                ctx.runOnUiThread(() -> {
                    if (!closed) {
                        seasonBar.removeView(seasonsWait);
                        meta.setText(R.string.search_problem);
                    }
                });
            } finally {
                this.catalog.close();
            }
        });
        // A cache hit is shown at once and may still be topped up by retryPartial.
        details = this.catalog.detailsCache.get(key);
        if (details != null) {
            applyDetails(cover, details);
            retryPartial(details);
        } else requestDetails(false);
    }

    private void retryPartial(SeriesMetadata partial) {
        // Retries only while the two-retry budget lasts and either the plot is missing from both
        // metadata and cover, or the backdrop is missing from both; a partial result with a plot
        // and a backdrop stops here.
        if (partialRetries >= 2 || !(partial.plot.isEmpty() && cover.synopsis.isEmpty() || partial.backdrop.isEmpty() && cover.backdrop.isEmpty())) return;
        // The first retry waits 12 seconds, the second 60.
        retryHandler.postDelayed(retryDetails, partialRetries++ == 0 ? 12_000L : 60_000L);
    }

    private void requestDetails(boolean forceRefresh) {
        if (closed) return;
        detailsJob = metadataWorker.submit(() -> {
            try {
                // Runs on the metadata worker and may block.
                SeriesMetadata loaded = SeriesMetadata.cached(data, catalog.source, cover, forceRefresh);
                ctx.runOnUiThread(() -> {
                    if (closed) return;
                    if (loaded != null) {
                        failures = 0;
                        catalog.detailsCache.put(key, loaded);
                        applyDetails(cover, loaded);
                        retryPartial(loaded);
                        return;
                    }
                    // A null result uses the same two-retry budget and delays as retryPartial.
                    if (partialRetries < 2) {
                        retryHandler.postDelayed(retryDetails, partialRetries++ == 0 ? 12_000L : 60_000L);
                    }
                });
            } catch (InterruptedException interrupted) {
                // Cancelling the job or shutting the worker down on dismiss lands here; the
                // interrupt flag is restored and no retry is scheduled.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Exponential backoff, capped at one minute
                ctx.runOnUiThread(() -> {
                    // Waits 2, 4, 8, 16 and 32 seconds for failures 0 to 4, and from the sixth
                    // failure on the cap of 60 seconds applies; this continues until a load
                    // succeeds or the dialog closes.
                    if (!closed) retryHandler.postDelayed(retryDetails, Math.min(60_000L, 2_000L << Math.min(failures++, 5)));
                });
            }
        });
    }

    private void bindArt(String backdrop, String poster) {
        // A non-empty backdrop is cropped to fill the frame; otherwise the poster is fitted
        // against the right and bottom edges.
        boolean wide = backdrop != null && !backdrop.isEmpty();
        art.setScaleType(wide ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_END);
        String url = wide ? backdrop : poster;
        // The retry count resets only on a new URL, so rebinding the same URL from a retry keeps
        // counting.
        if (!Objects.equals(artUrl, url)) {
            artUrl = url;
            artRetries = 0;
        }
        if (url == null || url.isEmpty()) {
            // No URL: the image is bound with an empty URL and no placeholder, and no retry is
            // armed.
            heroImages.bind(art, "", 0);
            return;
        }
        // Captured so a callback for an older URL is ignored once artUrl has moved on.
        String request = url;
        heroImages.bind(art, url, 0, () -> {
            if (closed || !request.equals(artUrl) || artRetries >= 4) return;
            // Delays of 2, 4, 8 and 16 seconds for artRetries 0 to 3; after four retries callbacks
            // stop scheduling.
            retryHandler.postDelayed(() -> {
                if (!closed && request.equals(artUrl)) bindArt(backdrop, poster);
            }, 2_000L << artRetries++);
        });
    }

    private void applyDetails(Channel channel, SeriesMetadata match) {
        details = match;
        // Only a non-empty plot replaces the cover synopsis.
        if (!match.plot.isEmpty()) {
            description.setText(match.plot);
            description.setVisibility(View.VISIBLE);
        }
        // Empty metadata fields fall back to the channel's backdrop and to fallbackArt for the
        // poster.
        bindArt(match.backdrop.isEmpty() ? channel.backdrop : match.backdrop, match.poster.isEmpty() ? fallbackArt : match.poster);
        // Redraws rows so episode titles and durations from the new metadata appear.
        if (episodes.getAdapter() != null) ((BaseAdapter) episodes.getAdapter()).notifyDataSetChanged();
    }

    private int dp(int value) { return TvUi.dp(ctx, value); }
    private TextView button(String text, Runnable action) {
        TextView view = TvUi.button(ctx, text, accent, action);
        view.setMinHeight(dp(33));
        view.setTextSize(13);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(5), dp(14), dp(5));
        return view;
    }

    private void showSeasons(List<int[]> list) {
        seasonBar.removeView(seasonsWait);
        seasons = list;
        int episodeCount = 0;
        int seasonCount = 0;
        for (int index = 0; index < list.size(); index++) {
            int[] season = list.get(index);
            episodeCount += season[1];
            // The MAX_VALUE group is not counted as a season, but its episodes are included in
            // episodeCount.
            if (season[0] != Integer.MAX_VALUE) seasonCount++;
            int number = season[0];
            String label = number == Integer.MAX_VALUE ? ctx.getString(R.string.series_other) : ctx.getString(R.string.season) + season[0];
            int seasonIndex = index;
            TextView chip = button(label, () -> select(seasonIndex, true));
            // Down from the last row of chips jumps into the episode list
            chip.setOnKeyListener((view, keyCode, event) -> {
                // Consumes DOWN only where no chip lies below: with 4 columns and 6 chips, index 2
                // gives 2 + 4 = 6, which is not below 6, so it jumps, while index 1 gives 5 and
                // moves down normally.
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || seasonIndex + seasonBar.getColumnCount() < seasons.size()) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) select(seasonIndex, true);
                return true;
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(88);
            params.height = dp(36);
            params.setMargins(0, 0, dp(6), dp(5));
            chip.setPadding(dp(2), 0, dp(2), 0);
            seasonBar.addView(chip, params);
        }
        meta.setText(ctx.getString(R.string.series_counts, seasonCount, episodeCount));
        // With no seasons the meta line shows zero counts, nothing is selected and the play button
        // stays disabled.
        if (!list.isEmpty()) {
            select(0, false);
            playButton.requestFocus();
            // While the scroll view itself has focus, DOWN scrolls a third of its height, and at
            // the bottom it hands focus to the play button.
            summary.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || !summary.hasFocus() || !summary.isFocused()) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (summary.canScrollVertically(1)) summary.scrollBy(0, summary.getHeight() / 3);
                    else playButton.requestFocus();
                }
                return true;
            });
            // Posted so it runs after layout: when the description overflows, focus moves to the
            // scroll view at its top instead of the play button.
            summary.post(() -> {
                if (summary.canScrollVertically(-1) || summary.canScrollVertically(1)) {
                    summary.requestFocus();
                    summary.scrollTo(0, 0);
                }
            });
        }
    }

    private void select(int index, boolean focusEpisodes) {
        // Choosing the already active season skips reloading and may only move focus.
        if (index != active) {
            if (active >= 0) seasonBar.getChildAt(active).setSelected(false);
            // Closes the previous rows before opening the next season so only one row set is open
            // at a time.
            if (rows != null) rows.close();
            rows = catalog.season(key, seasons.get(index));
            active = index;
            seasonBar.getChildAt(index).setSelected(true);
            episodes.setAdapter(new EpisodeAdapter());
            episodes.setSelection(0);
            // firstEpisode is only ever taken from the first season.
            if (index == 0 && !rows.isEmpty()) {
                firstEpisode = rows.get(0);
                // With no cover logo, no episode backdrop and no metadata yet, the first episode's
                // logo becomes both the art and fallbackArt, which applyDetails then uses as its
                // poster fallback.
                if (fallbackArt.isEmpty() && firstEpisode.backdrop.isEmpty() && details == null) bindArt("", fallbackArt = firstEpisode.logoUrl);
            }
            playButton.setEnabled(firstEpisode != null);
        }
        if (focusEpisodes) {
            episodes.requestFocus();
            episodes.setSelection(0);
        }
    }

    /**
     * Reads rows directly, so it is only installed by select after rows has been assigned.
     */
    private final class EpisodeAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Channel getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as is; children are image 0, gap 1, title 2 and duration 3,
            // the indexes the selection listener relies on.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = TvUi.row(ctx);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(4), dp(10), dp(4));
                row.setBackground(TvUi.bg(ctx, TvUi.PANEL, 0, 6));
                ImageView image = new ImageView(ctx);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(image, new LinearLayout.LayoutParams(dp(69), dp(40)));
                TvUi.gap(row, 12);
                TextView title = TvUi.bold(ctx, "", 15, TvUi.TEXT);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                title.setMarqueeRepeatLimit(-1);
                // The title mirrors the row's pressed and selected state.
                title.setDuplicateParentStateEnabled(true);
                row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                row.addView(TvUi.text(ctx, "", 13, TvUi.SOFT));
            }
            Channel channel = getItem(position);
            thumbs.bind((ImageView) row.getChildAt(0), channel.logoUrl, R.drawable.nav_series);
            String title = channel.name;
            // A subtitle from metadata is appended only when the channel name lacks one; if the
            // metadata title parses as episode info, only its subtitle part is used, and it is
            // skipped when the name already contains it, so "X" with "Pilot" gives "X - Pilot".
            if (details != null && Catalog.episodeSubtitle(title).isEmpty()) {
                String name = details.titles.get(SeriesMetadata.episodeId(channel.url));
                if (name != null && Catalog.episodeInfo(name) != null) name = Catalog.episodeSubtitle(name);
                if (name != null && !name.isEmpty() && !title.contains(name)) title += " - " + name;
            }
            ((TextView) row.getChildAt(2)).setText(title);
            // Reapplies the marquee selection on recycled rows, which may previously have belonged
            // to the selected position.
            row.getChildAt(2).setSelected(episodes.getSelectedItemPosition() == position);
            int seconds = channel.durationSeconds;
            // Duration comes from the channel first, then from metadata keyed by episode id.
            if (seconds <= 0 && details != null) {
                Integer value = details.durations.get(SeriesMetadata.episodeId(channel.url));
                if (value != null) seconds = value;
            }
            // Last fallback is a stored duration in milliseconds; minutes are rounded with a floor
            // of one, so 2700 seconds shows 45 and 20 seconds shows 1, while zero shows nothing.
            if (seconds <= 0) seconds = (int) (data.prefs.getLong("duration_" + channel.id, 0) / 1_000L);
            ((TextView) row.getChildAt(3)).setText(seconds > 0 ? ctx.getString(R.string.episode_minutes, Math.max(1, Math.round(seconds / 60f))) : "");
            return row;
        }
    }
}
