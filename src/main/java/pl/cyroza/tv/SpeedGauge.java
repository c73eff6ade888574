/*
 * Draws a semicircular speed dial with a needle and a Mb/s label, redrawn whenever speed is set.
 * Drawing uses a fixed 270 × 132 design space scaled uniformly to fit the view, with the dial
 * centre 27 units above the bottom edge.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

final class SpeedGauge extends View {
    private static final int[] COLORS = {0xffeb626d, 0xffffb456, 0xff45dab4};
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF(-93, -93, 93, 93);
    private String label = "0.0 Mb/s";
    private double speed;
    SpeedGauge(Context context) { super(context); }
    void speed(double value) { speed = value; label = String.format(Locale.getDefault(), "%.1f Mb/s", value); invalidate(); }
    @Override
    protected void onDraw(Canvas canvas) {
        float scale = Math.min(getWidth() / 270f, getHeight() / 132f); canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() - 27 * scale); canvas.scale(scale, scale);
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(9);
        // Three 58° arcs with 2° gaps run clockwise from the left (180°) over the top to the
        // right, one per scale band.
        for (int i = 0; i < 3; i++) { pen.setColor(COLORS[i]); canvas.drawArc(ring, 180 + i * 60, 58, false, pen); }
        pen.setTextAlign(Paint.Align.CENTER); pen.setTextSize(10); pen.setStyle(Paint.Style.FILL); pen.setColor(TvUi.MUTED);
        canvas.drawText("0", -108, 2, pen); canvas.drawText("3", -55, -88, pen); canvas.drawText("15", 55, -88, pen); canvas.drawText("100+", 111, 2, pen);
        // The scale is piecewise: 0–3, 3–15 and 15–100 Mb/s each fill one 60° band, and anything
        // above 100 pins the needle at the end; e.g. 9 Mb/s gives 1 + 6/12 = 1.5, so 180 + 90 =
        // 270° points straight up.
        double fraction = speed < 3 ? speed / 3 : speed < 15 ? 1 + (speed - 3) / 12 : 2 + Math.min(1, (speed - 15) / 85);
        canvas.save(); canvas.rotate((float)(180 + fraction * 60)); pen.setColor(TvUi.TEXT); pen.setStrokeWidth(3);
        canvas.drawLine(0, 0, 81, 0, pen); canvas.restore(); pen.setStyle(Paint.Style.FILL); canvas.drawCircle(0, 0, 5, pen);
        pen.setTextAlign(Paint.Align.CENTER); pen.setTextSize(15); canvas.drawText(label, 0, 21, pen); canvas.restore();
    }
}
