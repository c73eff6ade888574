/*
 * Shared building blocks for the TV screens: a fixed ARGB palette, a clock format that follows
 * locale and preference, the two font weights, and factories that build text views, rounded
 * backgrounds, focus-state drawables, buttons, linear layouts and spacers in code. Every radius,
 * padding and gap these helpers take is in dp and is converted to pixels through dp. Focus
 * feedback comes from focusBg and navBg, which swap backgrounds by view state with short fades;
 * button and focusable attach focusBg so D-pad focus is visible.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class TvUi {
    /**
     * Palette entries are packed ARGB ints with full alpha, usable directly with setColor and
     * setTextColor.
     */
    static final int BG = 0xFF080C11;
    static final int PANEL = 0xFF10171F;
    static final int BLUE = 0xFF28D9EC;
    static final int ACTIVE = 0xFF143942;
    static final int TEXT = 0xFFF4F7FB;
    static final int SOFT = 0xFF83CBD1;
    static final int MUTED = 0xFFA2AFBC;
    static final int BORDER = 0xFF26303B;

    static DateFormat clock(Context context) {
        // Without an explicit user choice, English defaults to a
        // 12-hour clock and every other language to 24 hours.
        boolean shipDefaultTwelve = "en".equals(AppLocale.current(context).getLanguage());
        // A saved "clock_12" value wins; the language-based default applies only when the key was
        // never written.
        boolean twelve = AppData.get(context).prefs
            .getBoolean("clock_12", shipDefaultTwelve);
        // Built fresh on each call with the current app locale, so a changed preference shows on
        // the next call; "h:mm a" gives 9:05 PM, "HH:mm" gives 21:05.
        return new SimpleDateFormat(twelve ? "h:mm a" : "HH:mm", AppLocale.current(context));
    }

    static Typeface font(Context context, boolean medium) {
        return ResourcesCompat.getFont(context,
            medium ? R.font.inter_semibold : R.font.inter_regular);
    }

    static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 3 dp at density 2.0 is 6 px, and 1.5 dp at density 1.5 is
        // 2.25, rounded to 2.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String value, float sizeSp, int color) {
        TextView view = new TextView(context);
        // The one-argument setTextSize reads the size as sp, so text follows the user's font
        // scale.
        view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color);
        view.setTypeface(font(context, false));
        view.setFontFeatureSettings("kern");
        // Font padding is dropped, and a fixed 3 dp gap is added between lines instead.
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 3), 1.0f);
        return view;
    }

    static TextView bold(Context context, String value, float sizeSp, int color) {
        TextView view = text(context, value, sizeSp, color);
        // Keeps every setting from text and only swaps in the semibold face.
        view.setTypeface(font(context, true));
        return view;
    }

    static GradientDrawable bg(Context c, int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(c, radius));
        // A stroke colour of 0 means no border, and any border is 1 dp; a fully transparent
        // 0x00000000 also equals 0, so it gets no border either.
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    static GradientDrawable gradient(Context c, int start, int end, int radius) {
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[] { start, end });
        gradient.setCornerRadius(dp(c, radius));
        return gradient;
    }

    static StateListDrawable focusBg(Context c, int focus, boolean selected) {
        StateListDrawable d = new StateListDrawable();
        d.setEnterFadeDuration(135);
        d.setExitFadeDuration(110);
        GradientDrawable focused = bg(c, ACTIVE, 0, 10);
        focused.setStroke(dp(c, 2), focus);
        // StateListDrawable uses the first entry whose states match, so focus and press win over
        // selection, and the empty set added last is the default.
        d.addState(new int[] { android.R.attr.state_focused }, focused);
        d.addState(new int[] { android.R.attr.state_pressed }, focused);
        d.addState(new int[] { android.R.attr.state_selected },
            bg(c, 0xFF142B32, BORDER, 10));
        // selected changes only the idle look: ACTIVE instead of PANEL, both with the 1 dp BORDER
        // outline.
        d.addState(new int[0], bg(c, selected ? ACTIVE : PANEL, BORDER, 10));
        return d;
    }

    static StateListDrawable navBg(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.setEnterFadeDuration(135);
        d.setExitFadeDuration(110);
        GradientDrawable focus = gradient(c, 0xFF174854, ACTIVE, 6);
        focus.setStroke(dp(c, 1), BLUE);
        d.addState(new int[] { android.R.attr.state_focused }, focus);
        d.addState(new int[] { android.R.attr.state_pressed }, focus);
        d.addState(new int[] { android.R.attr.state_selected },
            gradient(c, 0xFF18343C, PANEL, 6));
        // Idle nav items are fully transparent, so only focused, pressed or selected items show a
        // background.
        d.addState(new int[0], bg(c, 0x00000000, 0x00000000, 6));
        return d;
    }

    static TextView button(Context c, String t, int focus, Runnable action) {
        TextView b = bold(c, t, 15, TEXT);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(dp(c, 18), dp(c, 12), dp(c, 18), dp(c, 12));
        b.setMinHeight(dp(c, 48));
        b.setBackground(focusBg(c, focus, false));
        b.setFocusable(true);
        b.setClickable(true);
        // A focusable, clickable view also gets this click from the D-pad centre key.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); return l; }

    static void gap(LinearLayout l, int dp) {
        View v = new View(l.getContext());
        boolean vertical = l.getOrientation() == LinearLayout.VERTICAL;
        // The spacer is 1 px across and the requested dp along the layout's direction: in a
        // column, gap(l, 12) adds a view 1 px wide and 12 dp tall.
        l.addView(v, new LinearLayout.LayoutParams(vertical ? 1 : dp(l.getContext(), dp), vertical ? dp(l.getContext(), dp) : 1));
    }

    static void focusable(View v, int focus) {
        // Gives any view the same D-pad reachability and unselected focus background as button.
        v.setFocusable(true); v.setClickable(true); v.setBackground(focusBg(v.getContext(), focus, false));
    }

    /** The app's wordmark image. */
    static final class BrandMark extends ImageView {
        BrandMark(Context context) {
            super(context);
            setImageResource(R.drawable.monster_player);
            setScaleType(ScaleType.FIT_START);
            setContentDescription(context.getString(R.string.app_name));
        }
    }
}
