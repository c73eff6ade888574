/*
 * A view that fills itself with NAVY, draws the welcome bitmap scaled to full height against its
 * right edge, and then paints a left-to-right fade over the bitmap's left part. onSizeChanged
 * computes the destination rectangle and the gradient once, and every onDraw reuses them.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** Welcome photo anchored to the right edge, blended into the navy
 *  background by a horizontal gradient drawn in code. */
final class WelcomeArt extends View {
    static final int NAVY = 0xFF030B19;

    private final Bitmap scene;
    private final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fade = new Paint(Paint.DITHER_FLAG);
    private final RectF dst = new RectF();

    WelcomeArt(Context context) {
        super(context);
        scene = ((BitmapDrawable) context.getDrawable(R.drawable.welcome_orbit)).getBitmap();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width == 0 || height == 0) return;
        // Full-height scaling keeps the aspect ratio: a 1000 × 800 bitmap in a 1920 × 1080 view
        // scales by 1.35 to 1350 wide and spans x = 570 to 1920.
        float scale = (float) height / scene.getHeight();
        float drawWidth = scene.getWidth() * scale;
        dst.set(width - drawWidth, 0, width, height);
        float left = Math.max(0, dst.left);
        // The fade covers the left 60% of the drawn bitmap, clamped to the view, so in the example
        // above it ends at 570 + 810 = 1380; left + 1 keeps the gradient at least 1 px wide when
        // the bitmap is wider than the view.
        float right = Math.min(width, Math.max(left + 1, dst.left + drawWidth * .6f));
        Shader shader = new LinearGradient(left, 0, right, 0,
            new int[] { NAVY, NAVY, 0xE8030B19, 0x83030B19, 0x00030B19 },
            new float[] { 0, .08f, .35f, .65f, 1 },
            Shader.TileMode.CLAMP);
        fade.setShader(shader);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(NAVY);
        canvas.drawBitmap(scene, null, dst, photo);
        // Drawn last, so it lies over the photo; with CLAMP, everything left of the fade stays
        // solid NAVY and everything right of it stays clear.
        canvas.drawRect(0, 0, getWidth(), getHeight(), fade);
    }
}
