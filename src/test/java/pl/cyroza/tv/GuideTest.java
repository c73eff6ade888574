package pl.cyroza.tv;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class GuideTest {
    /** Whether the Live page's guide lines show this programme now and that one next. */
    private static boolean guide(MainActivity activity, String now, String next) {
        // (?s) lets .* cross newlines. The now title must end its line, and the next label must
        // begin the following one, each label followed by two spaces.
        String pattern = "(?s).*" + TestApp.text(R.string.epg_now) + "  .*" + now + "\n"
                + TestApp.text(R.string.epg_next) + "  .*" + next + ".*";
        return TestApp.texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.matches(pattern));
    }

    @Test
    public void playlistGuideShowsNowAndNextAndASettingsGuideOverridesIt() throws Exception {
        MainActivity activity = LoadingTest.importUrl();
        TestApp.waitFor(() -> guide(activity, "Morning Bulletin", "Weather Watch"));

        TestApp.page(activity, R.string.playlists);
        TestApp.click(activity, TestApp.text(R.string.epg_source));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = TestApp.field(dialog.getWindow().getDecorView());
        field.setText("guide please");
        TestApp.click(activity, TestApp.text(android.R.string.ok));
        assertTrue(dialog.isShowing());
        // A bad address keeps the dialog open and puts the bad_url error on the field instead of
        // closing.
        assertEquals(TestApp.text(R.string.bad_url), String.valueOf(field.getError()));
        field.setText(StandIns.http("/files/late-guide.xml"));
        TestApp.click(activity, TestApp.text(android.R.string.ok));

        TestApp.page(activity, R.string.live);
        TestApp.waitFor(() -> guide(activity, "Late Edition", "Harbour Talk"));
    }
}
