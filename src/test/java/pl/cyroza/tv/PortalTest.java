package pl.cyroza.tv;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.RemotePortal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class PortalTest {
    @Before
    public void portal() throws Exception {
        RemotePortal.start();
    }

    /** The MAC and key the app shows on its empty Start page, which the owner types on the portal. */
    private static String[] device(MainActivity activity) {
        List<String> texts = TestApp.texts(activity.getWindow().getDecorView());
        return new String[]{texts.get(texts.indexOf("MAC") + 1),
                texts.get(texts.indexOf(TestApp.text(R.string.key_short)) + 1)};
    }

    @Test
    public void syncAndPollingImportTheOrderedPlaylists() {
        MainActivity activity = TestApp.start("en").get();
        String[] device = device(activity);
        RemotePortal.pair(device[0], device[1], "news");
        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.portal_sync));
        TestApp.waitFor(() -> TestApp.text(R.string.loaded, 2).equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        TestApp.click(activity, TestApp.text(R.string.live));
        TestApp.waitFor(() -> TestApp.shows(activity, "Portal News Two"));

        RemotePortal.pair(device[0], device[1], "films");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestApp.waitFor(() -> TestApp.shows(activity, "Portal Live Three"));
        assertEquals(List.of("news loading", "news ready", "films loading", "films ready"),
                RemotePortal.statuses(device[0]));
    }

    @Test
    public void anOrderThatCannotBeLoadedIsReportedAsAnError() {
        MainActivity activity = TestApp.start("en").get();
        String[] device = device(activity);
        RemotePortal.pair(device[0], device[1], "gone");
        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.portal_sync));
        // The app's own poll may take the order before the click does; either reports the error.
        TestApp.waitFor(() -> RemotePortal.statuses(device[0]).contains("gone error"));
        // The portal hears of the error before the app shows it, so the import is let finish here
        // rather than post its error dialog into the next test.
        TestApp.waitFor(() -> !(Boolean) TestApp.fieldValue(activity, "loading"));
        assertEquals(List.of("gone loading", "gone error"), RemotePortal.statuses(device[0]));
    }
}
