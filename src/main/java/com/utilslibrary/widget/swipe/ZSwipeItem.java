/*
 * Moves the last child sideways by an offset between 0 and the first child's width, uncovering
 * that first child at the drag edge. A touch sequence starts in onInterceptTouchEvent, which takes
 * over the gesture only for a mostly horizontal move past the touch slop. It continues in
 * onTouchEvent, which clamps the offset while the finger moves and snaps it fully open or closed
 * on release. Every change of position goes through applyOffset, which also places the hidden view
 * for the show mode, and onLayout pins the hidden view to its edge after each layout.
 */
package com.utilslibrary.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row that slides sideways to reveal a hidden view. The first child is the hidden view, laid
 * against the drag edge; the last child is the surface that follows the finger. Released past
 * half the hidden view's width the row stays open, otherwise it closes.
 */
public class ZSwipeItem extends FrameLayout {

    private SwipeDragEdge dragEdge = SwipeDragEdge.Right;
    private SwipeShowMode showMode = SwipeShowMode.LayDown;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    /**
     * Distance in pixels the surface has moved away from the drag edge: 0 when closed, up to
     * maxOffset when open. Direction is applied only in applyOffset.
     */
    private float offset;

    public ZSwipeItem(Context context) {
        this(context, null);
    }

    public ZSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(SwipeDragEdge dragEdge) {
        this.dragEdge = dragEdge;
        requestLayout();
    }

    public void setShowMode(SwipeShowMode showMode) {
        this.showMode = showMode;
        applyOffset(offset);
    }

    public boolean isOpen() {
        return offset != 0;
    }

    public void open() {
        applyOffset(maxOffset());
    }

    public void close() {
        applyOffset(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View hidden = hiddenView();
        if (hidden != null) {
            int w = hidden.getMeasuredWidth();
            // At the right edge, a hidden view 120 wide in a row 400 wide with no padding is laid
            // at x 280 to 400.
            int x = dragEdge == SwipeDragEdge.Right ? getWidth() - getPaddingRight() - w : getPaddingLeft();
            hidden.layout(x, hidden.getTop(), x + w, hidden.getBottom());
        }
        // Reapplies the translations after layout and trims an offset that a narrower hidden view
        // can no longer reach.
        applyOffset(Math.min(offset, maxOffset()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (hiddenView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A move counts only when it passes the slop and is wider than it is tall, so
                // vertical list scrolls still reach the parent. Once it counts, the parent is told
                // not to take the rest of the gesture.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (hiddenView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // offset grows as the surface leaves the drag edge.
                float moved = dragEdge == SwipeDragEdge.Right ? -dx : dx;
                // For example, at the right edge with startOffset 0, a finger moving 50 left gives
                // dx -50, moved 50 and offset 50, kept within 0 to maxOffset.
                applyOffset(Math.max(0, Math.min(maxOffset(), startOffset + moved)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // With a hidden view 120 wide, a release at offset 61 opens the row fully to 120,
                // and one at 60 closes it to 0.
                applyOffset(offset > maxOffset() / 2f ? maxOffset() : 0);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private View hiddenView() {
        // At least two children are needed. A single child is only the surface, and touch handling
        // then falls back to FrameLayout.
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private View surfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private float maxOffset() {
        View hidden = hiddenView();
        return hidden == null ? 0 : hidden.getWidth();
    }

    private void applyOffset(float value) {
        offset = value;
        View surface = surfaceView();
        View hidden = hiddenView();
        if (surface == null || hidden == null) {
            return;
        }
        float sign = dragEdge == SwipeDragEdge.Right ? -1 : 1;
        surface.setTranslationX(sign * value);
        if (showMode == SwipeShowMode.PullOut) {
            // The hidden view starts just outside the edge and comes in with the surface.
            hidden.setTranslationX(-sign * (maxOffset() - value));
        } else {
            // In LayDown the hidden view stays where onLayout put it, under the surface.
            hidden.setTranslationX(0);
        }
    }
}
