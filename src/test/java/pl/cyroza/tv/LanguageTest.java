/*
 * Robolectric test of language choice. On a start with no language set, the first-start picker
 * must show German. The header button must then switch to each other language in turn. text
 * resolves a string in a given locale through a separate configuration context, whatever language
 * the app shows.
 */
package pl.cyroza.tv;

import android.app.AlertDialog;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LanguageTest {
    private static String text(String language, int id) {
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        return RuntimeEnvironment.getApplication().createConfigurationContext(configuration).getString(id);
    }

    private static void assertShowsLanguage(ActivityController<MainActivity> app, String language) {
        // Five labels present in the chosen language count as the whole screen being in that
        // language.
        for (int id : new int[]{R.string.home, R.string.live, R.string.movies, R.string.settings, R.string.welcome}) {
            assertTrue(language + " " + text(language, id), TestApp.shows(app.get(), text(language, id)));
        }
    }

    @Test
    public void firstStartPickerAndHeaderButtonSwitchTheLanguage() {
        ActivityController<MainActivity> app = TestApp.start(null);
        TestApp.click(app.get(), "Deutsch");
        assertShowsLanguage(app, "de");
        // The English Settings label must be gone, so German replaced it rather than appearing
        // beside it.
        assertFalse(TestApp.shows(app.get(), text("en", R.string.settings)));
        String[] codes = {"pl", "fr", "es", "en"};
        String[] buttons = {"DE", "PL", "FR", "ES"};
        for (int i = 0; i < codes.length; i++) {
            // The header button is labelled with the current language, so the picker opened from
            // DE chooses pl and the next round clicks PL. The item index is the code's position in
            // AppLocale.CODES.
            TestApp.click(app.get(), buttons[i]);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(AppLocale.CODES).indexOf(codes[i]));
            TestApp.settle();
            assertShowsLanguage(app, codes[i]);
        }
    }
}
