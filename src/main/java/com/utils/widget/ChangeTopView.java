/*
 * Wraps one content view in a SwipeRefreshLayout that fills this FrameLayout, lays an optional top
 * bar over it and keeps an optional bottom bar below it, with the bar's height used as the refresh
 * layout's bottom margin. Scrolling is observed through the content's ViewTreeObserver, whose
 * callback runs updateScrollState. That method looks up the vertically scrolling view inside the
 * content, fires onLoadMore when a list newly reaches its last row, and fires a paired callback
 * only when the scroll offset crosses the top bar's height. The pull gesture asks the same scroll
 * view whether it can still move up, so a pull only refreshes at the top. When horizontal moves
 * are enabled, a mostly sideways drag switches refreshing off until the finger lifts.
 */
package com.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 带浮动导航栏的下拉刷新容器
 * <p>
 * 把列表（attachTo / setScrollView / setListView / bindListView）或一块内容（setContent）放进下拉刷新里，
 * 导航栏（setTopBar）盖在内容上方，底栏（setBottomBar）固定在下方。
 * 下拉回调 onRefresh；内容滚离顶部超过导航栏高度时回调 onScrollDown / onTopBarOpaque（导航栏该变成不透明），
 * 回到顶部附近时回调 onScrollUp / onTopBarTransparent；列表滑到底回调 onLoadMore。
 */
public class ChangeTopView extends FrameLayout {

    /**
     * 回调，按需覆盖
     */
    public interface TopViewListener {
        /** 下拉刷新 */
        default void onRefresh() {
        }

        /** 列表滑到最后一行 */
        default void onLoadMore() {
        }

        /** 内容回到顶部附近，导航栏透明 */
        default void onScrollUp() {
        }

        default void onTopBarTransparent() {
        }

        /** 内容滚离顶部，导航栏不透明 */
        default void onScrollDown() {
        }

        default void onTopBarOpaque() {
        }

        default void onBack() {
        }

        default void onMore() {
        }

        default void onRightClick() {
        }

        default void onLeftClick() {
        }

        default void onTitleClick() {
        }

        default void onFinish() {
        }
    }

    /**
     * Kept for the density used to place the spinner and for the touch slop used to judge a drag.
     */
    private Context context;
    /**
     * Created in init as the first child, so bars added later draw above it; the content is always
     * placed inside this view, never directly in the FrameLayout.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until setContent runs; the shared scroll listener is registered on this view's tree
     * observer.
     */
    private View contentView;
    private View topBar;
    private View bottomBar;
    /**
     * While null, refresh pulls do nothing and updateScrollState returns at once, so neither
     * onLoadMore nor the bar callbacks fire.
     */
    private TopViewListener listener;

    /** 当前导航栏是否为不透明状态 */
    private boolean opaque = false;
    /**
     * The bottom state from the previous scroll event, so onLoadMore fires once on each change
     * from not-at-bottom to at-bottom, not on every event while the list stays there.
     */
    private boolean atBottom = false;
    private boolean horizontalMoveAble = false;
    /**
     * The ACTION_DOWN position. Each MOVE measures its distance from this point to judge the drag
     * direction.
     */
    private float downX;
    private float downY;
    /**
     * True once the current gesture has been judged sideways and refreshing has been switched off.
     * It is cleared on up or cancel.
     */
    private boolean horizontalDrag = false;

