/*
 * Draws a generated placeholder poster showing the series title whenever the image view has no
 * drawable, and behaves as a plain ImageView once one is set. The text layout is built lazily in
 * onDraw and dropped whenever the title or the view size changes, so it always matches the current
 * width.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

final class SeriesPoster extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float inset;
    private String name = "";
    private StaticLayout layout;

    SeriesPoster(Context context) {
        super(context);
        inset = TvUi.dp(context, 7);
        titlePaint.setTypeface(TvUi.font(context, true));
        titlePaint.setColor(TvUi.TEXT);
        titlePaint.setTextSize(TvUi.dp(context, 13));
        setWillNotDraw(false);
    }
    void title(String value) {
        // Skipping an equal title keeps the cached layout and avoids a redraw.
        if (name.equals(value)) return;
        name = value;
        layout = null;
        invalidate();
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layout = null;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) { super.onDraw(canvas); return; }
        int width = getWidth(), height = getHeight();
        // The width must exceed both insets so the text layout gets a positive width.
        if (width <= inset * 2 || height <= 0) return;
        // & binds tighter than |, so only the 0x18 bits of each colour channel vary with the name
        // hash, giving each title a stable, slightly different dark tint.
        canvas.drawColor(0xff102830 | (name.hashCode() >>> 20) & 0x181818);
        paint.setColor(0x2228d9ec);
        canvas.drawCircle(width * .93f, -height * .06f, width * .88f, paint);
        paint.setColor(0x2628d9ec);
        canvas.drawCircle(width * 1.13f, -height * .10f, width * .65f, paint);
        paint.setColor(TvUi.BLUE);
        canvas.drawRoundRect(inset, height * .36f, inset + width * .21f, height * .36f + Math.max(2, inset * .3f), 2, 2, paint);
        if (layout == null) layout = StaticLayout.Builder
                .obtain(name, 0, name.length(), titlePaint, Math.max(1, (int)(width - inset * 2)))
                .setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        canvas.save();
        // The title is bottom-aligned inside the insets but never starts above 40% of the height,
        // just below the accent bar drawn at 36%.
        canvas.translate(inset, Math.max(height * .4f, height - inset * 2 - layout.getHeight()));
        layout.draw(canvas);
        canvas.restore();
    }
}
