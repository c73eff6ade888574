package pl.cyroza.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class SettingsTest {
    /** The shown view under root whose content description is this text, or null. */
    static View described(View root, String description) {
        if (root.isShown() && description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shown texts under root that match regex. */
    static List<String> matching(View root, String regex) {
        List<String> out = new ArrayList<>();
        for (String text : TestApp.texts(root)) if (text.matches(regex)) out.add(text);
        return out;
    }

    /** The colours of Start's six shortcut tiles, left to right. */
    private static List<Integer> tileColours(View root) throws ReflectiveOperationException {
        List<Integer> out = new ArrayList<>();
        if (root instanceof NeonTile) {
            Field hue = NeonTile.class.getDeclaredField("hue");
            hue.setAccessible(true);
            out.add(hue.getInt(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(tileColours(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void switchesChangeStartAndTheClockAndAreKeptOnANewStart() throws Exception {
        MainActivity activity = PlaylistTest.importPasted(PlaylistTest.PLAYLIST);
        activity.onBackPressed();
        TestApp.settle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(0xFF00BAFF, (int) tileColours(screen).get(0));
        assertTrue(TestApp.shows(activity, TestApp.text(R.string.latest_films)));
        assertTrue(TestApp.shows(activity, TestApp.text(R.string.latest_series)));
        assertEquals(1, matching(screen, "\\d{1,2}:\\d\\d\\s[AP]M").size());

        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.clock_12));
        assertEquals(1, matching(screen, "\\d\\d:\\d\\d").size());
        for (int label : new int[]{R.string.turquoise_tiles, R.string.latest_films, R.string.latest_series, R.string.show_quality}) {
            TestApp.click(activity, TestApp.text(label));
        }
        activity.onBackPressed();
        TestApp.settle();
        assertEquals(0xFF28D9EC, (int) tileColours(screen).get(0));
        assertEquals(1, matching(screen, "\\d\\d:\\d\\d").size());
        assertFalse(TestApp.shows(activity, TestApp.text(R.string.latest_films)));
        assertFalse(TestApp.shows(activity, TestApp.text(R.string.latest_series)));

        MainActivity again = TestApp.start("en").get();
        TestApp.waitFor(() -> TestApp.shows(again, TestApp.text(R.string.recent_channels)));
        View next = again.getWindow().getDecorView();
        assertEquals(0xFF28D9EC, (int) tileColours(next).get(0));
        assertEquals(1, matching(next, "\\d\\d:\\d\\d").size());
        assertFalse(TestApp.shows(again, TestApp.text(R.string.latest_films)));
        assertFalse(TestApp.shows(again, TestApp.text(R.string.latest_series)));
        TestApp.click(again, TestApp.text(R.string.settings));
        assertTrue(((Switch) TestApp.find(next, TestApp.text(R.string.show_quality))).isChecked());
        assertTrue(((Switch) TestApp.find(next, TestApp.text(R.string.turquoise_tiles))).isChecked());
        assertTrue(TestApp.shows(again, "MAC"));
        assertTrue(TestApp.shows(again, TestApp.text(R.string.key_short)));
        assertEquals(1, matching(next, "([0-9A-F]{2}:){5}[0-9A-F]{2}").size());
        assertEquals(1, matching(next, "[A-Za-z0-9_-]{16}").size());
    }
}
