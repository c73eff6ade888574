/*
 * Paints a rounded neon-style tile with a line-art icon and a centred label, and runs the given
 * action when clicked. Whenever the size changes, two bitmaps are pre-rendered, one unfocused and
 * one focused. onDraw draws the unfocused bitmap and overlays the focused one with an alpha set by
 * focusLevel, which a short ValueAnimator moves toward 1 or 0 on focus changes. Pressing the tile
 * shows the focused bitmap at full strength. render and the icon helpers share one Paint, Path and
 * RectF, so every drawing stage sets the paint state it needs.
 */
package pl.cyroza.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class NeonTile extends View {

    /**
     * Cached tile images rebuilt in onSizeChanged; they stay null until the view has a positive
     * size, and onDraw draws nothing then.
     */
    private Bitmap normal;
    private Bitmap focused;
    /**
     * Shared by render, drawIcon and the shape helpers; style, colour, shader and stroke carry
     * over between stages, so each stage sets its own.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Used only to carry the alpha of the focused overlay.
     */
    private final Paint layer = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Typeface font;
    private final String label;
    private final int icon; // 0 TV set, 1 clapperboard, 2 screen, 3 ball, 4 face, 5 star, other play triangle
    /**
     * Only the RGB bits are used; withAlpha() and mix() discard any alpha passed here.
     */
    private final int hue;

    /**
     * Blend weight from 0 to 1 for the focused bitmap; it starts at 0, so a new tile shows
     * unfocused.
     */
    private float focusLevel;
    private ValueAnimator focusAnimation;

    NeonTile(Context context, String label, int icon, int hue, Runnable action) {
        super(context);
        font = TvUi.font(context, true);
        this.label = label;
        this.icon = icon;
        this.hue = hue;
        setFocusable(true);
        setClickable(true);
        setContentDescription(label);
        setOnClickListener(view -> action.run());
    }

    /**
     * Blends each channel linearly and drops alpha, giving an opaque colour. Example:
     * mix(0xFF000000, 0xFFFFFFFF, 0.25f) gives red 255 * 0.25 = 63.75, truncated to 63, so
     * 0xFF3F3F3F.
     */
    private static int mix(int a, int b, float amount) {
        return Color.rgb(
                (int) (Color.red(a) * (1f - amount) + Color.red(b) * amount),
                (int) (Color.green(a) * (1f - amount) + Color.green(b) * amount),
                (int) (Color.blue(a) * (1f - amount) + Color.blue(b) * amount));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rendering both variants here means focus changes only blend cached bitmaps.
        normal = render(w, h, false);
        focused = render(w, h, true);
    }

    private Bitmap render(int w, int h, boolean focused) {
        if (w <= 0 || h <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float density = getResources().getDisplayMetrics().density;
        // The widest glow stroke is 8 * 1.2 = 9.6dp wide, and half of it (4.8dp) falls outside
        // rect, so a 5dp inset keeps the glow inside the bitmap.
        float inset = 5f * density;
        float radius = 11f * density;
        rect.set(inset, inset, w - inset, h - inset);

        p.setShader(null);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        if (focused) {
            // Strokes go from widest and faintest to narrowest and strongest: layer 8 has alpha (9
            // - 8) * 5 + 8 = 13 at 9.6dp, and layer 1 has alpha 48 at 1.2dp. Overlapping strokes
            // therefore brighten toward the border.
            for (int layerIndex = 8; layerIndex >= 1; layerIndex--) {
                p.setColor(withAlpha(hue, (9 - layerIndex) * 5 + 8));
                p.setStrokeWidth(layerIndex * density * 1.2f);
                canvas.drawRoundRect(rect, radius, radius, p);
            }
        }
        p.setStyle(Paint.Style.FILL);
        // Opaque white is set so the shader is not faded by the low alpha left over from the glow
        // loop.
        p.setColor(Color.WHITE);
        p.setShader(new LinearGradient(0, rect.top, w * 0.30f, rect.bottom,
                new int[]{mix(TvUi.PANEL, hue, 0.22f), mix(TvUi.PANEL, hue, 0.055f), mix(TvUi.PANEL, hue, 0.25f)},
                new float[]{0f, 0.53f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, p);
        p.setShader(null);

        // The radial glows are drawn as full rectangles, so clipping to the rounded shape keeps
        // them out of the corners.
        Path clip = new Path();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // Bottom glow centred on the lower edge, with a radius of max(0.63w, 0.52h). Its core
        // alpha is 135 when focused and 45 otherwise, fading to 0.
        p.setShader(new RadialGradient(w * 0.5f, rect.bottom, Math.max(w * 0.63f, h * 0.52f),
                new int[]{withAlpha(hue, focused ? 135 : 45), withAlpha(hue, focused ? 55 : 16), withAlpha(hue, 0)},
                new float[]{0f, 0.25f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, p);
        // A softer glow centred behind the icon, at 36% of the height.
        p.setShader(new RadialGradient(w * 0.5f, h * 0.36f, h * 0.6f,
                new int[]{withAlpha(hue, focused ? 58 : 35), withAlpha(hue, 0)}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, p);
        p.setShader(null);
        canvas.restore();

        p.setStyle(Paint.Style.STROKE);
        p.setColor(withAlpha(hue, focused ? 255 : 72));
        p.setStrokeWidth((focused ? 1.8f : 1f) * density);
        canvas.drawRoundRect(rect, radius, radius, p);
        if (focused) {
            // Adds an inner white hairline 1.6dp inside the border. The inset is undone afterwards
            // because rect is a field that the next render reuses.
            rect.inset(1.6f * density, 1.6f * density);
            p.setColor(withAlpha(0xFFFFFFFF, 80));
            p.setStrokeWidth(0.6f * density);
            canvas.drawRoundRect(rect, radius - 1f, radius - 1f, p);
            rect.inset(-1.6f * density, -1.6f * density);
        }

        // The icon box side is min(48% h, 52% w). For a 200x120 tile that is min(57.6, 104) =
        // 57.6, giving a scale of 1.2 from the 48-unit icon grid.
        float iconSize = Math.min(h * 0.48f, w * 0.52f);
        canvas.save();
        canvas.translate(w * 0.5f - iconSize / 2, h * 0.40f - iconSize / 2);
        float iconScale = iconSize / 48f;
        canvas.scale(iconScale, iconScale);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStyle(Paint.Style.STROKE);
        // Rings 3 to 1 stroke translucent hue at widths of 8.7, 6.7 and 4.7 icon units to form a
        // halo. Ring 0 then draws the 2.7-wide core in hue mixed 12% toward white.
        for (int ring = 3; ring >= 0; ring--) {
            p.setColor(ring == 0 ? mix(hue, 0xFFFFFFFF, 0.12f) : withAlpha(hue, 32));
            p.setStrokeWidth(2.7f + ring * 2f);
            drawIcon(canvas);
        }
        canvas.restore();

        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setTypeface(font);
        p.setColor(Color.rgb(244, 246, 253));
        p.setTextAlign(Paint.Align.CENTER);
        // Text size is 13.6sp, capped at 19% of the height. A label wider than the tile minus 18dp
        // is shrunk in proportion so that it fits maxWidth.
        float textSize = Math.min(13.6f * getResources().getDisplayMetrics().scaledDensity, h * 0.19f);
        p.setTextSize(textSize);
        float maxWidth = w - 18f * density;
        if (p.measureText(label) > maxWidth) p.setTextSize(textSize * maxWidth / p.measureText(label));
        // ascent is negative, so subtracting half of ascent + descent centres the glyphs
        // vertically on 78% of the height.
        float baseline = h * 0.78f - (p.ascent() + p.descent()) / 2f;
        canvas.drawText(label, w / 2f, baseline, p);
        p.clearShadowLayer();
        p.setTextAlign(Paint.Align.LEFT);
        return bitmap;
    }

    private void line(Canvas canvas, float sX, float sY, float eX, float eY) {
        canvas.drawLine(sX, sY, eX, eY, p);
    }

    /**
     * Takes x,y pairs and needs an even count of at least two; the path closes back to the first
     * point.
     */
    private void polygon(Canvas canvas, float... points) {
        path.reset();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
        canvas.drawPath(path, p);
    }

    private void rounded(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, p);
    }

    /**
     * Draws in a 48x48 unit space using the current paint; any icon value without a case draws the
     * default play triangle.
     */
    private void drawIcon(Canvas canvas) {
        switch (icon) {
            case 0: // TV set with antenna and "TV" letters
                rounded(canvas, 5f, 12f, 43f, 36f, 4f);
                line(canvas, 18f, 40f, 30f, 40f);
                line(canvas, 24f, 36f, 24f, 40f);
                line(canvas, 15f, 3f, 24f, 12f);
                line(canvas, 33f, 3f, 24f, 12f);
                line(canvas, 13f, 20f, 22f, 20f);
                line(canvas, 17.5f, 20f, 17.5f, 29f);
                line(canvas, 26f, 20f, 31f, 29f);
                line(canvas, 31f, 29f, 36f, 20f);
                break;
            case 1: // Clapperboard with play triangle
                rounded(canvas, 7f, 18f, 41f, 39f, 2f);
                canvas.save();
                // Tilts the clapper bar 14 degrees about its hinge corner (7,18); save and restore
                // keep the rotation off the body and the triangle.
                canvas.rotate(-14f, 7f, 18f);
                rounded(canvas, 7f, 8f, 41f, 18f, 1f);
                // Stripes start at x = 9, 19 and 29, each slanting 5 units right across the bar.
                for (int x = 9; x < 39; x += 10) line(canvas, x, 8f, x + 5, 18f);
                canvas.restore();
                polygon(canvas, 21f, 23f, 21f, 34f, 30f, 28.5f);
                break;
            case 2: // Screen on a stand with play triangle
                rounded(canvas, 4f, 9f, 44f, 34f, 3f);
                polygon(canvas, 20f, 15f, 20f, 28f, 31f, 21.5f);
                line(canvas, 17f, 39f, 31f, 39f);
                line(canvas, 24f, 34f, 24f, 39f);
                break;
            case 3: // Ball
                canvas.drawCircle(24f, 24f, 19f, p);
                polygon(canvas, 24f, 15f, 33f, 22f, 29f, 32f, 19f, 32f, 15f, 22f);
                line(canvas, 24f, 15f, 24f, 5f);
                line(canvas, 33f, 22f, 42f, 18f);
                line(canvas, 29f, 32f, 36f, 39f);
                line(canvas, 19f, 32f, 12f, 39f);
                line(canvas, 15f, 22f, 6f, 18f);
                break;
            case 4: // Face with ears
                canvas.drawOval(9f, 11f, 39f, 42f, p);
                canvas.drawArc(10f, 5f, 25f, 20f, 160f, 160f, false, p);
                canvas.drawArc(23f, 5f, 38f, 20f, 185f, 145f, false, p);
                canvas.drawArc(2f, 17f, 13f, 29f, 80f, 200f, false, p);
                canvas.drawArc(35f, 17f, 46f, 29f, -95f, 190f, false, p);
                canvas.drawCircle(18f, 24f, 1f, p);
                canvas.drawCircle(30f, 24f, 1f, p);
                canvas.drawArc(18f, 25f, 30f, 35f, 15f, 150f, false, p);
                break;
            case 5: // Star
                polygon(canvas, 24f, 4f, 30f, 17f, 44f, 19f, 34f, 29f, 36f, 44f, 24f, 37f, 11f, 44f, 14f, 29f, 4f, 19f, 18f, 17f);
                break;
            default:
                polygon(canvas, 17f, 12f, 17f, 36f, 35f, 24f);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (normal == null || focused == null) return;
        canvas.drawBitmap(normal, 0, 0, null);
        // Pressing forces the full overlay. Otherwise alpha is round(255 * focusLevel), so a
        // focusLevel of 0.5 gives 128.
        layer.setAlpha(isPressed() ? 255 : Math.round(255 * focusLevel));
        if (layer.getAlpha() > 0) canvas.drawBitmap(focused, 0, 0, layer);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Cancelling first stops two animators from writing focusLevel. Starting from the current
        // level lets a reversal mid-fade continue smoothly.
        if (focusAnimation != null) focusAnimation.cancel();
        focusAnimation = ValueAnimator.ofFloat(focusLevel, gainFocus ? 1f : 0f);
        // Each transition takes 155 ms, however far focusLevel has to travel.
        focusAnimation.setDuration(155);
        focusAnimation.addUpdateListener(animation -> {
            focusLevel = (float) animation.getAnimatedValue();
            invalidate();
        });
        focusAnimation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer updates focusLevel or invalidates a detached view.
        if (focusAnimation != null) focusAnimation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw reads isPressed, so a change in pressed state must trigger a redraw.
        invalidate();
    }

    /**
     * Replaces the alpha byte; alpha must be 0 to 255. Example: withAlpha(0xFF336699, 72) is 0x48336699.
     */
    private static int withAlpha(int baseColor, int alpha) {
        return (alpha << 24) | (baseColor & 0x00FFFFFF);
    }
}
