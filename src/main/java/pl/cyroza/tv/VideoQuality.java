/*
 * Builds the optional quality label, such as "1920 × 1080   ·   25 FPS". It returns an empty
 * string when there is no player, when the "show_quality" preference is off, or when no size is
 * known.
 */
package pl.cyroza.tv;

import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.text.NumberFormat;

final class VideoQuality {
    static String describe(Context c, ExoPlayer player, Format selected) {
        if (player == null || !AppData.get(c).prefs.getBoolean(
                "show_quality", false)) return "";
        Format f = selected != null ? selected : player.getVideoFormat();
        VideoSize s = player.getVideoSize();
        // Width and height come from the selected or current format, and each one falls back
        // separately to the rendered video size.
        int w = f != null && f.width > 0 ? f.width : s.width;
        int h = f != null && f.height > 0 ? f.height : s.height;
        if (w <= 0 || h <= 0) return "";
        String fps = c.getString(R.string.unknown_fps);
        if (f != null && f.frameRate > 0f && !Float.isInfinite(f.frameRate)) {
            NumberFormat nf =
                NumberFormat.getNumberInstance(AppLocale.current(c));
            // Formats the rate in the app locale with up to two decimals, such as 29.97.
            nf.setMaximumFractionDigits(2);
            fps = nf.format(f.frameRate) + " FPS";
        }
        return w + " × " + h + "   ·   " + fps;
    }
}
