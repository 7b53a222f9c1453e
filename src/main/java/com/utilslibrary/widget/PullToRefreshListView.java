/*
 * The header's layout height is the shared state: it starts at 0 and changes only through
 * setHeaderHeight. downY holds the Y where a pull may start, or -1 when there is none. It is taken
 * on DOWN if the list is at its top, or else on the first MOVE that finds the top. On release, a
 * header at least refreshHeight tall starts a refresh; any other header closes. While refreshing,
 * moves go to the list and the header stays open until onRefreshComplete.
 */
package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that refreshes when pulled down from its top. Its first header is a spinner that
 * opens while the list is pulled; released past a threshold it stays open and the
 * OnRefreshListener runs until onRefreshComplete closes it again. startRefresh does the same
 * from code.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final FrameLayout header;
    private final int refreshHeight;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 56 dp in pixels: at density 3.0, 168 pixels, with a 112-pixel spinner.
        refreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
        header = new FrameLayout(context);
        ProgressBar spinner = new ProgressBar(context);
        int size = refreshHeight * 2 / 3;
        header.addView(spinner, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added as the first header, not selectable and with null data, so it sits above every
        // row.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        setHeaderHeight(refreshHeight);
        // Scrolls to the header so the open spinner is in view.
        setSelection(0);
        if (onRefreshListener != null) {
            // The listener runs on the calling thread. A second startRefresh before
            // onRefreshComplete returns early.
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN lower in the list gives -1, so a finger that scrolls back up can still
                // start a pull at the MOVE that reaches the top.
                downY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) {
                    break;
                }
                if (downY < 0 && atTop()) {
                    downY = event.getY();
                }
                if (downY >= 0) {
                    // The header opens at half the finger's travel.
                    int pulled = (int) ((event.getY() - downY) / 2);
                    // At density 3.0, a finger 400 pixels below downY opens 200 pixels, past the
                    // 168 needed for a refresh.
                    if (pulled > 0) {
                        if (header.getLayoutParams().height == 0) {
                            // Stop the list's pending tap and long press once the pull begins.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(cancel);
                            cancel.recycle();
                        }
                        setHeaderHeight(pulled);
                        // Returning without super keeps the list from scrolling while the header
                        // grows.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing && downY >= 0) {
                    // A CANCEL never refreshes, even with the header fully open; it only closes
                    // it.
                    if (header.getLayoutParams().height >= refreshHeight && event.getAction() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean atTop() {
        // The list is at its top when position 0, the header, is the first shown and its view is
        // not scrolled above the top padding; an empty list counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }
}
