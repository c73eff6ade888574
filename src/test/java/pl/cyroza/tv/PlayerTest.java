/*
 * Covers PlayerActivity for films, series, live channels and the demo clip. loadPlaylist starts
 * the StandIns server and imports its player playlist, and film opens a movie full screen. exo
 * reads the activity's ExoPlayer, and key sends remote presses. Most tests wait with
 * TestApp.runClock until the player reaches a state before asserting. Documents serves files for
 * the subtitle picker through a content provider.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class PlayerTest {
    /** Starts the app and loads the stand-in's playlist by URL from the empty Start page. */
    static MainActivity loadPlaylist() throws Exception {
        // The server is started first, so any caller, LiveTvTest included, has it running before
        // the app fetches the playlist.
        StandIns.start();
        MainActivity main = TestApp.start("en").get();
        TestApp.click(main, TestApp.text(R.string.add_m3u));
        TestApp.field(TestApp.dialog()).setText(StandIns.http("/files/player/playlist.m3u"));
        TestApp.click(main, TestApp.text(R.string.load));
        TestApp.waitFor(() -> TestApp.shows(main, "One News"));
        return main;
    }

    static ExoPlayer exo(PlayerActivity activity) {
        // Reads PlayerActivity's field named player through TestApp.fieldValue, so that field's
        // name and type are tied to every test here.
        return (ExoPlayer) TestApp.fieldValue(activity, "player");
    }

    static void key(Activity activity, int code) {
        // Both ACTION_DOWN and ACTION_UP are sent so handlers on either phase see a whole press;
        // settle then runs the main-thread work they posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestApp.settle();
    }

    static ActivityController<PlayerActivity> film(MainActivity main, String name) {
        // Opens Movies, picks the title and presses fullscreen; TestApp.player returns the
        // controller of the PlayerActivity that click started.
        TestApp.page(main, R.string.movies);
        TestApp.pick(main, name);
        TestApp.click(main, TestApp.text(R.string.fullscreen));
        return TestApp.player(main);
    }

    @Test
    public void filmPlaysAndResumesWhereItWasLeft() throws Exception {
        MainActivity main = loadPlaylist();
        ActivityController<PlayerActivity> controller = film(main, "Blue Film");
        PlayerActivity activity = controller.get();
        assertTrue(TestApp.shows(activity, "Blue Film"));
        ExoPlayer exo = exo(activity);
        TestApp.runClock(() -> exo.getPlaybackState() == Player.STATE_READY);
        assertEquals("the stand-in's 30 s film is loaded", 30_000, exo.getDuration());
        // Playing on to at least 12 000 ms, then pause, stop and destroy, ends the session the way
        // the system would when leaving.
        TestApp.runClock(() -> exo.getCurrentPosition() >= 12_000);
        controller.pause().stop().destroy();

        TestApp.click(main, TestApp.text(R.string.fullscreen));
        // The resume button reads resume_from followed by 00:00:12, the 12 s reached before the
        // first session closed.
        TestApp.click(main, TestApp.text(R.string.resume_from) + "00:00:12");
        ExoPlayer resumed = exo(TestApp.player(main).get());
        TestApp.runClock(() -> resumed.getPlaybackState() == Player.STATE_READY);
        assertTrue(resumed.getCurrentPosition() >= 12_000);
    }

    @Test
    public void arrowsSeekAndBackCloses() throws Exception {
        MainActivity main = loadPlaylist();
        PlayerActivity activity = film(main, "Blue Film").get();
        ExoPlayer exo = exo(activity);
        TestApp.runClock(() -> exo.getPlaybackState() == Player.STATE_READY);
        long start = exo.getCurrentPosition();
        // DPAD_RIGHT must jump at least 10 000 ms ahead; the 300 ms idle lets the seek take effect
        // before the position is read.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(exo.getCurrentPosition() >= start + 10_000);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // DPAD_LEFT must bring the position back below start + 2 000 ms, so the two presses undo
        // each other within 2 s.
        assertTrue(exo.getCurrentPosition() < start + 2_000);
        assertFalse(activity.isFinishing());
        // isFinishing was false just before, so only the Back press can have closed the player.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextEpisodeFollowsAndTheLastOneClosesThePlayer() throws Exception {
        MainActivity main = loadPlaylist();
        TestApp.page(main, R.string.series);
        TestApp.pick(main, "Pink Show");
        View play = TestApp.find(TestApp.dialog(), "▶  PLAY");
        // The PLAY button is waited on until enabled before being clicked.
        TestApp.waitFor(play::isEnabled);
        play.performClick();
        PlayerActivity activity = TestApp.player(main).get();
        assertTrue(TestApp.shows(activity, "Pink Show S01 E01"));
        // With the clock running, E01 must be followed by E02, and when E02 ends the activity must
        // finish.
        TestApp.runClock(() -> TestApp.shows(activity, "Pink Show S01 E02"));
        TestApp.runClock(activity::isFinishing);
    }

    @Test
    public void missingStreamShowsTheErrorAndRetryTriesAgain() throws Exception {
        MainActivity main = loadPlaylist();
        PlayerActivity activity = film(main, "Lost Film").get();
        TestApp.runClock(() -> TestApp.shows(activity, TestApp.text(R.string.play_error)));
        // check_access, error_code and the Media3 name for a bad HTTP status are joined with no
        // separators.
        String code = TestApp.text(R.string.check_access) + TestApp.text(R.string.error_code)
                + "ERROR_CODE_IO_BAD_HTTP_STATUS";
        assertTrue(TestApp.shows(activity, code));
        TestApp.find(activity.getWindow().getDecorView(), TestApp.text(R.string.retry)).performClick();
        // Retry hides the error at once and returns the player to buffering; with time running,
        // the same failure is shown again.
        assertFalse(TestApp.shows(activity, TestApp.text(R.string.play_error)));
        assertEquals(Player.STATE_BUFFERING, exo(activity).getPlaybackState());
        TestApp.runClock(() -> TestApp.shows(activity, code));
    }

    /** Stands in for the document picker's provider: names and serves the files of one folder. */
    public static final class Documents extends ContentProvider {
        /**
         * Set by the subtitle test before the provider is registered; static because Robolectric
         * builds the provider instance itself.
         */
        static File folder;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets one row whose DISPLAY_NAME is the URI's last path segment, so the app
         * sees the file name it asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is resolved inside folder and opened read-only; a missing file
            // throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining members report no type and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Opens the player's subtitle menu with the remote's captions key and chooses item. */
    private static void subtitles(PlayerActivity activity, int item) {
        key(activity, KeyEvent.KEYCODE_CAPTIONS);
        TestApp.pick(activity, TestApp.text(item));
    }

    private static void pickDocument(PlayerActivity activity, String name) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents.test/" + name)));
        TestApp.settle();
    }

    private static int checked() {
        // Reads the checked row of the latest dialog, which must be an AlertDialog, and dismisses
        // it so the next menu opens on its own.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int choice = dialog.getListView().getCheckedItemPosition();
        dialog.dismiss();
        return choice;
    }

    @Test
    public void subtitleFileSizeAndColourAreChosenAndRemoved() throws Exception {
        // A valid SRT cue covering 0 to 30 s and a plain text file are written, then Documents is
        // registered before the app starts.
        Documents.folder = Files.createTempDirectory("documents").toFile();
        Files.writeString(new File(Documents.folder, "film.srt").toPath(), "1\n00:00:00,000 --> 00:00:30,000\nHello\n");
        Files.writeString(new File(Documents.folder, "film.txt").toPath(), "Hello\n");
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        MainActivity main = loadPlaylist();
        PlayerActivity activity = film(main, "Blue Film").get();
        ExoPlayer exo = exo(activity);
        TestApp.runClock(() -> exo.getPlaybackState() == Player.STATE_READY);
        subtitles(activity, R.string.sub_file);
        pickDocument(activity, "film.srt");
        // Loading the subtitle rebuilds playback, so success means ready again with a text track
        // selected.
        TestApp.runClock(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));

        subtitles(activity, R.string.sub_size);
        TestApp.pick(activity, "140%");
        subtitles(activity, R.string.sub_color);
        TestApp.pick(activity, TestApp.text(R.string.yellow));
        subtitles(activity, R.string.sub_size);
        // Reopening the menus checks the saved choices: 140% is row 2 of the size list and yellow
        // is row 1 of the colour list.
        assertEquals(2, checked());
        subtitles(activity, R.string.sub_color);
        assertEquals(1, checked());

        subtitles(activity, R.string.sub_remove);
        // Removing the subtitle must leave the player ready with no text track selected.
        TestApp.runClock(() -> exo.getPlaybackState() == Player.STATE_READY && !exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        subtitles(activity, R.string.sub_file);
        pickDocument(activity, "film.txt");
        // A .txt file is refused with the sub_bad toast.
        assertEquals(TestApp.text(R.string.sub_bad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureInPictureFromThePlayerButtonAndTheLiveMenu() throws Exception {
        MainActivity main = loadPlaylist();
        // The picture-in-picture system feature is enabled on the package manager shadow before
        // either request.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        TestApp.pick(main, "One News");
        // Only a MENU down event is dispatched here, unlike the full press key() sends.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        TestApp.settle();
        TestApp.pick(main, "Picture-in-Picture");
        PlayerActivity live = TestApp.player(main).get();
        TestApp.runClock(live::isInPictureInPictureMode);

        PlayerActivity film = film(main, "Blue Film").get();
        // The film player's PiP button enters picture-in-picture at once, with no clock advance
        // needed.
        TestApp.find(film.getWindow().getDecorView(), "PiP").performClick();
        assertTrue(film.isInPictureInPictureMode());
    }

    /** Counts the demo clip's automatic restarts. */
    private static void loops(PlayerActivity activity) {
        // The heading is app_name followed by test_heading, marking the player as showing the demo
        // clip.
        assertTrue(TestApp.shows(activity, TestApp.text(R.string.app_name) + TestApp.text(R.string.test_heading)));
        ExoPlayer exo = exo(activity);
        // A one-element array lets the anonymous listener count; each automatic transition, such
        // as the clip restarting, adds one.
        int[] rounds = {0};
        exo.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) rounds[0]++;
            }
        });
        // Two automatic restarts with the player still READY show the clip loops instead of
        // ending.
        TestApp.runClock(() -> rounds[0] >= 2);
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
    }

    @Test
    public void testPlayerLoopsTheDemoClipFromStartAndSettings() throws Exception {
        MainActivity main = TestApp.start("en").get();
        // The demo clip is opened twice, from the Start page button and from Settings via test_av,
        // and must loop both times.
        TestApp.click(main, TestApp.text(R.string.test_player));
        loops(TestApp.player(main).get());
        TestApp.click(main, TestApp.text(R.string.settings));
        TestApp.click(main, TestApp.text(R.string.test_av));
        loops(TestApp.player(main).get());
    }
}
