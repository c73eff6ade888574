package pl.cyroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStandIn;
import stubs.StandIns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app the way a user does: start, find a text on screen, click, wait. */
final class TestApp {
    private TestApp() {
    }

    /** Starts MainActivity as the launcher does, with a language already chosen unless null. */
    static ActivityController<MainActivity> start(String language) {
        AndroidKeyStoreStandIn.install();
        newProcess();
        if (language != null) AppLocale.select(RuntimeEnvironment.getApplication(), language);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Clears the app's static state, as a new process would start without it. */
    static void newProcess() {
        try {
            set(AppData.class, "shared", null);
            set(FamilyLock.class, "unlocked", false);
            set(FamilyLock.class, "started", 0);
            set(FamilyLock.class, "challenge", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads go on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Every shown view's text under root, for messages. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static TextView find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown text field under root. */
    static EditText field(View root) {
        if (root.isShown() && root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the shown view with this text, in the newest dialog if one is showing. */
    static void click(Activity activity, String text) {
        View root = root(activity);
        TextView view = find(root, text);
        assertNotNull("No \"" + text + "\" among " + texts(root), view);
        view.performClick();
        settle();
    }

    /** The newest dialog's window. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The newest dialog's window if one is showing, else the activity's. */
    static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The list or grid row showing text, in the newest dialog if one is showing. */
    static View row(Activity activity, String text) {
        waitFor(() -> find(root(activity), text) != null);
        View view = find(root(activity), text);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Chooses the row showing text, as OK on the remote does. */
    static void pick(Activity activity, String text) {
        View view = row(activity, text);
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Goes back to Start, unless there already. */
    static void home(MainActivity main) {
        if (!shows(main, text(R.string.home))) main.onBackPressed();
        settle();
    }

    /** Goes back to Start, unless there already, and opens a page from the sidebar. */
    static void page(MainActivity main, int label) {
        home(main);
        click(main, text(label));
    }

    /** Opens the add-playlist dialog from the empty Live page and gives its address field. */
    static EditText addPlaylist(MainActivity activity) {
        click(activity, text(R.string.live));
        click(activity, text(R.string.add_playlist));
        return field(dialog());
    }

    /** Starts the app and adds the stand-in's playlist at path by URL; waits until the Live page shows shown. */
    static MainActivity loadPlaylist(String path, String shown) throws Exception {
        StandIns.start();
        MainActivity main = start("en").get();
        addPlaylist(main).setText(StandIns.http(path));
        click(main, text(R.string.load));
        waitFor(() -> shows(main, shown));
        return main;
    }

    /** The text field under root whose hint is this string. */
    static EditText hinted(View root, int hint) {
        if (root instanceof EditText && text(hint).contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = hinted(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Adds every shown text field under root to out, in order, and returns out. */
    static List<EditText> fields(View root, List<EditText> out) {
        if (root instanceof EditText && root.isShown()) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) fields(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    /** The value of owner's field of this name, read by reflection. */
    static Object fieldValue(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the newest dialog is showing, with text in it. */
    static boolean inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog(), text) != null;
    }

    /** Follows the player intent that activity started, as the system would. */
    static ActivityController<PlayerActivity> player(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Lets the clock run, so players and their own threads move on, until the condition holds. */
    static void runClock(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
