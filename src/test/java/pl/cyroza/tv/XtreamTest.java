/*
 * Signs in to the local XtreamPanel stub through the Xtream Codes entry of the Playlists page. A
 * fresh panel is started before each test. Good credentials fill Live, and the apionly account
 * still gets Live and Movies. A wrong password shows the provider_error text in the dialog. The
 * account's expiry, formatted as the app formats it, appears in the sidebar and in the profile
 * dialog.
 */
package pl.cyroza.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.XtreamPanel;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class XtreamTest {
    /** exp_date of the panel's accounts (stubs/data/xtream/users.txt). */
    private static final long EXPIRES = 4102358400L;

    @Before
    public void panel() throws Exception {
        XtreamPanel.start();
    }

    /** Logs in to the panel through the Xtream Codes dialog of the Playlists page. */
    private static MainActivity login(String user, String password) {
        MainActivity activity = TestApp.start("en").get();
        TestApp.click(activity, TestApp.text(R.string.playlists));
        TestApp.waitFor(() -> TestApp.shows(activity, "Xtream Codes  /  Stalker · MAG"));
        TestApp.click(activity, "Xtream Codes  /  Stalker · MAG");
        // The source chooser is an AlertDialog list. The row whose text is "Xtream Codes" is
        // clicked at its own position, and the id passed along is always 0.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View xtream = TestApp.find(choices, "Xtream Codes");
        choices.performItemClick(xtream, choices.getPositionForView(xtream), 0);
        TestApp.settle();
        View dialog = TestApp.dialog();
        TestApp.hinted(dialog, R.string.server_addr).setText(XtreamPanel.address());
        TestApp.hinted(dialog, R.string.login_user).setText(user);
        TestApp.hinted(dialog, R.string.login_pass).setText(password);
        TestApp.click(activity, TestApp.text(R.string.load));
        return activity;
    }

    @Test
    public void loginImportsTheCatalogFromGetPhp() {
        // The username and password must match an account the stub panel serves for the catalog to
        // load.
        MainActivity activity = login("viewer", "view2pass");
        TestApp.waitFor(() -> TestApp.shows(activity, "Orbit News"));
        assertTrue(TestApp.shows(activity, "Arena Sport"));
    }

    @Test
    public void blockedGetPhpFallsBackToPlayerApi() {
        // This account is expected to reach the same live channels, and after paging to Movies its
        // films as well.
        MainActivity activity = login("apionly", "api2pass");
        TestApp.waitFor(() -> TestApp.shows(activity, "Orbit News"));
        TestApp.page(activity, R.string.movies);
        TestApp.waitFor(() -> TestApp.shows(activity, "Night Ferry"));
    }

    @Test
    public void wrongPasswordShowsTheProviderError() {
        // The activity is not needed; the check below looks only in the newest dialog.
        login("viewer", "wrong");
        TestApp.waitFor(() -> TestApp.find(TestApp.dialog(), TestApp.text(R.string.provider_error)) != null);
    }

    @Test
    public void sidebarAndProfileShowTheSubscriptionExpiry() {
        MainActivity activity = login("viewer", "view2pass");
        TestApp.waitFor(() -> TestApp.shows(activity, "Orbit News"));
        // EXPIRES is in seconds and Date takes milliseconds, hence × 1000. It is formatted with
        // the MEDIUM date style in the app's own locale, so the text matches what valid_until
        // shows.
        String valid = TestApp.text(R.string.valid_until, DateFormat.getDateInstance(DateFormat.MEDIUM,
                AppLocale.current(activity)).format(new Date(EXPIRES * 1000L)));
        activity.onBackPressed();
        TestApp.waitFor(() -> TestApp.shows(activity, valid));
        ArrayList<View> profile = new ArrayList<>();
        // The profile entry is found by its content description, not its text, and the first match
        // is clicked.
        activity.getWindow().getDecorView().findViewsWithText(profile, TestApp.text(R.string.profile),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        profile.get(0).performClick();
        TestApp.waitFor(() -> TestApp.find(TestApp.dialog(), valid) != null);
    }
}
