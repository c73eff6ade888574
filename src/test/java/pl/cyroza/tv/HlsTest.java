/*
 * Robolectric test of an HLS master playlist added by URL. The load toast must count one entry.
 * Search must find it, and clicking its cover must start PlayerActivity, whose ExoPlayer has to
 * reach the ready state with no error shown.
 */
package pl.cyroza.tv;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class HlsTest {
    /** An HLS master playlist added by URL is one entry; found by search, it plays in PlayerActivity. */
    @Test
    public void hlsPlaylistByUrlIsOneEntryThatPlays() throws Exception {
        MainActivity main = TestApp.loadPlaylist("/files/hls/master.m3u8", "Strumień HLS");
        assertEquals(TestApp.text(R.string.loaded, 1), ShadowToast.getTextOfLatestToast());

        // Back leaves the playlist view for the page that has the search field.
        main.onBackPressed();
        TestApp.settle();
        EditText search = TestApp.field(main.getWindow().getDecorView());
        search.setText("HLS");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor(() -> TestApp.shows(main, "Strumień HLS"));
        View cover = TestApp.find(main.getWindow().getDecorView(), "Strumień HLS");
        while (!cover.hasOnClickListeners()) cover = (View) cover.getParent();
        cover.performClick();
        PlayerActivity activity = TestApp.player(main).get();
        // The player is read from the activity's private field by reflection.
        ExoPlayer player = (ExoPlayer) TestApp.fieldValue(activity, "player");
        // Polls for up to 20 s of real time. Each round advances the main looper by 100 ms and
        // sleeps 5 ms so the loader threads can run.
        long end = System.currentTimeMillis() + 20_000;
        while (player.getPlaybackState() != Player.STATE_READY && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertFalse(TestApp.shows(activity, TestApp.text(R.string.play_error)));
    }
}
