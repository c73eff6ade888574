/*
 * Manages an external subtitle file and caption styling for PlayerActivity. show offers a menu
 * that launches a document picker, opens size or colour choosers that save indices into AppData
 * preferences, or drops the file; picked validates a returned document, stores its URI and MIME
 * type, and asks the activity to reload captions. attach puts the stored file on a
 * MediaItem.Builder, style applies saved preferences to a SubtitleView, and restore, uri and type
 * let the file choice be saved and brought back.
 */
package pl.cyroza.tv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.Collections;
import java.util.Locale;

final class CaptionFiles {
    static final int PICK = 843;
    /**
     * Indexed by the saved caption_size value; the four entries line up with the 75% to 180%
     * labels in show, and COLORS likewise with the three colour labels.
     */
    private static final float[] SIZES = {.036f, .0533f, .073f, .096f};
    private static final int[] COLORS = {Color.WHITE, 0xffffe55d, 0xff28d9ec};
    private final PlayerActivity activity;
    private final AppData data;
    private Uri file;
    private String mime;

    CaptionFiles(PlayerActivity activity) {
        this.activity = activity;
        this.data = AppData.get(activity);
    }

    void restore(String source, String type) {
        file = source == null ? null : Uri.parse(source);
        mime = type;
    }

    String uri() {
        return file == null ? null : file.toString();
    }

    String type() {
        return mime;
    }

    void clear() {
        file = null;
        mime = null;
    }

    void show() {
        int[] labels = {R.string.sub_file, R.string.sub_size, R.string.sub_color, R.string.sub_remove};
        // The remove entry is last, so leaving it out when no file is set keeps indices 0 to 2
        // unchanged and makes index 3, the else branch, reachable only with a file.
        String[] items = new String[file == null ? labels.length - 1 : labels.length];
        for (int i = 0; i < items.length; i++) items[i] = activity.getString(labels[i]);
        new AlertDialog.Builder(activity).setTitle(R.string.subtitles).setItems(items, (dialog, item) -> {
            if (item == 0) {
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try {
                    activity.startActivityForResult(request, PICK);
                } catch (ActivityNotFoundException unsupported) {
                    invalid();
                }
            } else if (item == 1) {
                choose("caption_size", R.string.sub_size, new String[]{"75%", "100%", "140%", "180%"}, 1);
            } else if (item == 2) {
                choose("caption_color", R.string.sub_color, new String[]{activity.getString(R.string.white),
                    activity.getString(R.string.yellow), activity.getString(R.string.cyan)}, 0);
            } else {
                clear();
                activity.reloadCaptions();
            }
        }).show();
    }

    /**
     * Preselects the saved index, or fallback when unset, and stores the tapped index, so saved
     * values stay within the choices offered here and thus within SIZES and COLORS.
     */
    private void choose(String key, int label, String[] choices, int fallback) {
        new AlertDialog.Builder(activity).setTitle(label).setSingleChoiceItems(choices,
            data.prefs.getInt(key, fallback), (dialog, choice) -> {
                data.prefs.edit().putInt(key, choice).apply();
                activity.styleCaptions();
                dialog.dismiss();
            }).show();
    }

    void style(SubtitleView view) {
        if (view == null) return;
        // Embedded styles and font sizes are ignored so the user's size and colour take effect
        // over those in the file.
        view.setApplyEmbeddedStyles(false);
        view.setApplyEmbeddedFontSizes(false);
        view.setFractionalTextSize(SIZES[data.prefs.getInt("caption_size", 1)]);
        view.setStyle(new CaptionStyleCompat(COLORS[data.prefs.getInt("caption_color", 0)],
            0x88000000, 0, CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xff000000, null));
    }

    void attach(MediaItem.Builder builder) {
        if (file == null) return;
        // Marked as the default track so it is selected together with the media.
        builder.setSubtitleConfigurations(Collections.singletonList(
            new MediaItem.SubtitleConfiguration.Builder(file).setMimeType(mime)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
    }

    void picked(Uri uri) {
        // No URI, or any scheme other than content, is rejected before the resolver is queried.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            invalid();
            return;
        }
        try (Cursor cursor = activity.getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The extension test is case-insensitive: "Movie.SRT" becomes "movie.srt" and maps to
            // SubRip; a missing row or unknown extension leaves type null and is rejected.
            String name = cursor != null && cursor.moveToFirst() ? cursor.getString(0).toLowerCase(Locale.ROOT) : "";
            String type = name.endsWith(".srt") ? MimeTypes.APPLICATION_SUBRIP
                : name.endsWith(".vtt") ? MimeTypes.TEXT_VTT : null;
            if (type == null) {
                invalid();
                return;
            }
            file = uri;
            mime = type;
            activity.reloadCaptions();
        } catch (RuntimeException e) {
            invalid();
        }
    }

    private void invalid() {
        Toast.makeText(activity, R.string.sub_bad, Toast.LENGTH_LONG).show();
    }
}
