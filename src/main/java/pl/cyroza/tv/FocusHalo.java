/*
 * Draws an animated rounded outline around the focused item of a list or a CoverShelf, as a
 * drawable placed in the host's overlay. Attaching adds it to the overlay and registers a pre-draw
 * listener; detaching removes both and resets the state. Before each frame onPreDraw finds the
 * selected item's rectangle, starts a 155 ms ease whenever the selected position changes and keeps
 * requesting frames until the outline reaches its target, and draw then strokes current.
 */
package pl.cyroza.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

final class FocusHalo extends Drawable implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener {
    private static final long DURATION = 155;

    private final ViewGroup host;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used to scale insets, stroke widths and corner radii.
     */
    private final float unit;
    private final Rect destination = new Rect();
    private final RectF current = new RectF();
    private final RectF from = new RectF();
    private final RectF next = new RectF();
    /**
     * -1 means no item is outlined.
     */
    private int selected = -1;
    private long started;

    private FocusHalo(ViewGroup host, int color) {
        this.host = host;
        unit = host.getResources().getDisplayMetrics().density;
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(color);
        host.addOnAttachStateChangeListener(this);
        // The attach callback does not fire for a host that is already attached, so it is run
        // directly.
        if (host.isAttachedToWindow())
            onViewAttachedToWindow(host);
    }

    static void install(ViewGroup host, int color) {
        new FocusHalo(host, color);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        host.getOverlay().add(this);
        host.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        host.getViewTreeObserver().removeOnPreDrawListener(this);
        host.getOverlay().remove(this);
        selected = -1;
        current.setEmpty();
    }

    @Override
    public boolean onPreDraw() {
        int position = -1;
        View view = null;
        if (host.hasFocus()) {
            if (host instanceof AbsListView) {
                AbsListView list = (AbsListView) host;
                position = list.getSelectedItemPosition();
                view = list.getSelectedView();
            } else {
                // Any host that is not an AbsListView is treated as a CoverShelf; the outline
                // follows the first child of the focused holder.
                CoverShelf shelf = (CoverShelf) host;
                ViewGroup holder = (ViewGroup) shelf.getFocusedChild();
                if (holder != null) {
                    position = shelf.getChildAdapterPosition(holder);
                    view = holder.getChildAt(0);
                }
            }
        }
        if (view == null || position < 0) {
            // Clears once when focus leaves, so later frames do not invalidate again.
            if (selected != -1) {
                selected = -1;
                current.setEmpty();
                invalidateSelf();
            }
            return true;
        }
        // Bounds span the whole host so the outline can be drawn anywhere in the overlay.
        setBounds(0, 0, host.getWidth(), host.getHeight());
        view.getDrawingRect(destination);
        host.offsetDescendantRectToMyCoords(view, destination);
        next.set(destination);
        // A negative inset grows the rectangle: on a shelf the outline sits 1.25 dp outside the
        // view, in a list 2 dp inside it.
        float inset = host instanceof CoverShelf ? -1.25f : 2f;
        next.inset(inset * unit, inset * unit);
        long time = SystemClock.uptimeMillis();
        if (position != selected) {
            // A first selection starts at its target and so appears without sliding; otherwise it
            // starts wherever the outline is, even mid-animation.
            from.set(current.isEmpty() ? next : current);
            started = time;
            selected = position;
        }
        // Example: 77 ms in, t is about 0.497, frame 0.503 and eased about 0.873, so the outline
        // has covered 87% of the distance.
        float t = Math.min(1f, (time - started) / (float) DURATION);
        // Also runs after the ease ends if the target moved, such as on a scroll, snapping current
        // straight to next.
        if (t < 1f || !current.equals(next)) {
            // Cubic ease-out from the previous rectangle to the new one.
            float frame = 1f - t;
            float eased = 1f - frame * frame * frame;
            current.set(from.left + (next.left - from.left) * eased,
                    from.top + (next.top - from.top) * eased,
                    from.right + (next.right - from.right) * eased,
                    from.bottom + (next.bottom - from.bottom) * eased);
            if (t == 1f)
                current.set(next);
            invalidateSelf();
            // Another frame is requested only while the ease is still running.
            if (t < 1f)
                host.postInvalidateOnAnimation();
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (current.isEmpty())
            return;
        // A wide faint stroke at alpha 70 under a thin opaque one gives the glow around the
        // outline.
        pen.setAlpha(70);
        pen.setStrokeWidth(5 * unit);
        canvas.drawRoundRect(current, 6 * unit, 6 * unit, pen);
        pen.setAlpha(255);
        pen.setStrokeWidth(2 * unit);
        canvas.drawRoundRect(current, 6 * unit, 6 * unit, pen);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter filter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
