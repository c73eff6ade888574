/*
 * Exercises partner branding through the Personalize page. A locally edited preview must appear in
 * the sidebar logo, on screen and in the notifications dialog. A config reached over HTTPS must
 * then replace it and change the accent colour. Disconnecting must bring back the preview name and
 * the other accent. openPartner is called before each stage because every stage ends by leaving
 * that page.
 */
package pl.cyroza.tv;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class PartnerTest {
    private static final String CONFIG = "partner.example/files/partner/config.json";

    private static void openPartner(MainActivity activity) {
        // Back is pressed once only when the home label is not visible, then Settings and
        // Personalize are clicked in that order.
        if (!TestApp.shows(activity, TestApp.text(R.string.home))) activity.onBackPressed();
        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.personalize));
    }

    /** The accent: the colour of the Partner page's heading. */
    private static int accent(MainActivity activity) {
        // Finds the view whose text is partner_brand, casts it to TextView and reads its current
        // colour.
        return ((TextView) TestApp.find(activity.getWindow().getDecorView(), TestApp.text(R.string.partner_brand)))
                .getCurrentTextColor();
    }

    private static View sidebarLogo(MainActivity activity, String name) {
        // SettingsTest.described finds a view by content description. null means no logo with that
        // name is on screen, which the disconnect stage asserts.
        return SettingsTest.described(activity.getWindow().getDecorView(), "Logo: " + name);
    }

    @Test
    public void localPreviewThenConnectedConfigBrandTheAppUntilDisconnected() throws Exception {
        StandIns.start();
        MainActivity activity = TestApp.start("en").get();
        openPartner(activity);
        TestApp.click(activity, TestApp.text(R.string.edit_preview));
        // The preview dialog's edit fields are filled by position: name, heading, message and logo
        // address.
        List<EditText> values = TestApp.fields(TestApp.dialog(), new ArrayList<>());
        values.get(0).setText("Corner TV");
        values.get(1).setText("Tonight");
        values.get(2).setText("Cup final at eight.");
        values.get(3).setText("https://partner.example/files/partner/logo.png");
        TestApp.click(activity, TestApp.text(R.string.save_preview));
        activity.onBackPressed();
        // The sidebar logo for the preview name shows up only after later main-thread work, so it
        // is waited on rather than asserted at once.
        TestApp.waitFor(() -> sidebarLogo(activity, "Corner TV") != null);
        assertTrue(TestApp.shows(activity, "Corner TV"));
        assertTrue(TestApp.shows(activity, "Tonight"));
        assertTrue(TestApp.shows(activity, "Cup final at eight."));
        // The notifications entry, found by content description, opens a dialog that must carry
        // the preview heading and message.
        SettingsTest.described(activity.getWindow().getDecorView(), TestApp.text(R.string.notifications)).performClick();
        TestApp.settle();
        assertNotNull(TestApp.find(TestApp.dialog(), "Tonight"));
        assertNotNull(TestApp.find(TestApp.dialog(), "Cup final at eight."));
        TestApp.click(activity, "OK");

        openPartner(activity);
        TestApp.click(activity, TestApp.text(R.string.connect_config));
        EditText address = TestApp.field(TestApp.dialog());
        address.setText("http://" + CONFIG);
        TestApp.click(activity, TestApp.text(R.string.connect));
        assertEquals(TestApp.text(R.string.https_required), String.valueOf(address.getError()));
        address.setText("https://" + CONFIG);
        TestApp.click(activity, TestApp.text(R.string.connect));
        TestApp.waitFor(() -> TestApp.shows(activity, "Nord TV"));
        assertEquals(TestApp.text(R.string.config_updated), ShadowToast.getTextOfLatestToast());
        // After connecting, the heading colour must equal this accent. It differs from the accent
        // asserted after disconnecting.
        assertEquals(0xFFFF8800, accent(activity));
        // Toasts are reset so the check_config wait can only succeed on a new config_updated
        // toast.
        ShadowToast.reset();
        TestApp.click(activity, TestApp.text(R.string.check_config));
        TestApp.waitFor(() -> TestApp.text(R.string.config_updated).equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        TestApp.waitFor(() -> sidebarLogo(activity, "Nord TV") != null);
        assertTrue(TestApp.shows(activity, "New channels"));

        openPartner(activity);
        TestApp.click(activity, TestApp.text(R.string.connect_config));
        TestApp.click(activity, TestApp.text(R.string.disconnect));
        // Disconnecting falls back to the preview partner name, shows local_disconnected and
        // restores the other accent.
        assertTrue(TestApp.shows(activity, TestApp.text(R.string.preview_partner_name)));
        assertTrue(TestApp.shows(activity, TestApp.text(R.string.local_disconnected)));
        assertEquals(0xFF28D9EC, accent(activity));
        activity.onBackPressed();
        TestApp.settle();
        // After settling, both the config's logo and its texts must be gone from the main screen.
        assertNull(sidebarLogo(activity, "Nord TV"));
        assertFalse(TestApp.shows(activity, "Nord TV"));
        assertFalse(TestApp.shows(activity, "New channels"));
    }
}
