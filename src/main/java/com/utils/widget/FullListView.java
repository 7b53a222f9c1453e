/*
 * Provides a pull-to-refresh list with load-more paging: a SwipeRefreshLayout holding a ListView
 * whose three footers carry the empty view, a load-more row (text plus an optional frame
 * animation) and a no-more view. Every refresh entry point goes through beginRefresh and every
 * finish entry point through complete, which sets the spinner, state and footers together.
 * handleScroll turns scroll events into listener callbacks, a scroll offset, toolbar movement and
 * the load-more trigger. The state field gates load-more until the caller finishes, and
 * remoreable, the row count and the views that have been set decide which footer shows.
 */
package com.utils.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.R;

/**
 * 下拉刷新、滑到底部加载更多的列表
 * <p>
 * 外层是 SwipeRefreshLayout，里面是真正的 ListView（getPrototype）。
 * 下拉或 startRefresh 时回调 onRefresh；开启加载更多（setRemoreable(true)）后滑到最后一行回调 onLoadMore，
 * 底部显示“加载更多”的文字和动画；数据回来后调用 stopRefresh / stopLoading 等结束。
 * 放在 ScrollView 里（高度不限）时，按所有行的总高度测量。
 */
public class FullListView extends SwipeRefreshLayout {

    /** 空闲 */
    public static final int STATE_NORMAL = 100;
    /** 刷新中（下拉刷新或第一页加载） */
    public static final int STATE_REFRESHING = 101;
    /** 加载更多中 */
    public static final int STATE_LOADING = 102;

    /**
     * 列表事件：刷新、加载更多、点击行；其余滚动回调按需覆盖
     */
    public interface OnListListener {
        void onRefresh();

        void onLoadMore();

        void onItemClick(AdapterView<?> parent, View view, int position, long id);

        /** 第一个可见行变化 */
        default void onScroll(int firstVisibleItem) {
        }

        default void onScrollChanged(int firstVisibleItem) {
        }

        default void onPositionChanged(int firstVisibleItem) {
        }

        default void onFirstVisibleItem(int firstVisibleItem) {
        }

        default void onItemChanged(int firstVisibleItem) {
        }

        /** 滚动状态变化（AbsListView.OnScrollListener.SCROLL_STATE_*） */
        default void onScrollStateChanged(int scrollState) {
        }

        default void onScrollState(int scrollState) {
        }

        /** 列表状态变化（STATE_*） */
        default void onStateChanged(int state) {
        }

        /** 总行数变化 */
        default void onCountChanged(int totalItemCount) {
        }

        default void onItemCountChanged(int totalItemCount) {
        }
    }

    /**
     * Empty subtypes of OnListListener, so any of them can be passed to setOnListener.
     */
    public interface OnListViewListener extends OnListListener {
    }

    public interface OnListener extends OnListListener {
    }

    public interface OnRefreshListener extends OnListListener {
    }

    /**
     * 滚动距离回调：offset 为内容向上滚过的像素（第一行之后按已滚过的行估算），position 为第一个可见行
     */
    public interface OnScrollChangedListener {
        default void onScrolled(int offset, int position) {
        }

        default void onScrollChanged(int offset, int position) {
        }
    }

    /**
     * Kept for dp(), which needs the display density.
     */
    private Context context;
    private ListView listView;
    private FrameLayout noneContainer;
    private LinearLayout readmoreLayout;
    private ImageView readmoreImage;
    private TextView readmoreText;
    private FrameLayout finishContainer;

    private ListAdapter adapter;
    private OnListListener listener;
    private OnScrollChangedListener scrollChangedListener;
    private AdapterView.OnItemClickListener itemClickListener;

    private int state = STATE_NORMAL;
    /** onRefresh 回调进行中：回调里发请求的方法再调 startLoading 时不再回调 */
    private boolean inOnRefresh = false;
    /**
     * Starts false, so load-more and its footer stay off until setRemoreable(true) is called.
     */
    private boolean remoreable = false;
    /**
     * Both start at -1, below any real value, so the first scroll event reports both values to a
     * listener that is already set.
     */
    private int lastFirstVisible = -1;
    private int lastTotalCount = -1;

    private View autoScrollToolBar;
    private boolean isAutoScroll = false;

