/*
 * Drives the live-TV screen end to end under Robolectric in a landscape TV-sized configuration.
 * PlayerTest.loadPlaylist loads a playlist and a channel is picked. Remote-control key events sent
 * through PlayerTest.key then zap between channels, bring back the info bar and open the guide.
 * The menu then builds multi-view walls, and players counts the PlayerView instances inside the
 * wall dialog.
 */
package pl.cyroza.tv;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LiveTvTest {
    /**
     * Depth-first walk that adds every PlayerView at or below view to found and returns that same
     * list. A PlayerView that is also a ViewGroup still has its children searched.
     */
    private static List<PlayerView> players(View view, List<PlayerView> found) {
        if (view instanceof PlayerView) found.add((PlayerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) players(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void fullScreenZapsShowsInfoAndGuideAndOpensWalls() throws Exception {
        MainActivity main = PlayerTest.loadPlaylist();
        TestApp.pick(main, "One News");
        assertTrue(TestApp.shows(main, "One News    •    News\nMorning Brief"));
        PlayerTest.key(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(TestApp.shows(main, "Two News    •    News\nWeather Hour"));
        // Moving the main looper's clock 4 seconds ahead runs the delayed hide of the info bar,
        // which the message puts at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("the info bar hides after 3 s", TestApp.shows(main, "Two News    •    News\nWeather Hour"));
        PlayerTest.key(main, KeyEvent.KEYCODE_INFO);
        assertTrue(TestApp.shows(main, "Two News    •    News\nWeather Hour"));
        PlayerTest.key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(TestApp.shows(main, "One News    •    News\nMorning Brief"));

        // The guide opened by KEYCODE_GUIDE lets a channel be picked by name, and the info then
        // shows its name and group.
        PlayerTest.key(main, KeyEvent.KEYCODE_GUIDE);
        TestApp.pick(main, "Three News");
        assertTrue(TestApp.shows(main, "Three News    •    News"));

        PlayerTest.key(main, KeyEvent.KEYCODE_MENU);
        TestApp.pick(main, TestApp.text(R.string.multi));
        TestApp.pick(main, "2 × TV");
        List<PlayerView> two = players(TestApp.dialog(), new ArrayList<>());
        assertEquals(2, two.size());
        assertTrue(TestApp.find(TestApp.dialog(), "♪  Three News") != null);
        // runClock keeps advancing time until the first tile's player reports STATE_READY, so the
        // wall really started playback before it is closed.
        TestApp.runClock(() -> two.get(0).getPlayer().getPlaybackState() == Player.STATE_READY);
        // Back on the latest dialog closes the 2-tile wall, and settle lets that finish before the
        // ▦ button reopens the wall choice for 4 tiles.
        ShadowDialog.getLatestDialog().onBackPressed();
        TestApp.settle();
        TestApp.click(main, "▦");
        TestApp.pick(main, "4 × TV");
        assertEquals(4, players(TestApp.dialog(), new ArrayList<>()).size());
    }
}
