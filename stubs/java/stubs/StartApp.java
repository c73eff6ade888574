/*
 * The host's part of the start: Robolectric stands in for the Android TV device. It installs the
 * key store stand-in, starts the stand-in servers, launches MainActivity as a launcher would,
 * lets it run for a few seconds, prints the texts on its screen and saves a picture of the screen
 * to target/start-screen.png. Run it with the README's start command; the test run leaves it out.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import pl.cyroza.tv.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandIns.start();
        RemotePortal.start();
        ReleaseFeed.start();
        SpeedTest.start();
        System.out.println("Stand-in file server: " + StandIns.http("/files/"));
        StalkerPortal.start();
        System.out.println("Stand-in Stalker portal: " + StalkerPortal.address() + " (MAC 00:1A:79:12:34:56)");
        XtreamPanel.start();
        System.out.println("Stand-in Xtream Codes panel: " + XtreamPanel.address());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.getInteger("start.seconds", 8)));
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== Screen texts ===");
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screen saved to target/start-screen.png ===");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
