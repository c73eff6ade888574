/*
 * Paints an `ImageView` with a horizontal fade drawn over the visible part of its image, running
 * from opaque dark at the left to transparent. The last edges used are cached in `left` and
 * `right`, so the gradient shader is rebuilt only when those edges change.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

final class SeriesArt extends ImageView {
    private final Paint fade = new Paint(Paint.DITHER_FLAG);
    private final RectF bounds = new RectF();
    private float left = -1f, right = -1f;

    SeriesArt(Context base) {
        super(base);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        // blend the left edge of the visible image into the background
        bounds.set(getDrawable().getBounds());
        // The image matrix maps the drawable's bounds into view coordinates, which are then
        // clamped to the view's width.
        getImageMatrix().mapRect(bounds);
        float x = Math.max(0f, bounds.left);
        float edge = Math.min(getWidth(), bounds.right);
        if (edge <= x) {
            return;
        }
        if (x != left || edge != right) {
            float fraction = getScaleType()
                    == ScaleType.CENTER_CROP ? .64f : .24f;
            float span = Math.max(1f, (edge - x) * fraction);
            fade.setShader(new LinearGradient(x, 0f, x + span, 0f,
                    new int[]{0xff10171f, 0xdc10171f, 0x0010171f},
                    new float[]{0f, .32f, 1f}, Shader.TileMode.CLAMP));
            left = x;
            right = edge;
        }
        canvas.drawRect(x, 0f, edge, getHeight(), fade);
    }
}
