/*
 * Checks a first start that has no language stored: every name in AppLocale.NAMES is offered, and
 * choosing English leads to Start with its sidebar labels.
 */
package pl.cyroza.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class StartTest {
    @Test
    public void firstStartOffersFiveLanguagesThenStartWithItsMenu() {
        // Passing null skips AppLocale.select, so the language choice is shown instead of Start.
        ActivityController<MainActivity> app = TestApp.start(null);
        for (String name : AppLocale.NAMES) assertTrue(name, TestApp.shows(app.get(), name));
        TestApp.click(app.get(), "English");
        for (int label : new int[]{R.string.home, R.string.live, R.string.movies, R.string.series, R.string.settings}) {
            assertTrue(TestApp.text(label), TestApp.shows(app.get(), TestApp.text(label)));
        }
    }
}
