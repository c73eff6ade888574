/*
 * Small indeterminate spinner tinted TvUi.BLUE with a spoken description, plus a helper that
 * appends one to a row sized to the row's text.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

final class BusyIndicator extends ProgressBar {
    BusyIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleSmall);
        setIndeterminateTintList(ColorStateList.valueOf(TvUi.BLUE));
        setContentDescription(context.getString(R.string.busy_accessible));
    }

    static BusyIndicator add(LinearLayout row, int textSize) {
        Context context = row.getContext();
        BusyIndicator spinner = new BusyIndicator(context);
        // The side is capped at 20 before TvUi.dp: textSize 16 gives 16, textSize 28 gives 20.
        int size = TvUi.dp(context, Math.min(20, textSize));
        row.addView(spinner, new LinearLayout.LayoutParams(size, size));
        return spinner;
    }
}
