package pl.cyroza.tv;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class SettingsTest {
    /** The shown view under root whose content description is this text, or null. */
    static View described(View root, String description) {
        // String.valueOf turns a missing description into the text "null", so the comparison never
        // fails on null. A hidden parent is still walked, but its children are not shown either,
        // so nothing under it matches.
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
        // String.matches needs the whole text to fit the pattern, so "9:41 PM" passes
        // "\\d{1,2}:\\d\\d\\s[AP]M" but a longer label that contains a time does not.
        for (String text : TestApp.texts(root)) if (text.matches(regex)) out.add(text);
        return out;
    }

    /** The colours of Start's six shortcut tiles, left to right. */
    private static List<Integer> tileColours(View root) throws ReflectiveOperationException {
        List<Integer> out = new ArrayList<>();
        // A NeonTile's own children are not searched, so each tile adds exactly one hue, in
        // depth-first child order.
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
        // Before any switch is touched, exactly one shown text reads like a 12-hour time such as
        // "9:41 PM".
        assertEquals(1, matching(screen, "\\d{1,2}:\\d\\d\\s[AP]M").size());

        TestApp.click(activity, TestApp.text(R.string.settings));
        // The clock changes at once, on the same decor view, before leaving Settings: exactly one
        // text now fits "\\d\\d:\\d\\d", as in "21:41".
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

        // start calls newProcess, which clears the app's static fields first, so every value
        // checked below must come from what the app stored.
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
        // One text must have six uppercase hex pairs joined by colons, like "00:1A:79:12:34:56".
        // The next check wants exactly one text of 16 letters, digits, underscores or hyphens.
        assertEquals(1, matching(next, "([0-9A-F]{2}:){5}[0-9A-F]{2}").size());
        assertEquals(1, matching(next, "[A-Za-z0-9_-]{16}").size());
    }

    /** The player keeps the decoders it found for the whole run; the next test finds them anew. */
    @After
    public void forgetDecoders() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Plays Blue Film and waits until the player knows its video format. */
    private static ActivityController<PlayerActivity> blueFilm(MainActivity main) {
        ActivityController<PlayerActivity> player = PlayerTest.film(main, "Blue Film");
        ExoPlayer exo = PlayerTest.exo(player.get());
        // runClock moves the main looper on in 100 ms steps for up to 30 seconds, until the player
        // reports a video format.
        TestApp.runClock(() -> exo.getVideoFormat() != null);
        return player;
    }

    @Test
    public void showQualityPutsTheFilmsSizeAndRateInThePlayerHeading() throws Exception {
        // Robolectric lists no decoders; one for H.264 lets the player select the film's video track.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // The cache is cleared after the codec is added, so this run's decoder lookup sees it.
        MediaCodecUtil.clearDecoderInfoCache();
        MainActivity main = PlayerTest.loadPlaylist();
        ActivityController<PlayerActivity> plain = blueFilm(main);
        assertTrue(TestApp.shows(plain.get(), "Blue Film"));
        plain.pause().stop().destroy();

        TestApp.page(main, R.string.settings);
        TestApp.click(main, TestApp.text(R.string.show_quality));
        PlayerActivity shown = blueFilm(main).get();
        // The heading shows the film's own size and frame rate, set off by three spaces, a middle
        // dot and three spaces. It does not show the 1920 × 1080 the decoder was declared with.
        assertTrue(TestApp.shows(shown, "Blue Film   ·   64 × 36   ·   1 FPS"));
    }
}
