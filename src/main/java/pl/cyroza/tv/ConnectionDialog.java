/*
 * Shows a modal with a speed gauge, a result image and a status line, and runs a ConnectionTest on
 * the shared executor when Start is pressed. active and job are the shared state. start refuses to
 * run while active is set, and the progress and result callbacks posted to the UI thread apply
 * only while active still points at their own test. Dismissing the dialog cancels the test,
 * interrupts the worker and clears active, so late callbacks are ignored.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Download-speed modal showing a live gauge while the given endpoint is measured. */
final class ConnectionDialog {
    private final Activity activity;
    private final ExecutorService workers;
    private final String endpoint;
    private final AlertDialog dialog;
    private final SpeedGauge gauge;
    private final ImageView mascot;
    private final TextView status;
    private Future<?> job;
    private ConnectionTest active;

    ConnectionDialog(Activity activity, ExecutorService workers, String endpoint) {
        this.activity = activity;
        this.workers = workers;
        this.endpoint = endpoint;
        LinearLayout content = TvUi.column(activity);
        int pad = TvUi.dp(activity, 20);
        content.setPadding(pad, pad / 2, pad, 0);
        content.addView(TvUi.text(activity, activity.getString(R.string.speed_hint), 15, TvUi.MUTED));
        LinearLayout measurement = TvUi.row(activity);
        content.addView(measurement);
        gauge = new SpeedGauge(activity);
        measurement.addView(gauge, new LinearLayout.LayoutParams(0, TvUi.dp(activity, 132), 2));
        mascot = new ImageView(activity);
        mascot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        measurement.addView(mascot, new LinearLayout.LayoutParams(
                0, TvUi.dp(activity, 118), 1));
        status = TvUi.bold(activity, "", 17, TvUi.TEXT);
        content.addView(status);
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.speed_title).setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.speed_start, null).create();
        // Replaces the positive button's click listener after show, so pressing Start runs the
        // test instead of the AlertDialog default of dismissing.
        dialog.setOnShowListener(ignored -> {
            Button start = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            start.setOnClickListener(v -> start());
            start.requestFocus();
        });
        dialog.setOnDismissListener(ignored -> {
            if (active != null) active.cancel();
            active = null;
            if (job != null) job.cancel(true);
        });
    }

    void show() { dialog.show(); }
    void close() { dialog.dismiss(); }

    private void start() {
        // Ignores presses while a test is still running.
        if (active != null) return;
        ConnectionTest test = new ConnectionTest(endpoint);
        active = test;
        // Disables Start and moves focus to Cancel so the D-pad keeps an enabled target.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        gauge.speed(0);
        mascot.setImageDrawable(null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        status.setText(R.string.speed_latency);
        job = workers.submit(() -> {
            // -1 marks a failed measurement, which leaves the gauge and image untouched.
            double measuredSpeed = -1;
            String message;
            try {
                // Progress arrives on the worker thread and is posted to the UI thread. The active
                // check drops updates from a test that was cancelled or replaced.
                ConnectionTest.Result result = test.measure(speed -> activity.runOnUiThread(() -> {
                    if (active != test) return;
                    gauge.speed(speed);
                    status.setText(R.string.speed_downloading);
                }));
                measuredSpeed = result.mbps;
                // Thresholds in Mbps are under 3 low, under 5 mid, under 15 fhd, and otherwise
                // fast; for example, 12 Mbps selects speed_fhd.
                int verdict = measuredSpeed < 3 ? R.string.speed_low
                        : measuredSpeed < 5 ? R.string.speed_mid
                        : measuredSpeed < 15 ? R.string.speed_fhd : R.string.speed_fast;
                message = activity.getString(R.string.speed_result,
                        result.mbps, result.latencyMs) + "\n" + activity.getString(verdict);
            } catch (IOException exception) {
                message = activity.getString(R.string.speed_error);
            }
            double finalSpeed = measuredSpeed;
            String finalMessage = message;
            activity.runOnUiThread(() -> {
                // Skips the update when the test was cancelled, was superseded, or its dialog has
                // closed.
                if (active != test || !dialog.isShowing()) return;
                active = null;
                job = null;
                status.setText(finalMessage);
                if (finalSpeed >= 0) {
                    gauge.speed(finalSpeed);
                    // The image tiers differ from the text tiers: below 3, below 15, and
                    // otherwise; for example, 12 Mbps shows net_pose_1.
                    mascot.setImageResource(finalSpeed < 3 ? R.drawable.net_pose_0
                            : finalSpeed < 15 ? R.drawable.net_pose_1 : R.drawable.net_pose_2);
                }
                Button start = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                start.setEnabled(true);
                // The button is re-enabled and relabelled so the test can be repeated.
                start.setText(R.string.speed_again);
                start.requestFocus();
            });
        });
    }
}
