/*
 * Robolectric tests of browsing the library playlist: category lists with counts on each page,
 * search inside a category, favourites and recent channels, and organising Live groups and
 * stations so the changes survive a new start. It also provides load, hold, press, playing and
 * search, which DetailTest uses. press and clickable find a control by its text in the shown view
 * tree.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LibraryTest {
    /** Starts the app and adds the stand-in's library playlist by URL; the Live page then lists it. */
    static MainActivity load() throws Exception {
        return TestApp.loadPlaylist("/files/library/library.m3u", "Harbour News");
    }

    /** Holds OK on the row showing text. */
    static void hold(Activity activity, String text) {
        // A long click stands in for holding OK, and settle lets the resulting menu or toast
        // appear.
        TestApp.row(activity, text).performLongClick();
        TestApp.settle();
    }

    /** Clicks the shown view with this text that reacts to clicks, or the card holding it. */
    static void press(Activity activity, String text) {
        View view = clickable(TestApp.root(activity), text, null);
        assertNotNull("No button \"" + text + "\" among " + TestApp.texts(TestApp.root(activity)), view);
        view.performClick();
        TestApp.settle();
    }

    /**
     * Depth-first walk that skips hidden subtrees. holder is the nearest ancestor with a click
     * listener on the current path, and a TextView with exactly this text returns that holder, or
     * itself if it has a listener. Matching text with no clickable ancestor is passed over, and
     * the first match in child order wins.
     */
    private static View clickable(View view, String text, View holder) {
        if (!view.isShown()) return null;
        if (view.hasOnClickListeners()) holder = view;
        // contentEquals compares the characters, so styled text still matches a plain string.
        if (holder != null && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return holder;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text, holder);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a video surface under root is playing. */
    static boolean playing(View root) {
        // A surface with no player attached counts as not playing.
        if (root instanceof PlayerView) return ((PlayerView) root).getPlayer() != null && ((PlayerView) root).getPlayer().isPlaying();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (playing(((ViewGroup) root).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Types into the page's search field and presses the keyboard's search key. */
    static void search(MainActivity main, String query) {
        EditText field = TestApp.field(main.getWindow().getDecorView());
        field.setText(query);
        // The search action is sent as if the keyboard's search key was pressed; typing alone does
        // not search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.settle();
    }

    private static List<String> texts(MainActivity main) {
        return TestApp.texts(main.getWindow().getDecorView());
    }

    @Test
    public void pagesListCategoriesWithCountsAndSearchNarrowsACategory() throws Exception {
        MainActivity main = load();
        // Category labels are the name, two spaces and the entry count; All counts all five
        // entries.
        for (String category : new String[]{"All  5", "News  2", "Sport  1", "Football  1", "Kids  1"}) {
            assertTrue(category + " in " + texts(main), TestApp.shows(main, category));
        }
        TestApp.pick(main, "News  2");
        TestApp.waitFor(() -> !TestApp.shows(main, "Arena Sport"));
        assertTrue(TestApp.shows(main, "Coast News"));
        search(main, "coast");
        TestApp.waitFor(() -> !TestApp.shows(main, "Harbour News"));
        assertTrue(TestApp.shows(main, "Coast News"));
        search(main, "weather");
        // A search with no match inside News shows the empty-category text.
        TestApp.waitFor(() -> TestApp.shows(main, TestApp.text(R.string.empty_category)));

        TestApp.page(main, R.string.movies);
        assertTrue(TestApp.shows(main, "Films  2"));
        TestApp.pick(main, "Drama  1");
        TestApp.waitFor(() -> !TestApp.shows(main, "Quiet Orbit (2021)"));
        assertTrue(TestApp.shows(main, "Night Ferry (2020)"));
        // A category the catalog no longer has, such as one from before a refresh, is not in the list.
        List<?> groups = (List<?>) TestApp.fieldValue(TestApp.fieldValue(main, "browse"), "groupNames");
        assertEquals(-1, groups.indexOf("Westerns"));
        assertEquals("Drama", groups.get(groups.indexOf("Drama")));

        TestApp.page(main, R.string.series);
        TestApp.pick(main, "Series  1");
        TestApp.waitFor(() -> TestApp.shows(main, "Lighthouse Keepers"));

        TestApp.page(main, R.string.sport);
        assertTrue(TestApp.shows(main, "Sport  1"));
        TestApp.pick(main, "Football  1");
        TestApp.waitFor(() -> !TestApp.shows(main, "Arena Sport"));
        assertTrue(TestApp.shows(main, "Pitch Football"));

        TestApp.page(main, R.string.kids);
        TestApp.pick(main, "Kids  1");
        TestApp.waitFor(() -> TestApp.shows(main, "Cartoon Corner"));
        assertFalse(TestApp.shows(main, "Harbour News"));
    }

    @Test
    public void starredEntriesGoToFavouritesAndPlayedChannelsToRecent() throws Exception {
        MainActivity main = load();
        // The first star on the Live page belongs to Harbour News, as the favourites check below
        // relies on.
        press(main, TestApp.text(R.string.star_favorites));
        assertEquals(TestApp.text(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        TestApp.page(main, R.string.movies);
        // A long press on a film also adds it to favourites, with the same toast.
        hold(main, "Quiet Orbit (2021)");
        assertEquals(TestApp.text(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        TestApp.page(main, R.string.favorites);
        TestApp.waitFor(() -> TestApp.shows(main, "Quiet Orbit (2021)"));
        assertTrue(TestApp.shows(main, "Harbour News"));
        assertFalse(TestApp.shows(main, "Coast News"));

        TestApp.page(main, R.string.live);
        TestApp.pick(main, "Coast News");
        // Picking a channel plays it in the page, and the clock runs until it plays.
        TestApp.runClock(() -> playing(main.getWindow().getDecorView()));
        main.onBackPressed();
        TestApp.page(main, R.string.home);
        assertTrue(TestApp.shows(main, TestApp.text(R.string.recent_channels)));
        assertTrue(texts(main).toString(), TestApp.shows(main, "Coast News"));
        TestApp.page(main, R.string.recent);
        TestApp.waitFor(() -> TestApp.shows(main, "Coast News"));
        assertFalse(TestApp.shows(main, "Harbour News"));
    }

    private static boolean before(MainActivity main, String first, String second) {
        List<String> shown = texts(main);
        // contains is checked first because a missing first item gives index -1, which would pass
        // the comparison; a missing second item gives -1 and fails it.
        return shown.contains(first) && shown.indexOf(first) < shown.indexOf(second);
    }

    @Test
    public void liveOrganisingHidesAndMovesGroupsMovesStationsAndKeepsListsOnANewStart() throws Exception {
        MainActivity main = load();
        TestApp.click(main, TestApp.text(R.string.edit_groups));
        TestApp.pick(main, "Kids");
        // Kids is marked in the group editor and, after OK, is hidden from the list.
        TestApp.click(main, TestApp.text(android.R.string.ok));
        assertFalse(TestApp.shows(main, "Kids  1"));
        hold(main, "Football  1");
        // Move up on Football puts it above Sport, its neighbour in the list.
        TestApp.pick(main, TestApp.text(R.string.move_up));
        assertTrue(before(main, "Football  1", "Sport  1"));
        TestApp.pick(main, "News  2");
        TestApp.waitFor(() -> !TestApp.shows(main, "Arena Sport"));
        hold(main, "Coast News");
        TestApp.pick(main, TestApp.text(R.string.move_up));
        TestApp.waitFor(() -> before(main, "Coast News", "Harbour News"));
        hold(main, "Harbour News");
        TestApp.pick(main, TestApp.text(R.string.custom_list));
        TestApp.pick(main, TestApp.text(R.string.new_list));
        TestApp.field(TestApp.dialog()).setText("Evening");
        // The held station goes into a new custom list named Evening.
        TestApp.click(main, TestApp.text(android.R.string.ok));

        // A fresh activity start must restore the hidden group, both orders and the custom list.
        MainActivity again = TestApp.start("en").get();
        TestApp.click(again, TestApp.text(R.string.live));
        TestApp.waitFor(() -> TestApp.shows(again, "Harbour News"));
        assertFalse(TestApp.shows(again, "Kids  1"));
        assertTrue(texts(again).toString(), before(again, "Football  1", "Sport  1"));
        TestApp.pick(again, "News  2");
        TestApp.waitFor(() -> before(again, "Coast News", "Harbour News"));
        // The custom list appears as a star, two spaces and its name, and holds only Harbour News.
        TestApp.pick(again, "\u2605  Evening");
        TestApp.waitFor(() -> !TestApp.shows(again, "Coast News"));
        assertTrue(TestApp.shows(again, "Harbour News"));
    }
}
