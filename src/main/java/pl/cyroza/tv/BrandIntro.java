/*
 * Covers the activity's content area with an opaque layer that plays a bundled intro clip muted,
 * and removes it on the first click, key release, playback end, playback error, or after 5200 ms.
 * The constructor takes focus for the layer and starts everything; close tears it down once and
 * hands focus back to the view that held it before.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

final class BrandIntro {
    private final FrameLayout layer;
    private final VideoView video;
    private final View originalFocus;
    private final Runnable timeout = this::close;

    BrandIntro(Activity activity) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        originalFocus = activity.getCurrentFocus();
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xFF070C12);
        layer.setFocusableInTouchMode(true);
        // Keeping focus on the layer itself means its key listener, not the video view, receives
        // remote keys.
        layer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        video = new VideoView(activity);
        layer.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, android.view.Gravity.CENTER));
        root.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        layer.requestFocus();
        layer.setOnClickListener(view -> close());
        // Every key event is consumed so nothing reaches the screen beneath; only the release
        // closes, so the press is swallowed too.
        layer.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) close();
            return true;
        });
        video.setOnPreparedListener(player -> { player.setVolume(0, 0); video.start(); });
        video.setOnCompletionListener(player -> close());
        video.setOnErrorListener((player, what, extra) -> { close(); return true; });
        video.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.monster_intro));
        layer.postDelayed(timeout, 5200);
    }

    void close() {
        // A detached layer marks a finished intro, so later calls from the timeout, listeners or
        // callers stop here.
        if (layer.getParent() == null) return;
        layer.removeCallbacks(timeout);
        // Listeners are dropped before stopping so playback callbacks cannot call close again
        // mid-teardown.
        video.setOnCompletionListener(null);
        video.setOnErrorListener(null);
        video.stopPlayback();
        ((ViewGroup) layer.getParent()).removeView(layer);
        if (originalFocus != null && originalFocus.isShown()) originalFocus.requestFocus();
    }
}
