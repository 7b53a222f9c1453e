/*
 * Extends ExpandableListView with a header view that shows the group at the top of the list and is
 * refreshed on every layout and scroll. The list registers itself as its own scroll and
 * group-click listener. onScroll and onLayout map the first visible row to a group and child and
 * hand them to the adapter's drawHeader. dispatchDraw then applies visibility and caches the
 * header size, which onTouchEvent uses to turn taps on the header into HeaderGroupClickListener
 * calls. The adapter must implement SuspendHeaderAdapter, which also stores each group's state.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class SuspendHeaderExpandableListView extends ExpandableListView implements ExpandableListView.OnGroupClickListener, AbsListView.OnScrollListener {
    private SuspendHeaderAdapter headerAdapter;
    private View headerGroupView;
    /**
     * Header size cached in dispatchDraw; it is 0 until the first draw, so until then the touch
     * hit-test never matches.
     */
    private int headerWidth;
    private int headerHeight;
    private HeaderGroupClickListener headerClickListener;
    /**
     * Touch-down point, used on ACTION_UP to measure how far the finger moved.
     */
    private float downX;
    private float downY;
    private int lastScrollX;
    private int lastScrollY;
    private boolean headerPinned;
    /**
     * Set by setAdapter; updateHeader and onGroupClick read it.
     */
    private SuspendHeaderAdapter expandableAdapter;
    private View headerView;
    /**
     * Set by updateHeader, applied to headerView in dispatchDraw, and also gates header touch
     * handling.
     */
    private boolean headerVisible;
    public static final int STATE_COLLAPSED = 0;
    public static final int STATE_EXPANDED = 1;
    private static final int FULL_ALPHA = 255;
    private int displayMode = 1;

    private void dispatchHeaderClick() {
        // The header's group is the one holding the first visible row; child id is passed as 0.
        long packedPosition = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        System.out.println("======headerViewClick > " + groupPosition);
        if (headerClickListener != null) {
            headerClickListener.onGroupClick(this, headerView, groupPosition, 0);
        }
    }

    private void initListeners() {
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    public void updateHeader(int groupPos, int childPos) {
        // Does nothing until both setSuspendHeaderView and setAdapter have been called.
        if (headerView == null || expandableAdapter == null) {
            return;
        }
        expandableAdapter.drawHeader(headerView, groupPos, childPos, FULL_ALPHA);
        // getPackedPositionGroup returns -1 when the first visible row is neither a group nor a
        // child, such as a list header view, so the pinned header hides.
        if (groupPos < 0) {
            headerVisible = false;
        } else {
            headerVisible = true;
        }
    }

    public void handleScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long packedPosition = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        updateHeader(groupPosition, childPosition);
        // When the first visible row lies in group 0, the header view is also set GONE.
        if (groupPosition == 0) {
            if (headerView != null) {
                headerView.setVisibility(android.view.View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Visibility is applied after the children are drawn; the size read here feeds the
        // hit-test in onTouchEvent.
        if (headerView != null) {
            headerView.setVisibility(headerVisible ? VISIBLE : GONE);
            headerWidth = headerView.getWidth();
            headerHeight = headerView.getHeight();
        }
    }

    public void setHeaderGroup(View header, SuspendHeaderAdapter adapter) {
        headerGroupView = header;
        headerAdapter = adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Stored STATE_EXPANDED records COLLAPSED and calls expandGroup, and stored
        // STATE_COLLAPSED records EXPANDED and calls collapseGroup; any other state, such as
        // STATE_HIDDEN, changes nothing.
        int state = expandableAdapter.getGroupState(groupPosition);
        if (state == STATE_EXPANDED) {
            expandableAdapter.setGroupState(groupPosition, STATE_COLLAPSED);
            parent.expandGroup(groupPosition);
        } else if (state == STATE_COLLAPSED) {
            expandableAdapter.setGroupState(groupPosition, STATE_EXPANDED);
            parent.collapseGroup(groupPosition);
        }
        // Returning true marks the click handled, so ExpandableListView does not also toggle the
        // group itself.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refreshes the header after each layout, covering changes that fire no onScroll.
        long packedPosition = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        updateHeader(groupPosition, childPosition);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called for every scroll, because the constructors register this view as its own scroll
        // listener.
        long packedPosition = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        updateHeader(groupPosition, childPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (headerVisible) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // The header is taken to cover the top-left headerWidth × headerHeight of the
                    // list; a down there is consumed so the list starts no press or scroll of its
                    // own.
                    if (downX <= headerWidth && downY <= headerHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float newX = event.getX();
                    float newY = event.getY();
                    float relativeX = Math.abs(newX - downX);
                    float relativeY = Math.abs(newY - downY);
                    // Counts as a click only when the finger lifts inside the header and moved no
                    // more than the header's size, e.g. with a 1080×120 header a down at (50, 40)
                    // and an up at (60, 100) both fit.
                    if (newX <= headerWidth && newY <= headerHeight && relativeX <= headerWidth
                            && relativeY <= headerHeight) {
                        if (headerView != null) {
                            dispatchHeaderClick();
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast requires the adapter to implement SuspendHeaderAdapter; any other adapter
        // throws ClassCastException.
        expandableAdapter = (SuspendHeaderAdapter) adapter;
    }

    public void setOnHeaderGroupClickListener(HeaderGroupClickListener listener) {
        headerClickListener = listener;
    }

    public void setSuspendHeaderView(final View header) {
        headerView = header;
    }

    /**
     * Stores a state per group (0 collapsed, 1 expanded, 2 hidden); drawHeader fills the header
     * for a group and child at an alpha, which this list always passes as 255.
     */
    public interface SuspendHeaderAdapter {
        int STATE_HIDDEN = 2;
        int STATE_COLLAPSED = 0;
        int STATE_EXPANDED = 1;

        int getGroupState(int groupPosition);

        void setGroupState(int groupPosition, int state);

        void drawHeader(View headerView, int expandedGroup, int childPosition, int alpha);

        int resolveState(int groupPosition, int updatePosition);
    }

    public interface SpanResolver {
        int TYPE_FIRST = 1;
        int TYPE_SECOND = 2;
        int TYPE_THIRD = 3;

        int resolve(int position, int size);
    }

    public interface HeaderGroupClickListener {

        void onGroupClick(ExpandableListView parent, View headerGroup, int groupPosition, long id);

    }

    public interface HeaderVisibilityListener {
        void onHeaderVisibilityChanged(View headerView, int index, boolean visible);
    }

    public SuspendHeaderExpandableListView(Context context) {
        super(context);
        // Each constructor registers the list as its own scroll and group-click listener.
        initListeners();
    }

    public SuspendHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public SuspendHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

}
