/*
 * Shows a dialog pinned to the bottom of the screen with a programme grid covering three half-hour
 * slots for the given channels. A header row shows the label and the three slot start times. Each
 * list row splits the 90-minute window into cells whose widths follow their durations. A repeating
 * tick redraws the rows every 30 seconds so the highlight follows the clock, and it closes the
 * dialog once the window has passed. Dismissing removes the tick, and a row click dismisses first
 * and then passes the clicked index into `shown` to the `Pick` handler.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import pl.cyroza.tv.core.Channel;

final class ScheduleGrid {
    interface Pick {
        void at(int index);
    }

    private static final long STEP = 30L * 60_000L;
    /**
     * Epoch milliseconds rounded down to a multiple of STEP (1,800,000 ms). Every header time,
     * cell and the tick's expiry test are measured from this fixed value.
     */
    private long origin = System.currentTimeMillis() / STEP * STEP;

    final Dialog dialog;
    final BaseAdapter adapter;
    private final ListView list;
    private final Runnable tick = new Runnable() {
        public void run() {
            // the grid spans three slots from origin; close it once they have passed
            if (System.currentTimeMillis() >= origin + 3L * STEP) {
                dialog.dismiss();
                return;
            }
            adapter.notifyDataSetChanged();
            // The tick reschedules itself, so it keeps running until the expiry check or the
            // dismiss listener stops it.
            list.postDelayed(this, 30_000L);
        }
    };

    ScheduleGrid(MainActivity ctx, List<Channel> shown, Pick handler) {
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = TvUi.column(ctx);
        int pad = TvUi.dp(ctx, 12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(0xf6111821);

        LinearLayout times = TvUi.row(ctx);
        panel.addView(times);
        times.addView(TvUi.bold(ctx, ctx.getString(R.string.epg_grid), 15,
                        TvUi.BLUE),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        for (int i = 0; i < 3; i++) {
            times.addView(TvUi.bold(ctx, TvUi.clock(ctx).format(
                            new Date(origin + i * STEP)), 13,
                            TvUi.SOFT),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        list = new ListView(ctx);
        panel.addView(list, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1f));
        list.setScrollbarFadingEnabled(false);
        adapter = new BaseAdapter() {
            public int getCount() {
                return shown.size();
            }

            public Object getItem(int pos) {
                return shown.get(pos);
            }

            public long getItemId(int pos) {
                return pos;
            }

            public View getView(int pos, View reuse, ViewGroup parent) {
                Channel item = shown.get(pos);
                // A recycled row still holds the previous channel's cells, so the clear on the
                // next line is required before rebuilding.
                LinearLayout row = reuse == null
                        ? TvUi.row(ctx) : (LinearLayout) reuse;
                row.removeAllViews();
                TextView name = TvUi.bold(ctx, item.name, 13,
                        TvUi.TEXT);
                name.setMaxLines(2);
                row.addView(name, new LinearLayout.LayoutParams(
                        0, TvUi.dp(ctx, 43), 1f));
                LinearLayout track = TvUi.row(ctx);
                row.addView(track, new LinearLayout.LayoutParams(
                        0, MATCH_PARENT, 3f));
                String fallback = ctx.guideText(item);
                List<GuideService.Programme> schedule =
                        ctx.schedules.programs(item);
                // `cursor` marks how much of the window is already filled. Programmes ending at or
                // before it are skipped, and the loop stops at the first one starting at or after
                // `end`. Example: with the window 10:00–11:30 and one programme 10:15–11:00, a
                // blank 15-minute cell (weight 0.5) comes first, then the title cell (weight 1.5),
                // then a blank trailing cell (weight 1.0).
                long cursor = origin;
                long end = origin + 3L * STEP;
                long now = System.currentTimeMillis();
                for (int j = 0; j < schedule.size(); j++) {
                    GuideService.Programme program = schedule.get(j);
                    long stop = GuideService.end(schedule, j);
                    if (stop <= cursor) {
                        continue;
                    }
                    if (program.start >= end) {
                        break;
                    }
                    long begin = Math.max(cursor, program.start);
                    if (begin > cursor) {
                        segment(ctx, track, "", begin - cursor, false);
                    }
                    cursor = Math.min(end, stop);
                    // Only a positive length makes a cell; the active flag is set while `now` lies
                    // in [start, stop).
                    if (cursor > begin) {
                        segment(ctx, track, program.title, cursor - begin,
                                program.start <= now && now < stop);
                    }
                    if (cursor >= end) {
                        break;
                    }
                }
                if (cursor < end) {
                    // The fallback guide text appears only when no programme filled any part of
                    // the window; a trailing gap after programmes stays blank.
                    segment(ctx, track, cursor == origin ? fallback : "",
                            end - cursor, false);
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((AdapterView<?> parent, View view,
                                     int pos,
                                     long id) -> {
            // Dismissing fires the listener that cancels the tick before the handler acts on the
            // chosen position.
            dialog.dismiss();
            handler.at(pos);
        });
        dialog.setContentView(panel);
        dialog.setOnDismissListener((DialogInterface gone) ->
                list.removeCallbacks(tick));
        dialog.show();
        Window window = dialog.getWindow();
        window.setDimAmount(0.18f);
        window.setGravity(Gravity.BOTTOM);
        // The window height is 57% of the screen height.
        window.setLayout(MATCH_PARENT,
                ctx.getResources().getDisplayMetrics().heightPixels * 57 / 100);
        list.requestFocus();
        // The first refresh comes 30 seconds after opening.
        list.postDelayed(tick, 30_000L);
    }

    // the cell width is proportional to its duration in slots
    private static void segment(MainActivity ctx, LinearLayout row,
                                String label, long span, boolean active) {
        TextView cell = TvUi.text(ctx, label, 12, TvUi.TEXT);
        cell.setTextColor(active
                ? TvUi.BLUE : TvUi.MUTED);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setMaxLines(2);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setBackground(TvUi.bg(ctx, active
                        ? TvUi.ACTIVE : TvUi.PANEL, TvUi.BORDER,
                4));
        cell.setPadding(TvUi.dp(ctx, 4), 0, 0, 0);
        // The three slots add up to a track weight of 3, so 45 minutes (2,700,000 ms) gives a
        // weight of 1.5 out of 3.
        row.addView(cell, new LinearLayout.LayoutParams(
                0, MATCH_PARENT, (float) span / STEP));
    }
}
