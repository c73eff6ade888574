/*
 * Pastes M3U text straight into the add-playlist dialog and checks that only the live channels
 * reach the Live page, while the film entry stays off it.
 */
package pl.cyroza.tv;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class PlaylistTest {
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",Alpha News\nhttp://127.0.0.1:9/live/u/p/1.ts\n"
            + "#EXTINF:-1 group-title=\"News\",Beta News\nhttp://127.0.0.1:9/live/u/p/2.ts\n"
            + "#EXTINF:-1 group-title=\"Cinema\",Gamma Film\nhttp://127.0.0.1:9/movie/u/p/3.mp4\n"
            + "#EXTINF:-1 group-title=\"Shows\",Delta Show S01 E01\nhttp://127.0.0.1:9/series/u/p/4.mp4\n";

    /** Pastes playlist text into the add-playlist dialog from the empty Live page, then loads it. */
    static MainActivity importPasted(String playlist) {
        MainActivity activity = TestApp.start("en").get();
        EditText field = TestApp.addPlaylist(activity);
        field.setText(playlist);
        TestApp.click(activity, TestApp.text(R.string.load));
        // Alpha News, the first live entry, appearing is the sign that the import finished.
        TestApp.waitFor(() -> TestApp.shows(activity, "Alpha News"));
        return activity;
    }

    @Test
    public void pastedPlaylistFillsTheLivePage() {
        MainActivity activity = importPasted(PLAYLIST);
        assertTrue(TestApp.shows(activity, "Beta News"));
        assertFalse("films stay off the Live page", TestApp.shows(activity, "Gamma Film"));
    }
}
