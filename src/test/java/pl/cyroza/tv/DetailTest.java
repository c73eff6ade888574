package pl.cyroza.tv;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.XtreamPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class DetailTest {
    /** The player the app started, as the system would get it: its title. */
    private static String played(MainActivity main) {
        // peek waits without taking the Intent; getNextStartedActivity then takes it, so a later
        // call sees only the next start.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("name");
    }

    private static void search(MainActivity main, String query) {
        // Each search starts from the home page, whatever page the previous step left open.
        TestApp.home(main);
        LibraryTest.search(main, query);
    }

    /** Whether a series poster under root has its picture. */
    private static boolean poster(View root) {
        // Depth-first search that is true at the first SeriesPoster with a drawable; a poster
        // still without a picture does not end the search.
        if (root instanceof SeriesPoster) return ((SeriesPoster) root).getDrawable() != null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (poster(((ViewGroup) root).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void searchResultsPlayALiveChannelAndOpenFilmAndSeriesDetails() throws Exception {
        MainActivity main = LibraryTest.load();
        search(main, "harbour");
        TestApp.waitFor(() -> TestApp.shows(main, "Harbour News"));
        LibraryTest.press(main, "Harbour News");
        // A live channel from the results plays at once, with no detail dialog.
        assertEquals("Harbour News", played(main));

        search(main, "orbit");
        TestApp.waitFor(() -> TestApp.shows(main, "Quiet Orbit (2021)"));
        LibraryTest.press(main, "Quiet Orbit (2021)");
        // A film opens its detail dialog, recognised by its preview button, instead of playing.
        assertTrue(TestApp.inDialog(TestApp.text(R.string.play_preview)));
        ShadowDialog.getLatestDialog().onBackPressed();

        search(main, "keepers");
        TestApp.waitFor(() -> TestApp.shows(main, "Lighthouse Keepers S02 E01"));
        LibraryTest.press(main, "Lighthouse Keepers S02 E01");
        // An episode opens its show's detail, whose counts line is formatted with 2 and 3.
        TestApp.waitFor(() -> TestApp.inDialog(TestApp.text(R.string.series_counts, 2, 3)));
        assertTrue(TestApp.inDialog("Lighthouse Keepers"));
    }

    @Test
    public void movieDetailPlaysFullScreenAndInItsFrameAndItsStarTogglesTheFavourite() throws Exception {
        MainActivity main = LibraryTest.load();
        TestApp.page(main, R.string.movies);
        TestApp.pick(main, "Quiet Orbit (2021)");
        LibraryTest.press(main, TestApp.text(R.string.series_save));
        // The save button turns into the saved label once the film is a favourite.
        assertTrue(TestApp.inDialog(TestApp.text(R.string.series_saved)));
        LibraryTest.press(main, TestApp.text(R.string.play_preview));
        TestApp.runClock(() -> LibraryTest.playing(TestApp.dialog()));
        LibraryTest.press(main, TestApp.text(R.string.fullscreen));
        // Pressing fullscreen stops the preview frame before the player activity starts.
        assertFalse("the frame stops for the full screen player", LibraryTest.playing(TestApp.dialog()));
        assertEquals("Quiet Orbit (2021)", played(main));
        ShadowDialog.getLatestDialog().onBackPressed();

        TestApp.pick(main, TestApp.text(R.string.star_favorites));
        // The favourites star lists only the saved film, not the other film.
        TestApp.waitFor(() -> TestApp.shows(main, "Quiet Orbit (2021)") && !TestApp.shows(main, "Night Ferry (2020)"));
        TestApp.pick(main, "Quiet Orbit (2021)");
        LibraryTest.press(main, TestApp.text(R.string.series_saved));
        // Pressing the saved label removes the favourite and turns the button back into save, so
        // the list becomes empty after the dialog closes.
        assertTrue(TestApp.inDialog(TestApp.text(R.string.series_save)));
        ShadowDialog.getLatestDialog().onBackPressed();
        TestApp.waitFor(() -> TestApp.shows(main, TestApp.text(R.string.empty_category)));
    }

    @Test
    public void seriesDetailListsSeasonsAndEpisodesPlaysTheFirstAndStartShowsThePoster() throws Exception {
        MainActivity main = LibraryTest.load();
        TestApp.page(main, R.string.series);
        TestApp.pick(main, "Lighthouse Keepers");
        TestApp.waitFor(() -> TestApp.inDialog(TestApp.text(R.string.series_counts, 2, 3)));
        assertTrue(TestApp.inDialog("Lighthouse Keepers S01 E02"));
        assertFalse(TestApp.inDialog("Lighthouse Keepers S02 E01"));
        // The season button text is the season label followed by the number, here 2.
        LibraryTest.press(main, TestApp.text(R.string.season) + 2);
        TestApp.waitFor(() -> TestApp.inDialog("Lighthouse Keepers S02 E01"));
        assertFalse(TestApp.inDialog("Lighthouse Keepers S01 E02"));
        // The detail's play button starts the first episode of the first season, not the one on
        // show.
        LibraryTest.press(main, "\u25B6  PLAY");
        assertEquals("Lighthouse Keepers S01 E01", played(main));
        ShadowDialog.getLatestDialog().onBackPressed();

        TestApp.page(main, R.string.home);
        assertTrue(TestApp.shows(main, TestApp.text(R.string.latest_series)));
        // Once a series has played, the Start page lists latest series and loads its poster.
        TestApp.waitFor(() -> poster(main.getWindow().getDecorView()));
    }

    /** Logs in to the Xtream panel stand-in through the Playlists page. */
    private static MainActivity xtream() throws Exception {
        // The panel starts before the app so the login can reach it.
        XtreamPanel.start();
        MainActivity main = TestApp.start("en").get();
        TestApp.click(main, TestApp.text(R.string.playlists));
        TestApp.click(main, "Xtream Codes  /  Stalker · MAG");
        TestApp.pick(main, "Xtream Codes");
        TestApp.hinted(TestApp.dialog(), R.string.server_addr).setText(XtreamPanel.address());
        TestApp.hinted(TestApp.dialog(), R.string.login_user).setText("viewer");
        TestApp.hinted(TestApp.dialog(), R.string.login_pass).setText("view2pass");
        TestApp.click(main, TestApp.text(R.string.load));
        // A live channel from the panel showing marks the login and load as done.
        TestApp.waitFor(() -> TestApp.shows(main, "Orbit News"));
        return main;
    }

    @Test
    public void xtreamSeriesDetailTakesPlotPosterAndEpisodeTitlesFromThePanel() throws Exception {
        MainActivity main = xtream();
        TestApp.page(main, R.string.series);
        TestApp.pick(main, "Lantern Bay");
        // Plot, episode titles and running times (25 and 26 minutes) come from the panel, not from
        // the channel names.
        TestApp.waitFor(() -> TestApp.inDialog("Keepers of a lighthouse."));
        assertTrue(TestApp.inDialog("Lantern Bay S01 E01 - Arrival"));
        assertTrue(TestApp.inDialog(TestApp.text(R.string.episode_minutes, 25)));
        assertTrue(TestApp.inDialog("Lantern Bay S01 E02 - Storm"));
        assertTrue(TestApp.inDialog(TestApp.text(R.string.episode_minutes, 26)));
        ShadowDialog.getLatestDialog().onBackPressed();
        TestApp.page(main, R.string.home);
        TestApp.waitFor(() -> poster(main.getWindow().getDecorView()));
    }
}
