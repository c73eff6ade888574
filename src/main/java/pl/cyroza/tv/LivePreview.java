/*
 * Plays one channel at a time in a video layer that sits in the dock as a preview or is moved into
 * the overlay for full screen. select resolves the stream address asynchronously through
 * ProviderAccess and then loads it into a single lazily built ExoPlayer, whose listeners drive the
 * status text, the busy indicator and the quality badge. In full screen a timed info bar shows
 * channel, group, quality and guide data, and the channel is written to history once playback is
 * running. pause releases the player, and the next select builds a new one.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.List;
import java.util.Locale;

import pl.cyroza.tv.core.Channel;

/** Embedded live preview plus a compact full-screen surface. */
final class LivePreview {
    private final Context context; private final FrameLayout dock, overlay, videoLayer;
    private final PlayerView view;
    private ExoPlayer player;
    private Channel current;
    /**
     * Id already written to history in this full-screen session, so each channel is remembered
     * once.
     */
    private String recorded;
    /**
     * Last text from VideoQuality.describe, empty when there is none; it drives the dock badge and
     * is part of the full-screen info text.
     */
    private String quality = "";
    private boolean full;
    private final AppData history;
    private final TextView status, info, qualityBadge; private final BusyIndicator wait; private final ProgressBar programLine;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending hide.
     */
    private final Runnable hideInfo = this::infoGone;

    /**
     * Children are stacked in add order: video, centred status and spinner, then the info bar and
     * the progress line at the bottom, with the line drawn over the bar, and the badge at top end.
     */
    LivePreview(Context context, FrameLayout dock, FrameLayout overlay, AppData history) {
        this.history = history;
        this.context = context; this.dock = dock; this.overlay = overlay;
        videoLayer = new FrameLayout(context); videoLayer.setBackgroundColor(0xFF000000);
        view = new PlayerView(context); view.setUseController(false); view.setKeepScreenOn(true); view.setFocusable(false); view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        videoLayer.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        status = TvUi.bold(context, context.getString(R.string.choose_channel), 13, TvUi.TEXT); status.setGravity(Gravity.CENTER); status.setPadding(12, 12, 12, 12); status.setBackgroundColor(0xAA07101C);
        videoLayer.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        wait = new BusyIndicator(context); wait.setVisibility(View.GONE);
        videoLayer.addView(wait, new FrameLayout.LayoutParams(TvUi.dp(context, 20), TvUi.dp(context, 20), Gravity.CENTER));
        info = TvUi.bold(context, "", 18, TvUi.TEXT); info.setPadding(TvUi.dp(context, 20), TvUi.dp(context, 12), TvUi.dp(context, 20), TvUi.dp(context, 12)); info.setBackgroundColor(0xDD07101C); info.setVisibility(View.GONE);
        videoLayer.addView(info, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // The progress value from schedules.progress is drawn against a maximum of 1000.
        programLine = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); programLine.setMax(1000); programLine.setProgressTintList(ColorStateList.valueOf(TvUi.BLUE)); programLine.setVisibility(View.GONE);
        videoLayer.addView(programLine, new FrameLayout.LayoutParams(MATCH_PARENT, TvUi.dp(context, 5), Gravity.BOTTOM));
        qualityBadge = TvUi.bold(context, "", 11, TvUi.TEXT); qualityBadge.setPadding(TvUi.dp(context, 6), TvUi.dp(context, 3), TvUi.dp(context, 6), TvUi.dp(context, 3)); qualityBadge.setBackground(TvUi.bg(context, 0xBB07101C, 0, 4)); qualityBadge.setVisibility(View.GONE);
        videoLayer.addView(qualityBadge, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dock.addView(videoLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void createPlayer() {
        // Returns early, so repeated selects reuse one player until pause releases it.
        if (player != null) return;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("MonsterPlayer/0.3.8-alpha AndroidTV").setConnectTimeoutMs(12000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(false);
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(context, http);
        // Buffers between 5 s and 20 s, starting playback after 1.2 s and resuming after 2.5 s
        // following a rebuffer, with time thresholds taking priority over size.
        DefaultLoadControl load = new DefaultLoadControl.Builder().setBufferDurationsMs(5000, 20000, 1200, 2500).setPrioritizeTimeOverSizeThresholds(true).build();
        player = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).setLoadControl(load).build();
        // The true flag lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        view.setPlayer(player);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation reuse) {
                refreshQuality(format);
            }
        });
        player.addListener(new Player.Listener() {
            // Passes no format, leaving VideoQuality.describe to work from the player.
            @Override public void onVideoSizeChanged(VideoSize videoSize) { refreshQuality(null); }
            @Override public void onPlaybackStateChanged(int state) {
                // The loading string makes showStatus show the spinner instead of text; READY
                // hides both.
                if (state == Player.STATE_BUFFERING) showStatus(context.getString(R.string.loading_channel));
                else if (state == Player.STATE_READY) { status.setVisibility(View.GONE); wait.setVisibility(View.GONE); }
            }
            // History is written only when playback actually starts, not when a channel is merely
            // selected.
            @Override public void onIsPlayingChanged(boolean playing) { if (playing) recordIfWatching(); }
            @Override public void onRenderedFirstFrame() { wait.setVisibility(View.GONE); status.setVisibility(View.GONE); }
            @Override public void onPlayerError(PlaybackException error) { showStatus(context.getString(R.string.channel_error)); }
        });
    }

