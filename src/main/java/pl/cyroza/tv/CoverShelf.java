/*
 * Shows a horizontal RecyclerView of channel cards, each with a cover image and a marquee name,
 * and plays a card's channel when it is clicked. The height is fixed from the card layout. Extra
 * layout space on both sides keeps neighbouring cards attached, so D-pad moves usually find them
 * ready. The shelf handles left and right keys itself: it focuses the neighbouring card directly,
 * or smooth-scrolls toward it and records the target in awaiting, which onChildAttachedToWindow
 * focuses later. Up and down are handed to the VerticalNavigation callback after saving the
 * focused position, which focusCover uses to restore focus.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.cyroza.tv.core.Channel;

/** Horizontal cover carousel with smooth focus scrolling. */
final class CoverShelf extends RecyclerView {
    private final DecelerateInterpolator easing = new DecelerateInterpolator();
    private final int shelfHeight;
    private VerticalNavigation vertical;
    /**
     * Adapter position focused when focus last left vertically; focusCover reads it.
     */
    private int lastFocused;
    /**
     * Adapter position that a left/right scroll is bringing into view, or NO_POSITION when no
     * handoff is pending.
     */
    private int awaiting = NO_POSITION;

    /**
     * Returns whether the move was taken; dispatchKeyEvent uses that value as the key event's
     * result.
     */
    interface VerticalNavigation { boolean move(boolean down); }

    CoverShelf(Context context, List<Channel> channels, ThumbLoader thumbs,
               int accent, boolean posters, PlayAction onPlay) {
        this(context, channels, thumbs, accent, posters, onPlay, null);
    }

    /**
     * When seriesArt is given, covers are bound through it instead of the thumbnail loader.
     */
    CoverShelf(Context context, List<Channel> channels, ThumbLoader thumbs,
               int accent, boolean posters, PlayAction onPlay, HomeSeriesArt seriesArt) {
        super(context);
        TextView marquee = TvUi.bold(context, "", 12, TvUi.TEXT);
        // Poster shelves are 138 dp tall and logo shelves 86 dp, plus one line of the 12-size bold
        // name and 3 dp. onMeasure enforces this height whatever the parent's spec.
        shelfHeight = TvUi.dp(context, posters ? 138 : 86) + marquee.getLineHeight()
                + TvUi.dp(context, 3);
        setHasFixedSize(true);
        // Lays out 200 dp beyond each edge, so off-screen neighbours usually already have view
        // holders.
        int cushion = TvUi.dp(context, 200);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extra) {
                super.calculateExtraLayoutSpace(state, extra);
                extra[0] = Math.max(extra[0], cushion);
                extra[1] = Math.max(extra[1], cushion);
            }

