/*
 * Fullscreen TV player that takes its stream details from the launching intent, or from saved
 * state when recreated, and builds its whole screen in code: a Media3 PlayerView, a busy
 * indicator, a seek overlay, a heading with CC and PiP buttons, and an error box. An ExoPlayer is
 * built in onStart once FamilyLock.enter runs its callback, and it is released in onStop after VOD
 * progress is saved, so each start gets a fresh player. dispatchKeyEvent routes remote keys in a
 * fixed order: captions, cancelling a seek, its own D-pad and media-key scrubbing, info, back, and
 * then the PlayerView. When a series episode ends, advance looks up the next episode off the UI
 * thread and swaps the source on the same player. The fields url, name, mime, position and
 * playWhenReady are the shared state that prepareMedia reads and that reloadCaptions,
 * onSaveInstanceState and onStop refresh.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.Locale;

import pl.cyroza.tv.core.Channel;

public final class PlayerActivity extends Activity {
    private PlayerView video;
    private ExoPlayer player;
    private BusyIndicator wait;
    private TextView pipButton;
    private TextView captionButton;
    /**
     * A null url means nothing can play: onCreate finishes, and the onStart callback skips player
     * creation.
     */
    private String url;
    private String channelId;
    private String name;
    private String mime;
    private String seriesFile;
    private AppData data;
    /**
     * Makes data.remember run at most once per media item; advance resets it for the next episode.
     */
    private boolean recorded;
    private boolean vod;
    private boolean demo;
    /**
     * Set when a series episode reaches its end; onStop then saves position 0, and a recreated
     * Activity goes straight to advance.
     */
    private boolean completed;
    /**
     * Blocks overlapping advance calls while the next-episode lookup is running; cleared on the UI
     * thread or in onStop.
     */
    private boolean advancing;
    private boolean initialModeHandled;
    /**
     * True once the user presses up, down, center or info, which means they are moving through the
     * controller's buttons; seekKey then leaves left and right to those buttons. Hiding the
     * controller clears it.
     */
    private boolean transportNavigation;
    /**
     * Playback position in milliseconds; prepareMedia seeks to it only when it is above zero.
     */
    private long position;
    private boolean playWhenReady = true;
    /**
     * -1 means no scrub is in progress; otherwise it holds the pending seek target in
     * milliseconds.
     */
    private long seekTarget = -1;
    /**
     * The playWhenReady value from before the scrub paused the player; it is restored when the
     * seek is committed or cancelled.
     */
    private boolean scrubWasPlaying;
    private CaptionFiles captions;
    private LinearLayout scrub;
    private LinearLayout errorBox;
    private TextView heading;
    private TextView errorLabel;
    private TextView seekLabel;
    private ProgressBar seekLine;
    private ObjectAnimator seekMotion;
    /**
     * Kept as a single instance so it can be removed from the scrub view's queue and posted again
     * on each key release.
     */
    private final Runnable commitSeek = () -> finishSeek(true);

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppLocale.wrap(base)); }
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        hideSystemUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        url = getIntent().getStringExtra("url");
        name = getIntent().getStringExtra("name");
        channelId = getIntent().getStringExtra("id");
        demo = getIntent().getBooleanExtra("demo", false);
        vod = getIntent().getBooleanExtra("vod", false);
        data = AppData.get(this);
        // A missing "resume" extra gives 0, so playback starts from the beginning.
        position = getIntent().getLongExtra("resume", 0);
        // Demo mode replaces any given url with the bundled raw video, which is why the URL check
        // below is skipped for demo.
        if (demo) url = "android.resource://" + getPackageName() + "/" + R.raw.monster_demo;
        if (url == null || (!demo && !validPlaybackUrl(url))) { url = null; finish(); return; }
        seriesFile = getIntent().getStringExtra("seriesFile");
        mime = getIntent().getStringExtra("mime");
        // Saved values take precedence over the intent, so after an episode advance a recreated
        // Activity keeps the newer episode. seriesFile is not saved and always comes from the
        // intent.
        if (saved != null) {
            url = saved.getString("url", url);
            name = saved.getString("name", name);
            channelId = saved.getString("id", channelId);
            mime = saved.getString("mime", mime);
            completed = saved.getBoolean("completed");
            position = saved.getLong("position");
            playWhenReady = saved.getBoolean("play", true);
        }
        captions = new CaptionFiles(this);
        // Captions are restored before the player exists, so the first prepareMedia can attach
        // them.
        if (saved != null) captions.restore(saved.getString("captionUri"), saved.getString("captionMime"));
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.BLACK);
        setContentView(screen);
        video = new PlayerView(this);
        video.setUseController(true);
        video.setControllerAutoShow(true);
        // Media3's own buffering spinner is turned off; the centered BusyIndicator, toggled in
        // onPlaybackStateChanged and advance, takes its place.
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        video.setKeepScreenOn(true);
        video.setShowSubtitleButton(true);
        video.setShowNextButton(false);
        video.setShowPreviousButton(false);
        video.setControllerShowTimeoutMs(3000);
        screen.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        wait = new BusyIndicator(this);
        screen.addView(wait, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        scrub = TvUi.column(this);
        scrub.setPadding(dp(18), dp(12), dp(18), dp(12));
        scrub.setBackground(TvUi.bg(this, 0xf010171f, TvUi.BORDER, 10));
        seekLabel = TvUi.bold(this, "", 17, TvUi.TEXT);
        seekLabel.setGravity(Gravity.CENTER);
        scrub.addView(seekLabel);
        seekLine = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 10000 lets progress be set as position*10000/duration; for example, 30
        // minutes into a 60-minute video gives 5000.
        seekLine.setMax(10000);
        seekLine.setProgressTintList(ColorStateList.valueOf(TvUi.BLUE));
        scrub.addView(seekLine, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
        // The overlay is 480dp wide, but never wider than the screen minus 20dp on each side.
        FrameLayout.LayoutParams scrubSize = new FrameLayout.LayoutParams(
                Math.min(dp(480), getResources().getDisplayMetrics().widthPixels - dp(40)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        scrubSize.bottomMargin = dp(45);
        screen.addView(scrub, scrubSize);
        scrub.setVisibility(View.GONE);
        heading = TvUi.bold(this, (name != null ? name : getString(R.string.app_name))
                + (demo ? getString(R.string.test_heading) : ""), 20, TvUi.TEXT);
        heading.setPadding(dp(28), dp(18), dp(28), dp(18));
        heading.setBackgroundColor(0xcc080e1b);
        screen.addView(heading, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        captionButton = TvUi.button(this, "CC", TvUi.BLUE, () -> captions.show());
        captionButton.setContentDescription(getString(R.string.subtitles));
        // The right padding keeps the title text out from under the CC button at the top right.
        heading.setPadding(dp(28), dp(18), dp(95), dp(18));
        FrameLayout.LayoutParams ccPosition = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        screen.addView(captionButton, ccPosition);
        styleCaptions();
        pipButton = TvUi.button(this, "PiP", TvUi.BLUE, this::smallWindow);
        pipButton.setContentDescription("Picture-in-Picture");
        FrameLayout.LayoutParams pipPosition = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        pipPosition.rightMargin = dp(62);
        screen.addView(pipButton, pipPosition);
        pipButton.setVisibility(canPip() ? View.VISIBLE : View.GONE);
        // The final right padding clears both top-right buttons; PiP sits 62dp from the edge, to
        // the left of CC.
        heading.setPadding(dp(28), dp(18), dp(153), dp(18));
        // Show and hide the title and buttons together with Media3's own controls.
        video.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            heading.setVisibility(visibility);
            captionButton.setVisibility(visibility);
            pipButton.setVisibility(canPip() ? visibility : View.GONE);
            // Once the controller hides, left and right return to scrubbing instead of moving
            // focus.
            if (visibility != View.VISIBLE) transportNavigation = false;
            if (visibility == View.VISIBLE) refreshQuality(null);
        });
        errorBox = TvUi.column(this);
        errorBox.setPadding(dp(28), dp(28), dp(28), dp(28));
        errorBox.setBackground(TvUi.bg(this, TvUi.BG, TvUi.BORDER, 16));
        errorBox.addView(TvUi.bold(this, getString(R.string.play_error), 24, TvUi.TEXT));
        TvUi.gap(errorBox, 12);
        errorLabel = TvUi.text(this, "", 16, TvUi.MUTED);
        errorBox.addView(errorLabel);
        TvUi.gap(errorBox, 20);
        // Retry prepares the same player instance again rather than building a new one.
        errorBox.addView(TvUi.button(this, getString(R.string.retry), TvUi.BLUE, () -> {
            errorBox.setVisibility(View.GONE);
            if (player != null) { player.prepare(); player.play(); }
            video.requestFocus();
        }));
        TvUi.gap(errorBox, 8);
        errorBox.addView(TvUi.button(this, getString(R.string.back), TvUi.BLUE, this::finish));
        screen.addView(errorBox, new FrameLayout.LayoutParams(dp(500), WRAP_CONTENT, Gravity.CENTER));
        errorBox.setVisibility(View.GONE);
        video.requestFocus();
    }

    /**
     * Picture-in-picture needs API 26 and the device feature; either one missing hides the PiP
     * button.
     */
    private boolean canPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * The API level is checked again here so the PictureInPictureParams code only runs on API 26
     * and later.
     */
    private void smallWindow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !canPip()) return;
        // The controller is hidden first so the small window shows only the video; if the system
        // refuses with IllegalStateException, the controller is shown again.
        video.hideController();
        try {
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .build());
        } catch (IllegalStateException ignored) {
            video.showController();
        }
    }

    /**
     * format may be null, as it is when called from the controller listener or a size change. The
     * heading becomes the title alone when VideoQuality.describe returns an empty string, and
     * otherwise the title, a separator, then the description.
     */
    private void refreshQuality(Format format) {
        String title = (name != null ? name : getString(R.string.app_name))
                + (demo ? getString(R.string.test_heading) : "");
        String quality = VideoQuality.describe(this, player, format);
        heading.setText(quality.isEmpty() ? title : title + "   ·   " + quality);
    }

    /**
     * Any exception from PlaylistLoader.validUri counts as an invalid URL.
     */
    private boolean validPlaybackUrl(String value) {
        try { PlaylistLoader.validUri(value); return true; } catch (Exception e) { return false; }
    }

    private int dp(int value) { return TvUi.dp(this, value); }
    /**
     * Immersive sticky flags hide the status and navigation bars; onWindowFocusChanged applies
     * them again whenever focus returns.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override protected void onStart() {
        super.onStart();
        // The player is created only through FamilyLock's callback, and only when onCreate left a
        // playable url.
        FamilyLock.enter(this, () -> { if (url != null) initializePlayer(); });
    }

    private void initializePlayer() {
        // onStop nulls the player, so every start builds a new one; this guard stops a second
        // build while one exists.
        if (player != null) return;
        // Redirects may not switch between HTTP and HTTPS.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("MonsterPlayer/0.3.8-alpha AndroidTV")
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(false);
        // DefaultDataSource sends network URIs through the HTTP factory above and also reads local
        // schemes such as the android.resource URI used in demo mode.
        DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(this, http);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource))
                .build();
        // Passing true lets the player manage audio focus.
        player.setAudioAttributes(
                new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        video.setPlayer(player);
        // Update the quality shown in the heading whenever the video rendition changes.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoInputFormatChanged(EventTime time, Format format,
                                                            DecoderReuseEvaluation evaluation) {
                refreshQuality(format);
            }
        });
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize size) { refreshQuality(null); }
            @Override public void onIsPlayingChanged(boolean playing) {
                // A channel is remembered only when playback actually starts, once per item, and
                // never in demo mode.
                if (playing && !recorded && !demo) { recorded = true; data.remember(channelId); }
            }
            @Override public void onPlayerError(PlaybackException error) {
                wait.setVisibility(View.GONE);
                // A failure drops any pending scrub without seeking.
                finishSeek(false);
                // Decoding errors (4xxx) point to the format rather than to access.
                String cause = getString(R.string.check_access);
                // Codes from 4000 to 4999 get the format message; any other code gets the access
                // message.
                if (error.errorCode >= 4000 && error.errorCode < 5000) {
                    cause = getString(R.string.format_error);
                }
                errorLabel.setText(cause + getString(R.string.error_code) + error.getErrorCodeName());
                errorBox.setVisibility(View.VISIBLE);
                video.hideController();
                // Child 4 of the error box is the Retry button.
                errorBox.getChildAt(4).requestFocus();
            }
            @Override public void onPlaybackStateChanged(int state) {
                // The busy indicator shows only during buffering, so reaching READY, ENDED or IDLE
                // hides it.
                wait.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_READY) {
                    errorBox.setVisibility(View.GONE);
                    // The intent's "mode" runs once, on the first READY; later READY states after
                    // rebuffering or a retry do not reopen captions or PiP.
                    if (!initialModeHandled) {
                        initialModeHandled = true;
                        String mode = getIntent().getStringExtra("mode");
                        if ("cc".equals(mode)) captions.show();
                        if ("pip".equals(mode)) smallWindow();
                    }
                }
                // Only a series item advances at its end; demo mode repeats, and other items
                // simply stop.
                if (state == Player.STATE_ENDED && seriesFile != null && !seriesFile.isEmpty()) {
                    completed = true;
                    advance();
                }
            }
        });
        // Happens when the Activity is recreated after an episode ended, because completed comes
        // back from saved state.
        if (completed && seriesFile != null && !seriesFile.isEmpty()) {
            // A finished episode moves on to the next one instead of playing again.
            advance();
            return;
        }
        prepareMedia();
        if (demo) player.setRepeatMode(Player.REPEAT_MODE_ONE);
    }

    /**
     * Used for the first start, for caption reloads and for the next episode, so it reads
     * everything from the fields rather than from the intent.
     */
    private void prepareMedia() {
        MediaItem.Builder media = new MediaItem.Builder().setUri(Uri.parse(url))
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(name != null ? name : getString(R.string.app_name))
                        .build());
        // A mime type found in the URL below replaces this one, because a later setMimeType on the
        // builder overwrites it.
        if (mime != null && !mime.isEmpty()) media.setMimeType(mime);
        // Infer HLS and DASH from the URL when it makes the format clear.
        String lowerPath = Uri.parse(url).getPath();
        if (lowerPath == null) lowerPath = "";
        lowerPath = lowerPath.toLowerCase(Locale.ROOT);
        String output = Uri.parse(url).getQueryParameter("output");
        if (lowerPath.endsWith(".m3u8") || "m3u8".equalsIgnoreCase(output))
            media.setMimeType(MimeTypes.APPLICATION_M3U8);
        if (lowerPath.endsWith(".mpd")) media.setMimeType(MimeTypes.APPLICATION_MPD);
        // Caption configuration has to be added before the item is built, which is why every
        // caption change goes through a rebuild.
        captions.attach(media);
        player.setMediaItem(media.build());
        // A position of 0 leaves the player at its default start position.
        if (position > 0) player.seekTo(position);
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    /**
     * Applies CaptionFiles' styling to the PlayerView's subtitle view.
     */
    void styleCaptions() {
        captions.style(video.getSubtitleView());
    }

    /**
     * Rebuilds the media item at the current position so a caption change takes effect; live items
     * use 0 so prepareMedia does not seek.
     */
    void reloadCaptions() {
        if (player == null) return;
        position = player.isCurrentMediaItemLive() ? 0 : player.getCurrentPosition();
        playWhenReady = player.getPlayWhenReady();
        prepareMedia();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The caption file picker answers with CaptionFiles.PICK.
        if (request == CaptionFiles.PICK && result == Activity.RESULT_OK && data != null)
            captions.picked(data.getData());
    }

    /**
     * Saves position 0 for the finished episode, then looks for the next one on the playlistIO
     * executor. Lookup only happens when the loaded catalog's file name equals seriesFile and
     * acquire succeeds. Any exception, or no next episode, leaves the result null, and the
     * Activity then finishes.
     */
    private void advance() {
        if (advancing || player == null) return;
        advancing = true;
        String watched = channelId;
        ExoPlayer current = player;
        data.saveProgress(watched, 0, current.getDuration());
        wait.setVisibility(View.VISIBLE);
        data.playlistIO.execute(() -> {
            Channel next = null;
            // Only the playlist file the series came from is used; anything else ends playback.
            try {
                SqlCatalog catalog = data.loadPlaylist();
                if (catalog != null && catalog.file.getName().equals(seriesFile) && catalog.acquire()) {
                    // The catalog is closed in finally, so it is released even when nextEpisode
                    // throws.
                    try { next = catalog.nextEpisode(watched); } finally { catalog.close(); }
                }
            } catch (Exception ignored) {}
            Channel resolved = next;
            runOnUiThread(() -> {
                // The player can be replaced or the user can leave the Activity during I/O.
                if (player != current || isFinishing() || isDestroyed()) return;
                advancing = false; if (resolved == null) { finish(); return; }
                // The external caption belonged to the previous episode, so it is dropped before
                // the new source is prepared.
                captions.clear();
                // Keep the existing player and swap only its source.
                channelId = resolved.id; url = resolved.url; name = resolved.name; mime = resolved.mimeType;
                recorded = false; completed = false; position = 0; playWhenReady = true;
                // Only the name is shown until a new video format triggers refreshQuality.
                heading.setText(name);
                // ProviderAccess supplies the final playback URL; a null result ends the Activity,
                // and a player replaced in the meantime makes the callback do nothing.
                ProviderAccess.resolve(this, resolved, resolvedUrl -> {
                    if (player != current) return;
                    if (resolvedUrl == null) { finish(); return; }
                    url = resolvedUrl;
                    prepareMedia(); video.hideController();
                });
            });
        });
    }

    /**
     * Times of one hour or more use h:mm:ss, and shorter ones m:ss; for example, 3725000 ms gives
     * "1:02:05" and 65000 ms gives "1:05".
     */
    private String time(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds >= 3600) return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600,
                (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Returns true only when it consumes the key. It scrubs only VOD that is seekable, has a known
     * duration, has not completed and shows no error; anything else goes on to the normal
     * handling.
     */
    private boolean seekKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean rewind = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND;
        boolean forward = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if (!vod || (!rewind && !forward) || player == null || completed
                || !player.isCurrentMediaItemSeekable() || player.getDuration() <= 0
                || errorBox.getVisibility() == View.VISIBLE) return false;
        View focused = getCurrentFocus();
        // At the start of a scrub, left and right move focus between controller buttons instead of
        // seeking whenever the user has navigated into the visible controller and the focus is
        // neither the player view nor the progress bar.
        if (seekTarget < 0 && transportNavigation && video.isControllerFullyVisible()
                && focused != null && focused != video
                && focused.getId() != androidx.media3.ui.R.id.exo_progress
                && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT))
            return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // A key release with no scrub in progress is left to the other handlers.
            if (seekTarget < 0) return false;
            // Commit slightly later so a burst of key presses coalesces into one seek.
            scrub.removeCallbacks(commitSeek);
            scrub.postDelayed(commitSeek, 220);
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Each new press cancels any scheduled commit, so holding or tapping repeatedly keeps
        // extending the same seek.
        scrub.removeCallbacks(commitSeek);
        // The first press of a scrub starts from the current position, remembers whether playback
        // was running, pauses, and hides the controller.
        if (seekTarget < 0) {
            seekTarget = player.getCurrentPosition();
            seekLine.setProgress((int) (seekTarget * 10000d / player.getDuration()));
            scrubWasPlaying = player.getPlayWhenReady();
            player.pause(); video.hideController();
        }
        long repeats = event.getRepeatCount();
        // The step grows while the key is held: repeats 0–4 move 10 s, 5–14 move 30 s, and 15 or
        // more move 60 s. For example, the 7th repeat from 100 s forward gives 130 s.
        long step = repeats < 5 ? 10000 : repeats < 15 ? 30000 : 60000;
        long target = seekTarget + (rewind ? -step : step);
        // Clamp the target to the media's duration.
        seekTarget = Math.max(0, Math.min(player.getDuration(), target));
        seekLabel.setText(time(seekTarget) + "   /   " + time(player.getDuration()));
        if (seekMotion != null) seekMotion.cancel();
        // Any earlier animation is cancelled, and the bar animates from where it currently is to
        // the new target over 110 ms.
        seekMotion = ObjectAnimator.ofInt(seekLine, "progress",
                seekLine.getProgress(), (int) (seekTarget * 10000d / player.getDuration()));
        seekMotion.setDuration(110);
        seekMotion.start();
        scrub.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * seekTarget is cleared first, so a second call returns at once. With apply false the player
     * stays paused, and callers restore playWhenReady themselves.
     */
    private void finishSeek(boolean apply) {
        if (seekTarget < 0) return;
        long target = seekTarget; seekTarget = -1;
        if (seekMotion != null) seekMotion.cancel();
        scrub.removeCallbacks(commitSeek);
        scrub.setVisibility(View.GONE);
        if (apply && player != null) {
            player.seekTo(target); player.setPlayWhenReady(scrubWasPlaying);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        if (player != null) {
            // Live items are saved at 0 so that restoring them does not seek.
            position = player.isCurrentMediaItemLive() ? 0 : player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
        }
        if (captions != null) {
            outState.putString("captionUri", captions.uri());
            outState.putString("captionMime", captions.type());
        }
        outState.putString("id", channelId);
        outState.putString("url", url);
        outState.putString("name", name);
        outState.putString("mime", mime);
        outState.putBoolean("completed", completed);
        // A pending seek is saved as the playback position.
        if (seekTarget >= 0) {
            position = seekTarget;
            playWhenReady = scrubWasPlaying;
        }
        outState.putLong("position", position);
        outState.putBoolean("play", playWhenReady);
        super.onSaveInstanceState(outState);
    }

    /**
     * A pending advance result is dropped after this, because the released player no longer
     * matches its captured player.
     */
    @Override protected void onStop() {
        FamilyLock.leave(this);
        // Commit an in-progress seek before stopping; otherwise the release below
        // discards the target and resumes from the pre-seek position.
        finishSeek(true);
        advancing = false;
        if (player != null) {
            position = player.isCurrentMediaItemLive() ? 0 : player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            // Progress is saved only for VOD outside demo mode; a completed item is saved at 0 so
            // it does not resume at its end.
            if (vod && !demo) data.saveProgress(channelId, completed ? 0 : position, player.getDuration());
            video.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    /**
     * Order matters: captions and menu keys come first, then focused top buttons, cancelling a
     * scrub, seeking, info, back, and only then the PlayerView. While the error box is visible the
     * PlayerView is skipped, so the keys move between the error buttons.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (captions != null && (event.getKeyCode() == KeyEvent.KEYCODE_CAPTIONS
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
            // Both press and release are consumed, but the caption chooser opens only on release,
            // so it opens once per press.
            if (event.getAction() == KeyEvent.ACTION_UP) captions.show();
            return true;
        }
        // A focused CC or PiP button handles its keys itself instead of the player view.
        if (captionButton != null && captionButton.hasFocus()
                || pipButton != null && pipButton.hasFocus())
            return super.dispatchKeyEvent(event);
        if (seekTarget >= 0 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Cancel only this pending seek's preview; never exit the player while it is visible.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Cancelling keeps the position where it was and restores the play state from
                // before the scrub.
                finishSeek(false); if (player != null) player.setPlayWhenReady(scrubWasPlaying);
            }
            return true;
        }
        int keyCode = event.getKeyCode();
        // Only key presses count; releases of these keys leave transportNavigation unchanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_INFO))
            transportNavigation = true;
        // Seek keys are handled before the player view sees them.
        if (seekKey(event)) return true;
        // The info key shows the controls together with the current quality.
        if (event.getKeyCode() == KeyEvent.KEYCODE_INFO && video != null) {
            if (errorBox.getVisibility() != View.VISIBLE) {
                // Consumed on both press and release while no error is shown; the controller opens
                // on the press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { video.showController(); refreshQuality(null); }
                return true;
            }
        }
        // Back leaves the player.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) { finish(); return true; }
        if (errorBox != null && errorBox.getVisibility() != View.VISIBLE && video != null
                && video.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus coming back, for example after a dialog closes, applies the immersive flags again.
        if (focused) hideSystemUi();
    }
}
