/*
 * Checks the update bell against releases announced by ReleaseFeed. publish writes a properties
 * file and points the standin.release system property at it. Moving the main looper's clock on by
 * 15 minutes then lets the app see the new release. assertRings checks the bell's red filter and
 * focus animation, and update goes through the dialog and transition to the ACTION_VIEW intent it
 * opens.
 */
package pl.cyroza.tv;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ReleaseFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class ReleaseTest {
    /**
     * Properties file under target that publish rewrites; its path is handed over in the
     * standin.release property.
     */
    private static final Path FEED = Paths.get("target/release-test.properties");

    /** The release the feed stand-in announces from now on. */
    private static void publish(int versionCode, String name, String destination) throws Exception {
        // Every call rewrites the whole file, so only the latest publish is announced.
        Files.writeString(FEED, "versionCode=" + versionCode + "\nversionName=" + name
                + "\ndestination=" + destination + "\nplayPackage=pl.cyroza.tv\n");
        System.setProperty("standin.release", FEED.toString());
    }

    @After
    public void unpublish() {
        // Clearing the property after each test keeps a later test from seeing this test's
        // release.
        System.clearProperty("standin.release");
    }

    /** A pending release turns the bell red, and moving onto the bell rings it. */
    private static void assertRings(View bell, boolean rings) {
        // A colour filter means the red bell. Focus is cleared so requestFocus is a real move onto
        // it, and the animation is cleared for the next check.
        assertEquals(rings, ((ImageButton) bell).getColorFilter() != null);
        bell.clearFocus();
        assertTrue(bell.requestFocus());
        assertEquals(rings, bell.getAnimation() != null);
        bell.clearAnimation();
    }

    /** Opens the bell, accepts the update, lets the transition play and returns what it opened. */
    private static Intent update(MainActivity activity, View bell, String name) {
        bell.performClick();
        TestApp.settle();
        assertNotNull(TestApp.find(TestApp.dialog(),
                TestApp.text(R.string.update_question, name)));
        TestApp.click(activity, "OK");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child added to the content view must be the transition described as
        // update_title.
        assertEquals(TestApp.text(R.string.update_title),
                content.getChildAt(content.getChildCount() - 1).getContentDescription());
        // Nothing is started before the transition runs; 3 s of main-looper time let it finish,
        // after which one ACTION_VIEW intent is expected.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }

    @Test
    public void newerReleaseRingsTheBellAndOpensTheStoreOrTheApkAnOlderOneQuietsIt() throws Exception {
        ReleaseFeed.start();
        publish(21, "0.4.0", "googlePlay");
        MainActivity activity = TestApp.start("en").get();
        View screen = activity.getWindow().getDecorView();
        TestApp.waitFor(() -> SettingsTest.described(screen, TestApp.text(R.string.update_title)) != null);
        View bell = SettingsTest.described(screen, TestApp.text(R.string.update_title));
        assertRings(bell, true);
        // Version 21 with destination googlePlay opens a market: URI for the playPackage from the
        // file.
        assertEquals("market://details?id=pl.cyroza.tv", update(activity, bell, "0.4.0").getDataString());

        activity.onBackPressed();
        publish(20, "0.3.8-alpha", "googlePlay");
        // Fifteen minutes of clock let the app read version 20, which is lower, so the bell must
        // go back to notifications and stop ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        TestApp.waitFor(() -> TestApp.text(R.string.notifications).contentEquals(bell.getContentDescription()));
        assertRings(bell, false);

        publish(22, "0.4.1", "website");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        TestApp.waitFor(() -> TestApp.text(R.string.update_title).contentEquals(bell.getContentDescription()));
        // Version 22 with destination website opens the APK download address instead of the store.
        assertEquals("https://updates.example/downloads/player.apk", update(activity, bell, "0.4.1").getDataString());
    }
}
