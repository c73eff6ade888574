/*
 * Drives the search on Start the way the remote's search key does and checks what appears on
 * screen. A query finds an imported item by its name and hides the others, and a query with no
 * match shows the empty-search message. The helper returns to Start before every query, so
 * searches can follow one another.
 */
package pl.cyroza.tv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class SearchTest {
    /**
     * Going home first means the first shown text field under the window is the one on Start,
     * whichever page the last search left open.
     */
    private static void search(MainActivity activity, String query) {
        TestApp.home(activity);
        EditText field = TestApp.field(activity.getWindow().getDecorView());
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void startSearchFindsByNameAndSaysWhenNothingMatches() {
        MainActivity activity = PlaylistTest.importPasted(PlaylistTest.PLAYLIST);
        // The query is lowercase and the item is "Gamma Film", so this also checks that the name
        // match ignores case.
        search(activity, "gamma");
        TestApp.waitFor(() -> TestApp.shows(activity, "Gamma Film"));
        assertFalse(TestApp.shows(activity, "Alpha News"));
        search(activity, "nothing like this");
        TestApp.waitFor(() -> TestApp.shows(activity, TestApp.text(R.string.search_empty)));
    }
}
