/*
 * Robolectric test of the speed test dialog opened from Settings. The first run happens while the
 * stub speed server is not started and must show the error text. The test then starts SpeedTest
 * and presses the retry button, and a result line must appear.
 */
package pl.cyroza.tv;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.SpeedTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class ConnectionDialogTest {
    @Test
    public void speedTestShowsAnErrorWhileTheServerIsDownThenLatencySpeedAndVerdict() throws Exception {
        MainActivity activity = TestApp.start("en").get();
        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.speed_title));
        View dialog = TestApp.dialog();
        TestApp.click(activity, TestApp.text(R.string.speed_start));
        TestApp.waitFor(() -> TestApp.find(dialog, TestApp.text(R.string.speed_error)) != null);

        SpeedTest.start();
        TestApp.click(activity, TestApp.text(R.string.speed_again));
        String verdicts = TestApp.text(R.string.speed_low) + "|" + TestApp.text(R.string.speed_mid) + "|"
                + TestApp.text(R.string.speed_fhd) + "|" + TestApp.text(R.string.speed_fast);
        // The dots in the verdict texts are escaped so they match literally. The whole pattern is
        // one line with a decimal Mbit/s speed and a whole-number latency, then a newline and
        // exactly one of the four verdicts.
        String result = "Speed: [0-9.]+ Mbit/s · Latency: \\d+ ms\n(" + verdicts.replace(".", "\\.") + ")";
        TestApp.waitFor(() -> !SettingsTest.matching(dialog, result).isEmpty());
    }
}
