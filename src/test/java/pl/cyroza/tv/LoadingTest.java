/*
 * Checks the three ways a playlist enters the app: a typed address fetched from the StandIns HTTP
 * server, a file returned by the document picker, and a catalog restored on a fresh start. All
 * runs share the server path PLAYLIST. Each ends by waiting for the Live page to list a channel
 * and reading the latest toast. importUrl gives other tests a one-call way to reach a loaded
 * catalog.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LoadingTest {
    /**
     * Path joined to the server's base address by StandIns.http; both the typed-address and the
     * file-picker tests fetch it.
     */
    static final String PLAYLIST = "/files/playlist.m3u";

    /** Adds the stand-in's playlist by its address and waits for the Live page to list it. */
    static MainActivity importUrl() throws Exception {
        return TestApp.loadPlaylist(PLAYLIST, "Harbour News");
    }

    @Test
    public void playlistByUrlFillsTheLivePageAndAMalformedUrlKeepsTheDialog() throws Exception {
        StandIns.start();
        MainActivity activity = TestApp.start("en").get();
        EditText field = TestApp.addPlaylist(activity);
        // Captured before loading so the same dialog can be checked to stay open after the
        // malformed address is rejected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        field.setText("not an address");
        TestApp.click(activity, TestApp.text(R.string.load));
        assertTrue(dialog.isShowing());
        // String.valueOf turns a missing error into the text "null", so the assertion fails with a
        // message instead of throwing.
        assertEquals(TestApp.text(R.string.bad_url), String.valueOf(field.getError()));
        field.setText(StandIns.http(PLAYLIST));
        TestApp.click(activity, TestApp.text(R.string.load));
        TestApp.waitFor(() -> TestApp.shows(activity, "Harbour News"));
        assertTrue(TestApp.shows(activity, "Valley Music"));
        assertFalse("films stay off the Live page", TestApp.shows(activity, "Quiet Orbit (2021)"));
        // The loaded toast is formatted with 4, the count this playlist is expected to produce,
        // even though the film is kept off the Live page.
        assertEquals(TestApp.text(R.string.loaded, 4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistFileFromTheDocumentPickerFillsTheLivePage() throws Exception {
        StandIns.start();
        MainActivity activity = TestApp.start("en").get();
        TestApp.addPlaylist(activity);
        TestApp.click(activity, TestApp.text(R.string.choose_file));
        // The Choose-file button must start an ACTION_OPEN_DOCUMENT request for a result; the test
        // answers that request itself.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The same playlist is downloaded into the cache directory so the answer can carry a file:
        // URI pointing at a real file.
        File saved = new File(activity.getCacheDir(), "saved.m3u");
        try (InputStream in = new URL(StandIns.http(PLAYLIST)).openStream()) {
            Files.write(saved.toPath(), in.readAllBytes());
        }
        // Delivering RESULT_OK with the file URI as data plays the part of the picker returning a
        // chosen document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        TestApp.waitFor(() -> TestApp.shows(activity, "Harbour News"));
        assertEquals(TestApp.text(R.string.loaded, 4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newStartRestoresTheCatalogRefreshReloadsItAndRemoveClearsIt() throws Exception {
        // importUrl starts the server and loads the catalog. The second activity start must then
        // restore it without another import.
        importUrl();
        MainActivity restarted = TestApp.start("en").get();
        TestApp.click(restarted, TestApp.text(R.string.live));
        TestApp.waitFor(() -> TestApp.shows(restarted, "Harbour News"));

        TestApp.page(restarted, R.string.playlists);
        // The toast count is recorded before Refresh, so the wait ends only on a new toast and not
        // on the one the import left.
        int toasts = ShadowToast.shownToastCount();
        TestApp.click(restarted, TestApp.text(R.string.refresh));
        TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(TestApp.text(R.string.loaded, 4), ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.shows(restarted, "Harbour News"));

        TestApp.page(restarted, R.string.playlists);
        TestApp.click(restarted, TestApp.text(R.string.remove_source));
        TestApp.click(restarted, TestApp.text(R.string.remove));
        // After Remove the playlists page shows no_playlist, and a fresh start must offer
        // add_playlist on the Live page instead of the old channels.
        assertTrue(TestApp.shows(restarted, TestApp.text(R.string.no_playlist)));
        MainActivity again = TestApp.start("en").get();
        TestApp.click(again, TestApp.text(R.string.live));
        TestApp.waitFor(() -> TestApp.shows(again, TestApp.text(R.string.add_playlist)));
        assertFalse(TestApp.shows(again, "Harbour News"));
    }
}
