/*
 * Gates activities behind an optional numeric family PIN kept in preferences. Each activity calls
 * enter with the action that shows its content and later calls leave; the shared started count and
 * unlocked flag let one correct PIN cover every entered activity until the count falls back to
 * zero. settings either removes the PIN after a check or creates one through two chained dialogs.
 * Both paths use verify, which throttles guesses, and ask, which builds the numeric prompt.
 */
package pl.cyroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

final class FamilyLock {
    /**
     * Set by a correct PIN at enter or by creating a PIN; cleared only in leave when started
     * returns to zero.
     */
    private static boolean unlocked;
    /**
     * Number of enter calls not yet matched by leave, clamped at zero so an extra leave cannot
     * push it negative.
     */
    private static int started;
    /**
     * The pending unlock prompt, kept so leave can dismiss it when its activity goes away; null
     * once the PIN is accepted.
     */
    private static AlertDialog challenge;

    private static boolean exists(AppData data) {
        return data.prefs.contains("family_pin");
    }

    static void enter(Activity activity, Runnable open) {
        started++;
        AppData data = AppData.get(activity);
        if (exists(data) && !unlocked) {
            // Keeps the window out of screenshots and recent-app previews while the content is
            // locked.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // essential makes the prompt non-cancelable and turns its negative button into Back,
            // which finishes the activity, so the content opens only after a correct PIN.
            challenge = ask(activity, R.string.pin_enter, true, line -> {
                if (!verify(activity, line))
                    return false;
                unlocked = true;
                challenge = null;
                open.run();
                return true;
            });
        } else {
            open.run();
        }
    }

    static void leave(Activity activity) {
        // Example: two entered activities give started 2; the first leave drops it to 1 and stays
        // unlocked, the second reaches 0 and relocks.
        if ((started = Math.max(0, started - 1)) == 0)
            unlocked = false;
        // Only a prompt owned by the leaving activity is dismissed, so another activity's pending
        // prompt stays up.
        if (challenge != null && challenge.getContext() instanceof ContextWrapper &&
                challenge.getOwnerActivity() == activity) {
            challenge.dismiss();
            challenge = null;
        }
    }

    static void settings(Activity activity) {
        AppData data = AppData.get(activity);
        if (exists(data)) {
            ask(activity, R.string.pin_disable, false, line -> {
                if (!verify(activity, line))
                    return false;
                data.prefs.edit().remove("family_pin").apply();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                return true;
            });
        } else {
            ask(activity, R.string.pin_create, false, first -> {
                // Anything but four to eight digits is refused, which keeps this dialog open with
                // an error.
                if (!first.matches("[0-9]{4,8}"))
                    return false;
                // The confirmation opens on top, and returning true below closes the first dialog;
                // a mismatch keeps the confirmation open.
                ask(activity, R.string.pin_confirm, false, second -> {
                    if (!first.equals(second))
                        return false;
                    try {
                        data.putSecret("family_pin", first);
                        // Creating a PIN counts as unlocking, so the user is not asked at once for
                        // the PIN just set.
                        unlocked = true;
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.save_config_failed, Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
                return true;
            });
        }
    }

    // Every fifth miss in a row blocks further attempts for a minute.
    private static boolean verify(Activity activity, String value) {
        AppData data = AppData.get(activity);
        long now = System.currentTimeMillis();
        // While blocked, an attempt returns early and is not counted as a miss.
        if (now < data.prefs.getLong("family_retry", 0)) {
            Toast.makeText(activity, R.string.pin_wait, Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean valid = !value.isEmpty() && value.equals(data.getSecret("family_pin"));
        // A correct PIN resets the count; example: the fifth wrong guess in a row gives misses 5,
        // so family_retry becomes now plus 60000 ms, while the sixth writes retry 0 again.
        int misses = valid ? 0 : data.prefs.getInt("family_misses", 0) + 1;
        data.prefs.edit()
                .putInt("family_misses", misses)
                .putLong("family_retry", misses > 0 && misses % 5 == 0 ? now + 60000 : 0)
                .apply();
        return valid;
    }

    /**
     * Returns the shown dialog; a rejected entry clears the field and shows an error instead of
     * closing.
     */
    private static AlertDialog ask(Activity activity, int title, boolean essential, Submit submit) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setCancelable(!essential)
                .setNegativeButton(essential ? R.string.back : android.R.string.cancel, (d, which) -> {
                    if (essential)
                        activity.finish();
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOwnerActivity(activity);
        dialog.show();
        // Full dimming hides the locked content behind the prompt.
        if (essential)
            dialog.getWindow().setDimAmount(1f);
        Runnable confirm = () -> {
            if (submit.accept(input.getText().toString()))
                dialog.dismiss();
            else {
                input.setText("");
                input.setError(activity.getString(R.string.pin_error));
            }
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> confirm.run());
        // The keyboard's action key submits just like OK. A hardware Enter sends a key down and a
        // key up: only the down submits.
        input.setOnEditorActionListener((view, action, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) confirm.run();
            return true;
        });
        return dialog;
    }

    interface Submit {
        boolean accept(String value);
    }
}