    private void refreshQuality(Format format) {
        quality = VideoQuality.describe(context, player, format);
        // The badge shows only in the dock; in full screen the quality moves into the info bar,
        // which is refreshed if visible.
        qualityBadge.setText(quality); qualityBadge.setVisibility(full || quality.isEmpty() ? View.GONE : View.VISIBLE);
        if (full && current != null && info.getVisibility() == View.VISIBLE) info.setText(infoText());
    }

    /**
     * Outside full screen, or when the context is not MainActivity, only the name, group and
     * quality line is returned. In full screen it also changes the visibility of programLine as a
     * side effect.
     */
    private String infoText() {
        String text = current.name + "    •    " + current.group + (quality.isEmpty() ? "" : "    •    " + quality);
        if (!(context instanceof MainActivity) || !full) return text;
        MainActivity activity = (MainActivity) context; activity.guideText(current);
        long now = System.currentTimeMillis(); List<GuideService.Programme> plan = activity.schedules.programs(current);
        // Walks the plan until an item starts in the future and appends the first started item
        // whose end, per GuideService.end, is still ahead. Example: at 10:30 with items at 9:00,
        // 10:00 and 11:00, the 10:00 item is shown when its end is after 10:30.
        for (int i = 0; i < plan.size(); i++) { GuideService.Programme item = plan.get(i);
            if (item.start > now) break;
            if (GuideService.end(plan, i) > now) { text += "\n" + item.title; break; }
        }
        int value = activity.schedules.progress(current, now); programLine.setVisibility(value >= 0 ? View.VISIBLE : View.GONE); if (value >= 0) programLine.setProgress(value);
        return text;
    }