    /**
     * A single instance held in a field, so setContent can remove exactly the listener it added
     * earlier.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateScrollState();
                }
            };

    public ChangeTopView(Context context) {
        super(context);
        init(context);
    }

    public ChangeTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The refresh layout is added here, before any bar, so it sits at child index 0 and the bars
     * drawn later cover it.
     */
    private void init(Context context) {
        this.context = context;
        refreshLayout = new SwipeRefreshLayout(context);
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Forwards the pull to the listener only when one is set; the spinner keeps showing until
        // setRefreshing(false) is called.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
        // Replaces SwipeRefreshLayout's own check, which only looks at its direct child, because
        // the view that really scrolls may sit deeper inside the content. With no scroll view
        // found this returns false, so a pull always refreshes.
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                View target = findScrollTarget(contentView);
                return target != null && target.canScrollVertically(-1);
            }
        });
    }

    public void setOnListener(TopViewListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    // ---------------------------------------------------------------- 内容

    /** 放入要刷新的内容（会从原来的父布局移过来） */
    public void setContent(ViewGroup content) {
        // Removes the old content and its scroll listener first, so a replaced view stops driving
        // updateScrollState.
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            refreshLayout.removeView(contentView);
        }
        // A view may have only one parent, and addView throws if the content is still attached
        // elsewhere.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentView = content;
        refreshLayout.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tree observer reports scrolls anywhere in the view tree, which is why the handler
        // looks up the scroll view again instead of trusting the source.
        content.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /** 放入列表（滚动由视图树的滚动回调得知，不占用列表自己的 OnScrollListener） */
    public void attachTo(ListView listView) {
        // Lists go through the same path as any other content; the list's own OnScrollListener
        // stays free for the caller.
        setContent(listView);
    }

    /**
     * Same as attachTo.
     */
    public void setScrollView(ListView listView) {
        attachTo(listView);
    }

    public void setListView(ListView listView) {
        attachTo(listView);
    }

    public void bindListView(ListView listView) {
        attachTo(listView);
    }

    /** 横向拖动时不触发下拉刷新，留给内容里横向滑动的视图 */
    public void setHorizontalMoveAble(boolean horizontalMoveAble) {
        // Only changes how touches are tracked in dispatchTouchEvent. No event is consumed or
        // changed.
        this.horizontalMoveAble = horizontalMoveAble;
    }

    // ---------------------------------------------------------------- 导航栏、底栏

    /** 盖在内容上方的导航栏，刷新圈从导航栏下面出来 */
    public void setTopBar(View view) {
        // Replacing a bar removes the previous one first, so at most one top bar is attached.
        if (topBar != null) {
            removeView(topBar);
        }
        topBar = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The height comes from layout params the view already carries, for example from
        // inflation. Without them it is WRAP_CONTENT, which is negative, so the spinner offset
        // below is skipped.
        int height = params != null ? params.height : LayoutParams.WRAP_CONTENT;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        if (height > 0) {
            // The spinner slot is treated as 64dp. At density 3 with a 150px bar, spinner is 192,
            // so the circle starts at 150 - 96 = 54px and rests at 150 + 192 = 342px, below the
            // bar.
            int spinner = (int) (64 * context.getResources().getDisplayMetrics().density);
            refreshLayout.setProgressViewOffset(false, height - spinner / 2, height + spinner);
        }
    }

    /** 固定在底部的栏，内容底部留出它的高度 */
    public void setBottomBar(View view) {
        // Only one bottom bar is kept, and its layout listener goes with the removed view.
        if (bottomBar != null) {
            removeView(bottomBar);
        }
        bottomBar = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Copies the bar's laid-out height into the refresh layout's bottom margin, with a GONE
        // bar counting as zero. The margin is set only when it changes, so the layout it triggers
        // does not set it again.
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LayoutParams params = (LayoutParams) refreshLayout.getLayoutParams();
                int height = v.getVisibility() == View.GONE ? 0 : bottom - top;
                if (params.bottomMargin != height) {
                    params.bottomMargin = height;
                    refreshLayout.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // FrameLayout skips GONE children during layout, so the listener above never reports a
        // hidden bar. The margin is cleared here, before measuring, so the content reaches the
        // bottom.
        if (bottomBar != null && bottomBar.getVisibility() == View.GONE) {
            ((LayoutParams) refreshLayout.getLayoutParams()).bottomMargin = 0;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ---------------------------------------------------------------- 滚动

    /** 内容里真正滚动的视图：列表本身，或内容里第一个可竖向滚动的视图 */
    private View findScrollTarget(View view) {
        if (view == null) {
            return null;
        }
        // Depth-first, and the first match wins. A list qualifies even when it cannot scroll yet;
        // any other view qualifies only if it can scroll right now, so a ScrollView whose content
        // fits is skipped in favour of its children.
        if (view instanceof AbsListView || view.canScrollVertically(1) || view.canScrollVertically(-1)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View target = findScrollTarget(group.getChildAt(i));
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    /** 内容离顶部滚了多少像素 */
    private int scrollOffset() {
        // The offset is measured on the same scroll view that the refresh check uses.
        View target = findScrollTarget(contentView);
        if (target == null) {
            return 0;
        }
        if (target instanceof AbsListView) {
            AbsListView list = (AbsListView) target;
            View first = list.getChildAt(0);
            if (first == null) {
                return 0;
            }
            // Once the first row has scrolled out, the offset can't be worked out from child
            // positions. MAX_VALUE is above any bar height, so the bar stays opaque.
            if (list.getFirstVisiblePosition() > 0) {
                return Integer.MAX_VALUE;
            }
            // Distance of the first row above the list's top padding. With padding 0 and the first
            // child's top at -120, the offset is 120.
            return list.getPaddingTop() - first.getTop();
        }
        // Non-list scroll views report their own scroll position.
        return target.getScrollY();
    }

    private void updateScrollState() {
        if (listener == null) {
            return;
        }
        View target = findScrollTarget(contentView);
        if (target instanceof AbsListView) {
            AbsListView list = (AbsListView) target;
            // At bottom means the last row is visible, nothing more is below, and the list can
            // still scroll up. A list whose rows all fit therefore never counts as at the bottom
            // and never asks for more.
            boolean bottom = list.getCount() > 0 && list.getLastVisiblePosition() == list.getCount() - 1
                    && !list.canScrollVertically(1) && list.canScrollVertically(-1);
            if (bottom && !atBottom) {
                listener.onLoadMore();
            }
            atBottom = bottom;
        }
        // Without a bar, or before the bar is laid out, the threshold is 0, so any positive offset
        // already counts as opaque.
        int threshold = topBar != null ? topBar.getHeight() : 0;
        boolean nowOpaque = scrollOffset() > threshold;
        // Callbacks fire only on a change of state, and each change fires both callbacks of its
        // pair in a fixed order.
        if (nowOpaque == opaque) {
            return;
        }
        opaque = nowOpaque;
        if (opaque) {
            listener.onScrollDown();
            listener.onTopBarOpaque();
        } else {
            listener.onScrollUp();
            listener.onTopBarTransparent();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracking runs only when enabled. Every event is still passed on unchanged at the end.
        if (horizontalMoveAble) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    horizontalDrag = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    // The direction is decided once per gesture: sideways beyond the touch slop
                    // and further sideways than down. With a slop of 24, dx 30 and dy 10 count as
                    // horizontal, while dx 30 and dy 40 do not.
                    if (!horizontalDrag && dx > ViewConfiguration.get(context).getScaledTouchSlop() && dx > dy) {
                        horizontalDrag = true;
                        // A disabled SwipeRefreshLayout does not intercept the drag, so an inner
                        // horizontal scroller keeps it.
                        refreshLayout.setEnabled(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (horizontalDrag) {
                        // Refreshing is switched back on only if this gesture switched it off.
                        refreshLayout.setEnabled(true);
                        horizontalDrag = false;
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