            @Override
            public boolean requestChildRectangleOnScreen(
                    RecyclerView parent, View child, Rect rect, boolean immediate,
                    boolean focusedChildVisible) {
                // Scrolls by the smallest amount that fits the child inside the padded viewport. A
                // negative left offset becomes the scroll amount; otherwise, any overflow past the
                // right edge does. For example, a width of 1000, no padding and a child spanning
                // 900 to 1060 scroll right by 60 over 200 ms.
                int left = child.getLeft() - parent.getPaddingLeft();
                int correction = left >= 0 ? Math.max(0, child.getRight()
                        - (parent.getWidth() - parent.getPaddingRight())) : left;
                if (correction != 0) {
                    parent.smoothScrollBy(correction, 0, easing, 200);
                } else if (parent.getScrollState() == SCROLL_STATE_SETTLING) {
                    parent.stopScroll();
                }
                // Returns true only when a scroll was started.
                return correction != 0;
            }
        });
        FocusHalo.install(this, accent);
        setItemAnimator(null);
        // The shelf itself is not focusable, so focus lands on the cards.
        setFocusable(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setNestedScrollingEnabled(false);
        setAdapter(new RecyclerView.Adapter<ChannelCard>() {
            @Override public ChannelCard onCreateViewHolder(ViewGroup parent, int viewType) {
                // A card gets a SeriesPoster exactly when seriesArt is set, which makes the casts
                // in bind and recycle valid.
                return new ChannelCard(context, accent, posters, onPlay, seriesArt != null);
            }
            @Override public void onBindViewHolder(ChannelCard card, int position) {
                Channel channel = channels.get(position);
                // The card keeps the bound channel so its click listener plays whatever the card
                // currently shows.
                card.channel = channel;
                card.name.setText(channel.name);
                card.itemView.setContentDescription(channel.name);
                if (seriesArt != null) {
                    seriesArt.bind((SeriesPoster) card.logo, channel);
                } else {
                    // The fallback drawable depends on the shelf kind: a movie icon for posters, a
                    // live icon for logos.
                    thumbs.bind(card.logo, channel.logoUrl,
                            posters ? R.drawable.nav_movie : R.drawable.nav_live);
                }
            }
            @Override public void onViewRecycled(ChannelCard card) {
                // Series art is detached from a recycled card before the card is rebound.
                if (seriesArt != null) seriesArt.unbind((SeriesPoster) card.logo);
            }
            @Override public int getItemCount() { return channels.size(); }
        });
    }

    void verticalNavigation(VerticalNavigation value) { vertical = value; }

    /** Restore focus to the last focused cover, scrolling to it if its view is not laid out. */
    void focusCover() {
        // Clamps the position to the last item; an empty list gives -1 and returns without
        // focusing.
        int position = Math.min(lastFocused, getAdapter().getItemCount() - 1);
        if (position < 0) return;
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        scrollToPosition(position);
        // Waits one animation frame for the scroll's layout, then focuses the card, or the shelf
        // if the card is still missing.
        postOnAnimation(() -> {
            ViewHolder ready = findViewHolderForAdapterPosition(position);
            if (ready != null) ready.itemView.requestFocus();
            else requestFocus();
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec,
                MeasureSpec.makeMeasureSpec(shelfHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        View focused = getFocusedChild();
        if (focused != null && vertical != null
                && (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP)) {
            // The shelf consumes both halves of the key, but only the press records the position
            // and calls the callback.
            if (event.getAction() == KeyEvent.ACTION_UP) return true;
            int position = getChildAdapterPosition(focused);
            if (position != NO_POSITION) lastFocused = position;
            return vertical.move(key == KeyEvent.KEYCODE_DPAD_DOWN);
        }
        if (focused != null && (key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            int position = getChildAdapterPosition(focused);
            // The target is the neighbouring adapter position in the key's direction.
            int target = position + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            if (position != NO_POSITION && target >= 0
                    && target < getAdapter().getItemCount()) {
                // For an in-range move, only the press acts; the release is simply consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    ViewHolder holder = findViewHolderForAdapterPosition(target);
                    if (holder != null) {
                        // Clear any pending focus request so a later attach does not steal focus.
                        awaiting = NO_POSITION;
                        holder.itemView.requestFocus();
                    } else if (awaiting != target) {
                        awaiting = target;
                        smoothScrollToPosition(target);
                    }
                }
                return true;
            }
            // At either end of the list, the key falls through to default handling.
            return super.dispatchKeyEvent(event);
        }
        // Any other key cancels a pending focus handoff.
        awaiting = NO_POSITION;
        return super.dispatchKeyEvent(event);
    }

    // Moves focus to the awaited card once the smooth scroll attaches it.
    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        if (awaiting == NO_POSITION || getChildAdapterPosition(child) != awaiting) return;
        // Posting defers the request past the attach callback. The checks then confirm that the
        // handoff is still pending, the shelf still holds focus, and the view is still attached
        // here at the awaited position.
        post(() -> {
            if (awaiting != NO_POSITION && hasFocus()
                    && child.getParent() == this
                    && getChildAdapterPosition(child) == awaiting) {
                awaiting = NO_POSITION;
                child.requestFocus();
            }
        });
    }

    private static final class ChannelCard extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        Channel channel;

        ChannelCard(Context context, int accent, boolean posters, PlayAction onPlay,
                    boolean seriesPoster) {
            super(TvUi.column(context));
            LinearLayout root = (LinearLayout) itemView;
            int pad = TvUi.dp(context, 4);
            int width = TvUi.dp(context, posters ? 84 : 74);
            // Card width is the image width plus padding on both sides: 84 + 8 = 92 dp for posters
            // and 74 + 8 = 82 dp for logos, with an 8 dp end margin.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width + pad * 2, WRAP_CONTENT);
            lp.setMarginEnd(TvUi.dp(context, 8));
            root.setLayoutParams(lp);
            root.setPadding(pad, pad, pad, pad);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setFocusable(true);
            root.setOnClickListener(ignored -> onPlay.play(channel));
            logo = seriesPoster ? new SeriesPoster(context) : new ImageView(context);
            logo.setScaleType(posters
                    ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
            // Clips the image to the outline of its panel background.
            logo.setClipToOutline(true);
            logo.setBackground(TvUi.bg(context, TvUi.PANEL, 0, 6));
            root.addView(logo, new LinearLayout.LayoutParams(
                    width, posters ? TvUi.dp(context, 126) : width));
            TvUi.gap(root, 4);
            name = TvUi.bold(context, "", 12, TvUi.TEXT);
            root.setOnFocusChangeListener((v, focused) -> {
                name.setTextColor(focused ? accent : TvUi.TEXT);
                // Selecting the name while its card is focused runs the marquee; losing focus
                // stops it.
                name.setSelected(focused);
            });
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee indefinitely.
            name.setMarqueeRepeatLimit(-1);
            name.setGravity(Gravity.CENTER);
            root.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }
}