    private void clearQuality() { quality = ""; qualityBadge.setVisibility(View.GONE); }
    private void showStatus(String value) {
        // The loading string acts as a marker: the status text is hidden and the spinner shown;
        // any other text hides the spinner.
        boolean loading = value.equals(context.getString(R.string.loading_channel)); status.setText(loading ? "" : value);
        status.setVisibility(loading ? View.GONE : View.VISIBLE); wait.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    void select(final Channel channel) {
        if (channel == null) return;
        boolean same = current != null && current.id.equals(channel.id); createPlayer();
        // Reselecting the playing channel only resumes it; an idle player resolves the stream
        // again.
        if (same && player.getPlaybackState() != Player.STATE_IDLE) { player.play(); return; }
        current = channel; clearQuality(); recorded = null; showStatus(context.getString(R.string.loading_channel));
        ExoPlayer prepared = player;
        ProviderAccess.resolve((Activity) context, channel, url -> {
            // Drops a late result when another channel was selected meanwhile or the player was
            // released or rebuilt.
            if (current != channel || player != prepared) return;
            if (url == null) { showStatus(context.getString(R.string.channel_error)); return; }
            Uri uri = Uri.parse(url);
            MediaItem.Builder item = new MediaItem.Builder().setUri(uri).setMediaMetadata(new MediaMetadata.Builder().setTitle(channel.name).build());
            // The channel's own MIME type applies first, and the URL can override it: a path
            // ending in .m3u8 or output=m3u8 in the query selects HLS, and a path ending in .mpd
            // selects DASH.
            if (!channel.mimeType.isEmpty()) item.setMimeType(channel.mimeType);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            if (path.endsWith(".m3u8") || "m3u8".equalsIgnoreCase(uri.getQueryParameter("output"))) item.setMimeType(MimeTypes.APPLICATION_M3U8);
            else if (path.endsWith(".mpd")) item.setMimeType(MimeTypes.APPLICATION_MPD);
            player.setMediaItem(item.build());
            player.prepare();
            player.play();
            // Refreshes the info bar so it names the newly tuned channel.
            if (full) showInfo();
        });
    }

    private void recordIfWatching() {
        // Called from both enterFull and onIsPlayingChanged, because either can happen first.
        if (full && current != null && player != null && player.isPlaying() && !current.id.equals(recorded)) {
            recorded = current.id; history.remember(recorded);
        }
    }

    void enterFull(Channel channel) {
        // select runs first so entering full screen can switch channels; already being full stops
        // here.
        select(channel); if (full) return;
        // A view can have only one parent, so the layer must leave the dock before it is added to
        // the overlay.
        full = true; qualityBadge.setVisibility(View.GONE); recordIfWatching(); dock.removeView(videoLayer); overlay.addView(videoLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay.setVisibility(View.VISIBLE); overlay.setFocusableInTouchMode(true); overlay.requestFocus(); showInfo();
    }

    void showInfo() {
        // Cancelling the earlier callback restarts the 3 s hide timer, so an older timer cannot
        // hide the fresh info early.
        if (!full || current == null) return; refreshQuality(null); info.setText(infoText()); info.setVisibility(View.VISIBLE); info.removeCallbacks(hideInfo); info.postDelayed(hideInfo, 3000);
    }
    private void infoGone() { info.setVisibility(View.GONE); programLine.setVisibility(View.GONE); }
    boolean isFull() { return full; }
    boolean exitFull() {
        // full is cleared before refreshQuality so the badge can reappear in the dock, and
        // recorded is reset so the next full-screen session records again.
        if (!full) return false; full = false; refreshQuality(null); recorded = null; info.removeCallbacks(hideInfo); infoGone();
        // Index 0 puts the video beneath the dock's other children.
        overlay.removeView(videoLayer); overlay.setVisibility(View.GONE); dock.addView(videoLayer, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); return true;
    }
    boolean isPreviewing(Channel channel) { return channel != null && current != null && current.id.equals(channel.id) && player != null && player.getPlaybackState() != Player.STATE_IDLE; }
    /**
     * Stops playback but keeps the player for the next select.
     */
    void resetSelection() { if (current == null) return; if (player != null) { player.stop(); player.clearMediaItems(); } current = null; clearQuality(); recorded = null; showStatus(context.getString(R.string.select_item)); }
    /**
     * After release a late ProviderAccess result is dropped, because player no longer matches the
     * prepared one.
     */
    void pause() { if (player != null) { view.setPlayer(null); player.release(); player = null; } current = null; clearQuality(); showStatus(context.getString(R.string.choose_channel)); }
    /**
     * Leaving full screen first returns the layer to the dock before the player is released.
     */
    void close() { exitFull(); info.removeCallbacks(hideInfo); pause(); }
}
