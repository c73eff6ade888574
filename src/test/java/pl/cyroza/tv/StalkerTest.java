/*
 * Imports a Stalker/MAG portal from the local StalkerPortal stub through the Playlists dialog. The
 * dialog first rejects a MAC with too few pairs and then accepts a padded, lowercase one. Live
 * channels, series and films then appear, and starting a film fullscreen sends the player an
 * intent whose "url" extra points at the stub's film file.
 */
package pl.cyroza.tv;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StalkerPortal;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class StalkerTest {
    private static void openSection(MainActivity activity, int label) {
        // Each section is reached by first clicking the back entry, whose label is "‹" and two
        // spaces before the back text, then the section's label.
        TestApp.click(activity, "‹  " + TestApp.text(R.string.back));
        TestApp.click(activity, TestApp.text(label));
    }

    /** Server and MAC (a malformed one first) -> live, films and series; a film plays through create_link. */
    @Test
    public void portalImportsLiveFilmsAndSeriesAndPlaysThroughCreateLink() throws Exception {
        StalkerPortal.start();
        MainActivity activity = TestApp.start("en").get();
        TestApp.click(activity, TestApp.text(R.string.playlists));
        TestApp.click(activity, "Xtream Codes  /  Stalker · MAG");
        TestApp.pick(activity, "Stalker / MAG");
        List<EditText> fields = TestApp.fields(TestApp.dialog(), new ArrayList<>());
        fields.get(0).setText(StalkerPortal.address());
        // Only five hex pairs are given, so the field's error must be the stalker_mac message and
        // nothing is loaded.
        fields.get(1).setText("00:1A:79:12:34");
        TestApp.click(activity, TestApp.text(R.string.load));
        assertEquals(TestApp.text(R.string.stalker_mac), String.valueOf(fields.get(1).getError()));
        // The test expects this form to load: it has a leading space and lowercase hex, but six
        // pairs.
        fields.get(1).setText(" 00:1a:79:12:34:56");
        TestApp.click(activity, TestApp.text(R.string.load));
        TestApp.waitFor(() -> TestApp.shows(activity, "Portal News"));
        assertTrue(TestApp.shows(activity, "Portal Sport"));
        openSection(activity, R.string.series);
        TestApp.waitFor(() -> TestApp.shows(activity, "Coastline"));
        openSection(activity, R.string.movies);
        TestApp.waitFor(() -> TestApp.shows(activity, "Paper Moon Road"));
        TestApp.pick(activity, "Harbour Lights");
        TestApp.click(activity, TestApp.text(R.string.fullscreen));
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        // The started intent is only read, not run, so this checks the address handed to the
        // player, not playback.
        assertEquals(StandIns.http("/files/stalker/film.mp4"), player.getStringExtra("url"));
    }
}
