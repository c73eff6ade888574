/*
 * An EditText for remote-controlled screens that never raises the system soft keyboard; a click,
 * or releasing the D-pad center key, opens an in-app keyboard dialog instead. The dialog edits a
 * separate draft copy of the field's text and selection. It offers letter, symbol and accent
 * layouts, long-press accent variants, and a paste key fed by the static clipboard helper.
 * Hardware keys typed while the draft lacks focus are routed into the draft as well. The draft is
 * written back to the field only when Done is pressed.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class MonsterField extends EditText {

    MonsterField(Context context) {
        super(context);
        // Keeps the system IME from appearing, so focusing the field only leads to the custom
        // keyboard.
        setShowSoftInputOnFocus(false);
        setTypeface(TvUi.font(context, false));
        setOnClickListener(v -> openKeyboard());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The center key's down event is swallowed so the base EditText does not act on it; the
        // click fires on key-up instead, so one press opens the keyboard once.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    void openKeyboard() {
        new Keyboard(this).show();
    }

    /**
     * Gives the first clip item's text, else its URI as a string, else an empty string. A missing
     * clip, zero items or a refused read (SecurityException) also give an empty string, so callers
     * only need to check isEmpty.
     */
    static String clipboard(Context context) {
        ClipboardManager manager = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            ClipData clip = manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) return "";
            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item.getText();
            if (text != null) return text.toString();
            return item.getUri() == null ? "" : item.getUri().toString();
        } catch (SecurityException ignored) {
            return "";
        }
    }

    /**
     * A new instance is built for each openKeyboard call and owns its own dialog and draft. The
     * key lambdas share upper and mode, which rebuild reads: mode 0 is letters, 1 digits and
     * symbols, 2 accents, and upper applies in every mode.
     */
    private static final class Keyboard {

        final MonsterField target;
        final Context ctx;
        final Dialog dialog;
        final LinearLayout panel;
        final EditText draft;
        final LinearLayout grid;
        boolean upper;
        int mode;

        Keyboard(MonsterField target) {
            this.target = target;
            ctx = target.getContext();
            dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            panel = TvUi.column(ctx);
            panel.setBackground(TvUi.bg(ctx, TvUi.PANEL, TvUi.BORDER, 14));
            int p = dp(15);
            panel.setPadding(p, p, p, p);
            if (target.getHint() != null) {
                panel.addView(TvUi.bold(ctx, target.getHint().toString(), 15f, TvUi.TEXT));
            }
            draft = new EditText(ctx);
            // The draft is single-line only when the target is limited to one line; otherwise it
            // shows at most two lines.
            draft.setSingleLine(target.getMaxLines() == 1);
            draft.setMaxLines(2);
            draft.setTextColor(TvUi.TEXT);
            draft.setTextSize(16f);
            draft.setShowSoftInputOnFocus(false);
            draft.setTypeface(TvUi.font(ctx, false));
            draft.setText(target.getText());
            // Only password masking is copied from the target, so secret text stays hidden in the
            // draft.
            if (target.getTransformationMethod() instanceof PasswordTransformationMethod) {
                draft.setTransformationMethod(target.getTransformationMethod());
            }
            int start = target.getSelectionStart();
            int end = target.getSelectionEnd();
            // A negative selection means the target has no cursor yet; the caret then goes to the
            // end of the copied text, so typing appends.
            draft.setSelection(start < 0 ? draft.length() : start, end < 0 ? draft.length() : end);
            draft.setPadding(dp(12), 0, dp(12), 0);
            draft.setBackground(TvUi.focusBg(ctx, TvUi.BLUE, false));
            panel.addView(draft, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
            TvUi.gap(panel, 5);
            grid = TvUi.column(ctx);
            panel.addView(grid);
            // rebuild must run before show, which focuses the first key of the grid's first row.
            rebuild();
            LinearLayout bottom = row(panel);
            key(bottom, "⇧", 1.0f, () -> {
                upper = !upper;
                rebuild();
            });
            key(bottom, "123 / ABC", 1.5f, () -> {
                // Each mode key toggles between its own layout and letters; pressing 123 while
                // accents are shown switches straight to symbols (mode 2 becomes 1).
                mode = mode == 1 ? 0 : 1;
                rebuild();
            });
            key(bottom, ctx.getString(R.string.kb_accents), 1.5f, () -> {
                mode = mode == 2 ? 0 : 2;
                rebuild();
            });
            key(bottom, ctx.getString(R.string.kb_space), 2.0f, () -> insert(" "));
            key(bottom, "⌫", 1.0f, this::erase).setContentDescription(ctx.getString(R.string.kb_delete));
            key(bottom, ctx.getString(R.string.paste_text), 1.4f, () -> {
                String value = MonsterField.clipboard(ctx);
                if (value.isEmpty()) {
                    Toast.makeText(ctx, R.string.clipboard_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                insert(value);
            });
            key(bottom, ctx.getString(R.string.kb_done), 1.6f, this::accept).setTextColor(TvUi.BLUE);
            // Handles hardware keys only when the draft is unfocused, the draft handles its own
            // input otherwise, and only for key-down without Ctrl or Alt. DEL erases; a printable
            // character is inserted, e.g. 'a' with unicode 97 inserts "a". D-pad keys report 0, so
            // they return false and keep moving focus between keys.
            dialog.setOnKeyListener((d, k, event) -> {
                if (draft.hasFocus() || event.getAction() != KeyEvent.ACTION_DOWN
                        || event.isCtrlPressed() || event.isAltPressed()) {
                    return false;
                }
                if (k == KeyEvent.KEYCODE_DEL) {
                    erase();
                    return true;
                }
                int code = event.getUnicodeChar();
                if (code > 0 && Character.isValidCodePoint(code) && !Character.isISOControl(code)) {
                    insert(new String(Character.toChars(code)));
                    return true;
                }
                return false;
            });
        }

        int dp(int value) { return TvUi.dp(ctx, value); }

        void show() {
            ScrollView scroll = new ScrollView(ctx);
            scroll.setFocusable(false);
            scroll.addView(panel);
            dialog.setContentView(scroll);
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Screen width minus 24dp, capped at 740dp; on a screen 960dp wide the dialog is
            // 740dp.
            int width = Math.min(ctx.getResources().getDisplayMetrics().widthPixels - dp(24), dp(740));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Relies on the grid having at least one row with one key, which every layout in
            // rebuild provides.
            LinearLayout firstRow = (LinearLayout) grid.getChildAt(0);
            firstRow.getChildAt(0).requestFocus();
        }

        LinearLayout row(LinearLayout parent) {
            LinearLayout row = TvUi.row(ctx);
            parent.addView(row);
            return row;
        }

        TextView key(LinearLayout row, String label, float weight, Runnable action) {
            TextView key = TvUi.button(ctx, label, TvUi.BLUE, action);
            key.setMinHeight(0);
            key.setSingleLine(true);
            key.setPadding(dp(2), 0, dp(2), 0);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(14f);
            // A zero width plus a weight shares the row by weight; in a ten-key letters row each
            // key gets a tenth.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), weight);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(key, lp);
            return key;
        }

        void rebuild() {
            // Old key views are discarded so the new lambdas capture the current upper and mode;
            // every toggle calls this.
            grid.removeAllViews();
            String[] layout;
            if (mode == 1) {
                layout = new String[] {"1234567890", "/:.?&=_-%+", "@#~!$,;*()",
                        "[]{}<>|'\"\\^"};
            } else if (mode == 2) {
                layout = new String[] {"ąćęłńóśźż", "àâäæçéèêë", "îïôöœùûüÿ", "áíñúüß¿¡"};
            } else {
                layout = new String[] {"1234567890", "qwertyuiop", "asdfghjkl",
                        "zxcvbnm.-/"};
            }
            for (String value : layout) {
                LinearLayout row = row(grid);
                for (int i = 0; i < value.length(); i++) {
                    // Each key is a single UTF-16 unit taken by substring; every layout string
                    // here is made of single units.
                    String base = value.substring(i, i + 1);
                    // As in chooseVariant, "ß" takes the capital ẞ, one character, not "SS".
                    String label = upper ? (base.equals("ß") ? "ẞ"
                            : base.toUpperCase(Locale.ROOT)) : base;
                    // The captured label is inserted, so a key types exactly what it shows,
                    // upper-cased if shift was on when the grid was built.
                    TextView key = key(row, label, 1.0f, () -> insert(label));
                    // Variants are looked up by the lower-case base, so long-press works with
                    // shift on too, but only in the letters layout.
                    String variants = variants(base);
                    if (mode == 0 && !variants.isEmpty()) {
                        key.setOnLongClickListener(v -> {
                            chooseVariant(key, variants);
                            return true;
                        });
                    }
                }
            }
        }

        /**
         * An empty result means the key gets no long-press popup.
         */
        String variants(String key) {
            switch (key) {
                case "a": return "ąáàâäãåæ";
                case "c": return "ćçč";
                case "e": return "ęéèêëě";
                case "l": return "łľĺ";
                case "n": return "ńñň";
                case "o": return "óôöòõøœ";
                case "s": return "śšşß";
                case "z": return "źżž";
                case "r": return "řŕ";
                case "y": return "ýÿ";
                case "u": return "úùûüů";
                case "t": return "ťț";
                case "i": return "íîïìı";
                case "d": return "ďđ";
                case "g": return "ğ";
                default: return "";
            }
        }

        /**
         * A one-row popup of variant keys; choosing one inserts it and closes the popup, and any
         * dismissal returns focus to the long-pressed key.
         */
        void chooseVariant(TextView source, String value) {
            Dialog popup = new Dialog(ctx);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout row = TvUi.row(ctx);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            row.setBackground(TvUi.bg(ctx, TvUi.PANEL, TvUi.BLUE, 10));
            for (int i = 0; i < value.length(); i++) {
                String raw = value.substring(i, i + 1);
                String label = upper ? (raw.equals("ß") ? "ẞ"
                        : raw.toUpperCase(Locale.ROOT)) : raw;
                key(row, label, 1.0f, () -> {
                    insert(label);
                    popup.dismiss();
                });
            }
            popup.setContentView(row);
            popup.setOnDismissListener(d -> source.requestFocus());
            popup.show();
            popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // 52dp per key plus 16dp of padding; "ćçč" gives 3 * 52 + 16 = 172dp.
            popup.getWindow().setLayout(dp(value.length() * 52 + 16),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            row.getChildAt(0).requestFocus();
        }

        /**
         * Start and end are ordered because a backward selection has start after end; with no
         * selection the value is inserted at the caret.
         */
        void insert(String value) {
            int start = draft.getSelectionStart();
            int end = draft.getSelectionEnd();
            draft.getText().replace(Math.min(start, end), Math.max(start, end), value);
        }

        /**
         * A selection is deleted whole; with only a caret, one code point before it is removed, so
         * a surrogate pair goes together. At position 0 with no selection start equals end and
         * nothing is deleted.
         */
        void erase() {
            int start = Math.min(draft.getSelectionStart(), draft.getSelectionEnd());
            int end = Math.max(draft.getSelectionStart(), draft.getSelectionEnd());
            if (start == end && start > 0) start = Character.offsetByCodePoints(draft.getText(),
                    start, -1);
            draft.getText().delete(start, end);
        }

        /**
         * Commits the draft and puts the target's caret at the draft's selection end (0 if
         * negative). The dialog closes before a search field's action fires, as if the IME had
         * sent search.
         */
        void accept() {
            target.setText(draft.getText());
            target.setSelection(Math.max(0, draft.getSelectionEnd()));
            dialog.dismiss();
            if (target.getImeOptions() == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                target.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            }
        }
    }
}
