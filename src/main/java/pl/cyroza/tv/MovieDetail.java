/*
 * Shows a movie in a dialog card: artwork over an inline preview area, then the title, group, and
 * three buttons. The buttons start fullscreen playback through the host, play the preview in
 * place, and toggle the movie as a favorite. The artwork is hidden while the preview plays and
 * shown again before fullscreen, so the card shows art rather than a paused frame. Closing the
 * dialog in any way closes the preview first, then runs the dismissed callback. The dialog is
 * shown from the constructor itself.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cyroza.tv.core.Channel;

final class MovieDetail {

    final Dialog dialog;
    final LivePreview preview;

    MovieDetail(MainActivity host, Channel movie, AppData data, ThumbLoader thumbs,
            int accent, Runnable dismissed) {
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = TvUi.column(host);
        int p = TvUi.dp(host, 12f);
        card.setPadding(p, p, p, p);
        card.setBackground(TvUi.bg(host, TvUi.PANEL, TvUi.BORDER, 12));

        FrameLayout mediaFrame = new FrameLayout(host);
        // A zero height with weight 1 gives the media area whatever height is left after the title
        // and buttons within the capped dialog height.
        card.addView(mediaFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        preview = new LivePreview(host, mediaFrame, new FrameLayout(host), data);
        ImageView art = new ImageView(host);
        art.setBackgroundColor(TvUi.BG);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mediaFrame.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        thumbs.bind(art, movie.logoUrl, R.drawable.nav_movie);

        TvUi.gap(card, 8);
        TextView title = TvUi.bold(host, movie.name, 20f, TvUi.TEXT);
        title.setMaxLines(2);
        card.addView(title);
        card.addView(TvUi.text(host, movie.group, 12f, TvUi.MUTED));

        TextView fullscreen = TvUi.button(host, host.getString(R.string.fullscreen), accent,
                () -> {
                    preview.pause();
                    art.setVisibility(View.VISIBLE);
                    host.play(movie);
                });
        TextView trailer = TvUi.button(host, host.getString(R.string.play_preview), accent,
                () -> { art.setVisibility(View.GONE); preview.select(movie); });
        TextView saved = TvUi.button(host, "", accent, () -> {});
        // The label follows whether the id is among the favorites; it runs once now and again
        // after each toggle so the text matches the saved state.
        Runnable refreshSaved = () -> saved.setText(host.getString(
                data.favorites().contains(movie.id) ? R.string.series_saved
                        : R.string.series_save));
        refreshSaved.run();
        saved.setOnClickListener(v -> { data.toggleFavorite(movie.id); refreshSaved.run(); });
        for (TextView button : new TextView[] { fullscreen, trailer, saved }) {
            button.setMinHeight(0);
            button.setTextSize(13);
            button.setPadding(p, 0, p, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    MATCH_PARENT, TvUi.dp(host, 35f));
            lp.topMargin = TvUi.dp(host, 4f);
            card.addView(button, lp);
        }

        dialog.setContentView(card);
        dialog.setOnDismissListener(d -> {
            preview.close();
            dismissed.run();
        });
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // 440 by 405dp, each capped to the screen's pixels; on a screen narrower than 440dp the
        // dialog spans the full width.
        window.setLayout(Math.min(TvUi.dp(host, 440f),
                host.getResources().getDisplayMetrics().widthPixels), Math.min(TvUi.dp(host, 405f),
                host.getResources().getDisplayMetrics().heightPixels));
        // Focus starts on fullscreen, so a center press on the remote plays the movie at once.
        fullscreen.requestFocus();
    }
}
