/*
 * Robolectric test of the parental PIN. It covers setting the PIN with a confirmation, the PIN
 * request on each new start, the block after five wrong entries, and removing the PIN. type fills
 * the field of the showing dialog and presses OK, and asks checks which dialog title is on screen.
 */
package pl.cyroza.tv;

import android.content.SharedPreferences;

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
public class FamilyLockTest {
    /** Types the PIN into the showing PIN dialog and presses OK. */
    private static void type(MainActivity activity, String pin) {
        TestApp.field(TestApp.dialog()).setText(pin);
        TestApp.click(activity, "OK");
    }

    private static boolean asks(int title) {
        return TestApp.inDialog(TestApp.text(title));
    }

    @Test
    public void pinIsAskedOnStartBlocksAfterFiveMissesAndCanBeRemoved() {
        MainActivity activity = TestApp.start("en").get();
        TestApp.click(activity, TestApp.text(R.string.settings));
        TestApp.click(activity, TestApp.text(R.string.parent_lock));
        type(activity, "2580");
        assertTrue(asks(R.string.pin_confirm));
        type(activity, "2580");
        // The second matching entry saves the PIN and closes the confirm dialog.
        assertFalse(asks(R.string.pin_confirm));

        MainActivity locked = TestApp.start("en").get();
        assertTrue(asks(R.string.pin_enter));
        // Each of the five misses keeps the dialog open and sets the error text on its field.
        for (int miss = 1; miss <= 5; miss++) {
            type(locked, "1111");
            assertTrue(asks(R.string.pin_enter));
            assertEquals(TestApp.text(R.string.pin_error),
                    String.valueOf(TestApp.field(TestApp.dialog()).getError()));
        }
        type(locked, "2580");
        // After five misses, even the right PIN is refused, with a wait toast.
        assertTrue("blocked for a minute", asks(R.string.pin_enter));
        assertEquals(TestApp.text(R.string.pin_wait), ShadowToast.getTextOfLatestToast());
        // A minute passes: the app reads the wall clock, so the saved end of the block moves back.
        SharedPreferences prefs = AppData.get(locked).prefs;
        prefs.edit().putLong("family_retry", prefs.getLong("family_retry", 0) - 60_000).commit();
        type(locked, "2580");
        assertFalse(asks(R.string.pin_enter));

        TestApp.click(locked, TestApp.text(R.string.settings));
        TestApp.click(locked, TestApp.text(R.string.parent_lock));
        // With a PIN set, the same Settings button asks for the PIN to remove the lock.
        assertTrue(asks(R.string.pin_disable));
        type(locked, "2580");
        assertFalse(asks(R.string.pin_disable));
        MainActivity open = TestApp.start("en").get();
        // Once the PIN is removed, a new start goes straight to the home page.
        assertFalse(asks(R.string.pin_enter));
        assertNotNull(TestApp.find(open.getWindow().getDecorView(), TestApp.text(R.string.home)));
    }
}
