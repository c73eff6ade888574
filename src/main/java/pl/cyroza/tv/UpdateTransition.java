/*
 * Covers the activity's content view with a full-screen layer, plays a bundled muted movie in it,
 * then hands off to the update destination. The constructor attaches the layer, takes focus and
 * starts loading the video. endMovie runs on completion, on a playback error, or when the fallback
 * timer fires, and it schedules openDestination on a later animation frame. openDestination tries
 * the store listing when the release names a store package; otherwise it tries the APK link in a
 * viewer, then DownloadManager, then a dialog. The closed and handedOff flags stop the callbacks
 * from running after close or more than once, and close gives focus back to the view that held it
 * at construction.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

/** Full-screen update animation that then opens the store listing
 *  or the APK download. */
final class UpdateTransition {
    private final Activity host;
    private final PlayerRelease release;
    private final View previousFocus;
    private final FrameLayout layer;
    private final VideoView movie;
    /**
     * The Runnables are kept in fields so that removeCallbacks cancels exactly the posts made
     * earlier.
     */
    private final Runnable fallback = this::endMovie;
    private final Runnable open = this::openDestination;

    private boolean closed;
    private boolean handedOff;

    UpdateTransition(Activity activity, PlayerRelease update) {
        host = activity;
        release = update;
        // Captured before the layer takes focus, so that close can give focus back.
        previousFocus = activity.getCurrentFocus();
        FrameLayout root = activity.findViewById(android.R.id.content);

        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xFF060C15);
        layer.setFocusableInTouchMode(true);
        layer.setClickable(true);
        // The VideoView cannot take focus, so the layer keeps it, and because the layer is
        // clickable it consumes touches meant for the views below.
        layer.setDescendantFocusability(
            ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        layer.setContentDescription(
            activity.getString(R.string.update_title));

        movie = new VideoView(activity);
        layer.addView(movie, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        root.addView(layer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        layer.requestFocus();
        // Scale the 16:9 movie so it always covers the whole layer.
        layer.addOnLayoutChangeListener((v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) return;
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) movie.getLayoutParams();
            // Covers the layer by overflowing one axis: a 1920 × 1200 layer gives 1200 × 16 / 9 =
            // 2133.3, rounded up to 2134, while 1920 × 9 / 16 = 1080 is below 1200, so the movie
            // becomes 2134 × 1200 and is centred.
            int nextWidth = Math.max(width,
                (int) Math.ceil(height * 16d / 9d));
            int nextHeight = Math.max(height,
                (int) Math.ceil(width * 9d / 16d));
            // Only a changed size is applied, because setLayoutParams triggers another layout pass
            // and this listener would fire again.
            if (params.width != nextWidth
                    || params.height != nextHeight) {
                params.width = nextWidth;
                params.height = nextHeight;
                movie.setLayoutParams(params);
            }
        });
        movie.setOnPreparedListener(player -> {
            if (closed || handedOff) return;
            player.setVolume(0f, 0f);
            movie.start();
            layer.removeCallbacks(fallback);
            // Replaces the 2.5 s start-up fallback with one that fires 650 ms after the movie
            // should end; a 3000 ms movie ends the overlay by 3650 ms at the latest.
            layer.postDelayed(fallback, player.getDuration() + 650);
        });
        movie.setOnCompletionListener(player -> endMovie());
        movie.setOnErrorListener((player, what, extra) -> {
            endMovie();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        movie.setVideoURI(Uri.parse(
            "android.resource://" + activity.getPackageName()
                + "/" + R.raw.monster_update));
        layer.postDelayed(fallback, 2500);
    }

    private void endMovie() {
        // Runs once, whichever of completion, error or the timer comes first.
        if (closed || handedOff) return;
        handedOff = true;
        layer.removeCallbacks(fallback);
        // Hide the movie behind a plain white frame before opening
        // the destination on the next animation frame.
        layer.setBackgroundColor(Color.WHITE);
        movie.setVisibility(View.GONE);
        // close removes open, so closing during this delay cancels the hand-off.
        layer.postOnAnimationDelayed(open, 32);
    }

    private boolean view(Uri target) {
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, target));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private void openDestination() {
        if (closed || host.isFinishing() || host.isDestroyed()) return;
        // The market scheme is tried first and the web listing second; the overlay closes with a
        // message only when both fail.
        if (!release.playPackage.isEmpty()) {
            // Store installations go to the store listing.
            if (!view(Uri.parse("market://details?id="
                    + release.playPackage))
                    && !view(Uri.parse(
                    "https://play.google.com/store/apps/details?id="
                        + release.playPackage))) {
                close();
                Toast.makeText(host,
                    R.string.update_store_unavailable,
                    Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Open the APK link in a viewer; without one, hand the file
        // to DownloadManager.
        Uri source = Uri.parse("https://updates.example/downloads/player.apk");
        if (view(source)) return;
        DownloadManager manager = (DownloadManager)
            host.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            if (manager == null) {
                // A missing service is raised as an exception so it ends up in the same dialog
                // path as a failed request.
                throw new IllegalStateException("DownloadManager unavailable");
            }
            DownloadManager.Request request =
                new DownloadManager.Request(source)
                    .setTitle("Monster Player " + release.name)
                    .setMimeType(
                        "application/vnd.android.package-archive")
                    .setNotificationVisibility(
                        DownloadManager.Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.Q) {
                // The millisecond timestamp gives each attempt its own file name.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "Monster-Player-"
                        + System.currentTimeMillis()
                        + ".apk");
            }
            manager.enqueue(request);
            Toast.makeText(host, R.string.update_started,
                Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
            // No downloader available: show the URL instead.
            new AlertDialog.Builder(host)
                .setTitle(R.string.update_title)
                .setMessage("https://updates.example/downloads/player.apk")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        } finally {
            // The overlay is removed whether the download was queued or the dialog was shown.
            close();
        }
    }

    boolean isShowing() { return !closed; }

    void close() {
        // Repeat calls do nothing, including calls after openDestination has already closed the
        // overlay.
        if (closed) return;
        closed = true;
        layer.removeCallbacks(fallback);
        layer.removeCallbacks(open);
        // The listeners are cleared before stopPlayback so that a late prepare, completion or
        // error cannot reach this instance.
        movie.setOnPreparedListener(null);
        movie.setOnCompletionListener(null);
        movie.setOnErrorListener(null);
        movie.stopPlayback();
        if (layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        // Focus goes back only if the earlier view is still on screen.
        if (previousFocus != null && previousFocus.isShown()) {
            previousFocus.requestFocus();
        }
    }
}