    /**
     * Hides the empty view once rows exist but does not show it again when they go away; showing
     * it is left to setNoneViewVisibility.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (adapter != null && adapter.getCount() > 0) {
                setNoneViewVisibility(View.GONE);
            }
            updateFooter();
        }
    };

    public FullListView(Context context) {
        super(context);
        init(context);
    }

    public FullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        listView = new ListView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // 高度不限（在 ScrollView 里）时量出所有行
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    // ListView measures only its first row under UNSPECIFIED. Integer.MAX_VALUE >>
                    // 2 is the largest size the spec's size bits hold, so AT_MOST with it makes
                    // the list measure every row.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);

        // 空数据视图（默认 none_data），放在列表底部，头部视图之下
        noneContainer = new FrameLayout(context);
        noneContainer.setVisibility(View.GONE);
        // The default empty layout, replaceable through setNoneView.
        noneContainer.addView(View.inflate(context, R.layout.none_data, null));
        FrameLayout noneWrapper = new FrameLayout(context);
        noneWrapper.addView(noneContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 加载更多
        readmoreLayout = new LinearLayout(context);
        readmoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        readmoreLayout.setGravity(Gravity.CENTER);
        // Converted once; at density 2.0 this is 24 px.
        int padding = dp(12);
        readmoreLayout.setPadding(0, padding, 0, padding);
        readmoreImage = new ImageView(context);
        readmoreImage.setVisibility(View.GONE);
        readmoreLayout.addView(readmoreImage, new LinearLayout.LayoutParams(dp(20), dp(20)));
        readmoreText = new TextView(context);
        readmoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        readmoreText.setTextColor(Color.GRAY);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(6);
        readmoreLayout.addView(readmoreText, textParams);
        readmoreLayout.setVisibility(View.GONE);
        FrameLayout readmoreWrapper = new FrameLayout(context);
        readmoreWrapper.addView(readmoreLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 没有更多时的底部视图（setFinishLayout）
        finishContainer = new FrameLayout(context);
        finishContainer.setVisibility(View.GONE);
        FrameLayout finishWrapper = new FrameLayout(context);
        finishWrapper.addView(finishContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Footers are added in a fixed order (empty view, load-more, no-more) before any adapter
        // exists. The false flag makes them unselectable. The wrapper rows stay in the list while
        // their inner containers switch visibility.
        listView.addFooterView(noneWrapper, null, false);
        listView.addFooterView(readmoreWrapper, null, false);
        listView.addFooterView(finishWrapper, null, false);

        addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 布局里给的内边距同 setPadding 一样给到列表
        if (getPaddingLeft() != 0 || getPaddingTop() != 0 || getPaddingRight() != 0 || getPaddingBottom() != 0) {
            // Padding given to this layout in XML is cleared here and handed to the list through
            // setPadding, so content can scroll into it; e.g. a top padding of 56 px becomes the
            // list's top padding.
            int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
            super.setPadding(0, 0, 0, 0);
            setPadding(left, top, right, bottom);
        }

        // A pull gesture follows the same path as startRefresh: refreshing state, then onRefresh.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                beginRefresh(true);
            }
        });

        // Both the OnListListener and a plain click listener receive each click; positions count
        // header rows, as ListView does.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });

        // Both scroll-state callbacks receive the same value.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listener != null) {
                    listener.onScrollStateChanged(scrollState);
                    listener.onScrollState(scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                handleScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 1.75 is 10.5 + 0.5, which gives 11 px.
     */
    private int dp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void handleScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener != null) {
            // The five first-row callbacks are aliases that fire together, only when the first
            // visible row changes; the two count callbacks likewise fire only when the total
            // changes.
            if (firstVisibleItem != lastFirstVisible) {
                listener.onScroll(firstVisibleItem);
                listener.onScrollChanged(firstVisibleItem);
                listener.onPositionChanged(firstVisibleItem);
                listener.onFirstVisibleItem(firstVisibleItem);
                listener.onItemChanged(firstVisibleItem);
            }
            if (totalItemCount != lastTotalCount) {
                listener.onCountChanged(totalItemCount);
                listener.onItemCountChanged(totalItemCount);
            }
        }
        lastFirstVisible = firstVisibleItem;
        lastTotalCount = totalItemCount;

        // The offset is computed and reported on every scroll event, not only when the row
        // changes.
        int offset = getScrollOffset(firstVisibleItem);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrolled(offset, firstVisibleItem);
            scrollChangedListener.onScrollChanged(offset, firstVisibleItem);
        }
        // The toolbar moves up by the offset but no further than its own height: with a 150 px
        // toolbar, offset 60 moves it -60, offset 400 moves it -150, and offset 0 restores it.
        if (isAutoScroll && autoScrollToolBar != null) {
            // 导航栏随内容一起滚出屏幕，回到顶部时完整显示
            autoScrollToolBar.setTranslationY(-Math.min(offset, autoScrollToolBar.getHeight()));
        }

        // 最后一行可见时加载更多
        if (remoreable && state == STATE_NORMAL && adapter != null && adapter.getCount() > 0
                && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Reached when the last row, counting headers and the three footers, is on screen;
            // e.g. 10 rows plus 3 footers, with first 6 and 7 visible, gives 13 >= 13. Requiring
            // idle means repeated scroll events do not call onLoadMore again until complete runs.
            setState(STATE_LOADING);
            updateFooter();
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    private int getScrollOffset(int firstVisibleItem) {
        View first = listView.getChildAt(0);
        if (first == null) {
            return 0;
        }
        // Assumes every earlier row is as tall as the current first child: a 100 px row at top
        // -30, with firstVisibleItem 4 and padding 0, gives 30 + 400 = 430. Rows of uneven height
        // give only an estimate.
        return -first.getTop() + firstVisibleItem * first.getHeight() + listView.getPaddingTop();
    }

    private void setState(int state) {
        // Only real changes reach onStateChanged.
        if (this.state != state) {
            this.state = state;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    private void beginRefresh(boolean notify) {
        setState(STATE_REFRESHING);
        // The spinner is turned on only if it is not already showing, as when the pull gesture
        // started it.
        if (!isRefreshing()) {
            setRefreshing(true);
        }
        // inOnRefresh is set around the callback, so startLoading or refresh called from inside
        // onRefresh only shows the spinner and does not enter onRefresh again.
        if (notify && listener != null && !inOnRefresh) {
            inOnRefresh = true;
            listener.onRefresh();
            inOnRefresh = false;
        }
    }

    /** 结束刷新和加载更多 */
    private void complete() {
        // remoreable is not changed; a caller that received its last page calls
        // setRemoreable(false) so the no-more view replaces the load-more row.
        setRefreshing(false);
        setState(STATE_NORMAL);
        updateFooter();
    }

    private void updateFooter() {
        boolean hasRows = adapter != null && adapter.getCount() > 0;
        // The load-more row shows whenever paging is on and rows exist, between loads as well as
        // during them.
        readmoreLayout.setVisibility(remoreable && hasRows ? View.VISIBLE : View.GONE);
        Drawable drawable = readmoreImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            // A frame-animated icon runs only while its row is visible.
            if (readmoreLayout.getVisibility() == View.VISIBLE) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
        // The no-more view needs paging off, rows present and a view from setFinishLayout.
        finishContainer.setVisibility(!remoreable && hasRows && finishContainer.getChildCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean canChildScrollUp() {
        return listView.canScrollVertically(-1);
    }

    // ---------------------------------------------------------------- 列表

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter keeps its changes from toggling these footers;
        // updateFooter runs at the end because swapping adapters does not fire the observer.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        listView.setAdapter(adapter);
        updateFooter();
    }

    /** 里面的 ListView */
    public ListView getPrototype() {
        // getlisetView returns the same list.
        return listView;
    }

    public ListView getlisetView() {
        return listView;
    }

    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Only a BaseAdapter can be notified this way; any other ListAdapter is left as it is.
     */
    public void notifyDataChanged() {
        if (adapter instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getCurrentState() {
        return state;
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(enabled);
        }
    }

    @Override
    public void setScrollbarFadingEnabled(boolean enabled) {
        super.setScrollbarFadingEnabled(enabled);
        if (listView != null) {
            listView.setScrollbarFadingEnabled(enabled);
        }
    }

    /** 内边距给到列表（内容可滚进内边距） */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Until init has created the list, padding stays on this layout; init then moves any
        // nonzero values over.
        if (listView == null) {
            super.setPadding(left, top, right, bottom);
            return;
        }
        listView.setPadding(left, top, right, bottom);
        // With clipping off, rows draw inside the padding area while scrolling.
        listView.setClipToPadding(false);
    }

    // ---------------------------------------------------------------- 头部、底部

    public void addHeaderView(View view) {
        // addHeader, addHeadView and addHeaderItem are aliases for this method.
        listView.addHeaderView(view);
    }

    public void addHeader(View view) {
        addHeaderView(view);
    }

    public void addHeadView(View view) {
        addHeaderView(view);
    }

    public void addHeaderItem(View view) {
        addHeaderView(view);
    }

    /** 只有一个头部：重复设置同一个视图不会加两次 */
    public void setHeaderView(View view) {
        // Removing first keeps a repeat call with the same view from adding it twice; the view
        // ends up last among the headers.
        listView.removeHeaderView(view);
        listView.addHeaderView(view);
    }

    public void removeHeaderView(View view) {
        listView.removeHeaderView(view);
    }

    /**
     * Added after the three built-in footers, so it sits below the no-more view.
     */
    public void addFooter(View view) {
        listView.addFooterView(view);
    }

    /** 没有更多数据时显示在底部的视图 */
    public void setFinishLayout(View view) {
        // Replaces any earlier view and updates the footers at once, so the view appears
        // immediately if paging is already off.
        finishContainer.removeAllViews();
        if (view != null) {
            finishContainer.addView(view);
        }
        updateFooter();
    }

    /** 空数据视图，默认隐藏，由 setNoneViewVisibility 显示；有数据时自动隐藏 */
    public void setNoneView(View view) {
        // This does not change visibility or call updateFooter. The view is detached from any
        // current parent first, since a view can have only one parent.
        noneContainer.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            noneContainer.addView(view);
        }
    }

    /**
     * Returns the container rather than the view that was set.
     */
    public View getNoneView() {
        return noneContainer;
    }

    public void setNoneViewVisibility(int visibility) {
        noneContainer.setVisibility(visibility);
    }

    public void setReadmoreText(String text) {
        readmoreText.setText(text);
    }

    /** 加载更多时的图标（可以是帧动画） */
    public void setReadmoreResource(int resId) {
        // updateFooter starts an AnimationDrawable icon right away if the load-more row is
        // visible.
        readmoreImage.setImageResource(resId);
        readmoreImage.setVisibility(View.VISIBLE);
        updateFooter();
    }

    // ---------------------------------------------------------------- 刷新

    /** 显示刷新并回调 onRefresh */
    public void startRefresh() {
        beginRefresh(true);
    }

    /**
     * refresh, autoRefresh, refreshList, refreshData, reload and loadFirstPage all do the same as
     * startRefresh.
     */
    public void refresh() {
        beginRefresh(true);
    }

    public void autoRefresh() {
        beginRefresh(true);
    }

    public void refreshList() {
        beginRefresh(true);
    }

    public void refreshData() {
        beginRefresh(true);
    }

    public void reload() {
        beginRefresh(true);
    }

    public void loadFirstPage() {
        beginRefresh(true);
    }

    /** 只显示刷新状态，不回调（调用方自己发请求） */
    public void showRefreshing() {
        beginRefresh(false);
    }

    /**
     * startRefreshing, showLoading and resetList all behave like showRefreshing: spinner and
     * refreshing state, no callback, with remoreable and the adapter untouched.
     */
    public void startRefreshing() {
        beginRefresh(false);
    }

    /** 显示刷新并回调 onRefresh（加载第一页）；在 onRefresh 里调用时只显示刷新 */
    public void startLoading() {
        beginRefresh(true);
    }

    public void showLoading() {
        beginRefresh(false);
    }

    public void resetList() {
        beginRefresh(false);
    }

    /** 结束刷新 / 加载更多 */
    public void stopRefresh() {
        complete();
    }

    /**
     * Each finish alias down to resetLoadState calls complete and does the same thing.
     */
    public void onRefreshComplete() {
        complete();
    }

    public void finishRefresh() {
        complete();
    }

    public void refreshComplete() {
        complete();
    }

    public void completeRefresh() {
        complete();
    }

    public void hideRefreshing() {
        complete();
    }

    public void stopRefreshing() {
        complete();
    }

    public void stopLoading() {
        complete();
    }

    public void finishLoading() {
        complete();
    }

    public void finishLoad() {
        complete();
    }

    public void hideLoading() {
        complete();
    }

    public void onLoadComplete() {
        complete();
    }

    public void loadComplete() {
        complete();
    }

    public void setLoadComplete() {
        complete();
    }

    public void onLoadFinished() {
        complete();
    }

    /** 放弃正在进行的刷新 / 加载更多，回到空闲 */
    public void resetLoadState() {
        complete();
    }

    /** 是否还有更多数据（开启滑到底部加载更多） */
    public void setRemoreable(boolean remoreable) {
        // Footers update immediately, so turning paging off swaps the load-more row for the
        // no-more view.
        this.remoreable = remoreable;
        updateFooter();
    }

    /** 刷新圈的位置（导航栏盖在列表上时往下移） */
    public void setPullOffset(boolean scale, int start, int end) {
        // Arguments pass straight to SwipeRefreshLayout.setProgressViewOffset; setRefreshOffset
        // does the same.
        setProgressViewOffset(scale, start, end);
    }

    public void setRefreshOffset(boolean scale, int start, int end) {
        setProgressViewOffset(scale, start, end);
    }

    /** 滚动时跟着内容移动的导航栏 */
    public void setAutoScrollToolBar(View toolBar) {
        // The toolbar moves only when a view is set here and setIsAutoScroll(true) has been
        // called; the translation is applied in handleScroll.
        this.autoScrollToolBar = toolBar;
    }

    public void setIsAutoScroll(boolean isAutoScroll) {
        this.isAutoScroll = isAutoScroll;
    }

    /**
     * Under unbounded height, the list is measured at this width minus horizontal padding with the
     * large AT_MOST cap, and this layout then takes EXACTLY that height plus vertical padding;
     * e.g. a 1200 px list with 16 px top and bottom padding gives 1232 px. After init has moved
     * the padding to the list, these padding terms are usually 0.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // SwipeRefreshLayout 在高度不限时量成 0：先量出列表总高，再按这个高度测量
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            listView.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    listView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
