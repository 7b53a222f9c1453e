/*
 * Wraps an ExpandableListView in a SwipeRefreshLayout, so a pull calls onRefresh and reaching the
 * last row calls onLoadMore, with a progress footer while more is loading and an optional
 * empty-view footer. A state field (100 idle, 101 refreshing, 102 loading more) gates load-more so
 * that it fires once per page. The caller ends each round with stopLoading, which returns to idle.
 * A data observer on the adapter re-runs updateViews, so the footers follow the group count.
 */
package com.utils.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉刷新、滑到底部加载更多的 ExpandableListView（同 FullListView，里面是 ExpandableListView）
 * <p>
 * 下拉回调 onRefresh，开启加载更多后滑到最后一行回调 onLoadMore，数据回来后调用 stopLoading。
 * 状态变化回调 onStateChanged（100 空闲、101 刷新中、102 加载更多中），每次加载结束回调 100。
 */
public class FullExpandableListView extends SwipeRefreshLayout {

    private static final int STATE_NORMAL = 100;
    private static final int STATE_REFRESHING = 101;
    private static final int STATE_LOADING = 102;

    /**
     * 列表事件
     */
    public interface OnListEventListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);

        void onRefresh();

        void onLoadMore();

        /** 状态变化（STATE_*） */
        default void onStateChanged(int state) {
        }
    }

    private ExpandableListView listView;
    private FrameLayout noneContainer;
    private View loadingFooter;
    private ExpandableListAdapter adapter;
    private OnListEventListener listener;
    private int state = STATE_NORMAL;
    /**
     * Starts true, so load-more fires as soon as the last row shows unless setRemoreable(false) is
     * called; resetPaging sets it back to true.
     */
    private boolean remoreable = true;

    /**
     * Registered only on the current adapter, in setAdapter, so each notifyDataSetChanged updates
     * the footers.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }
    };

    public FullExpandableListView(Context context) {
        super(context);
        init(context);
    }

    public FullExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listView = new ExpandableListView(context);
        // A null indicator removes the default group arrow.
        listView.setGroupIndicator(null);

        noneContainer = new FrameLayout(context);
        noneContainer.setVisibility(View.GONE);
        // The empty view sits inside a wrapper footer, so the container can be hidden while the
        // footer row stays; the false flag makes the row unselectable.
        FrameLayout noneWrapper = new FrameLayout(context);
        noneWrapper.addView(noneContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.addFooterView(noneWrapper, null, false);

        FrameLayout loadingWrapper = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        // 8 dp in pixels, truncated; at density 2.0 this is 16 px above and below the spinner.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(0, padding, 0, padding);
        loadingFooter = progressBar;
        loadingFooter.setVisibility(View.GONE);
        loadingWrapper.addView(loadingFooter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL));
        listView.addFooterView(loadingWrapper, null, false);

        addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Moving to refreshing before the callback also blocks load-more in onScroll until
                // stopLoading.
                setState(STATE_REFRESHING);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the two footer rows, so this holds once the last footer
                // is on screen; e.g. first 5, visible 7, total 12. Requiring idle means later
                // scroll events during a load do not call onLoadMore again.
                if (remoreable && state == STATE_NORMAL && adapter != null && adapter.getGroupCount() > 0
                        && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // The state is set first so that updateViews shows the progress footer.
                    setState(STATE_LOADING);
                    updateViews();
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
            }
        });
    }

    private void setState(int state) {
        // Only real changes are reported, so resetPaging while already idle sends no callback.
        if (this.state != state) {
            this.state = state;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    private void updateViews() {
        boolean hasRows = adapter != null && adapter.getGroupCount() > 0;
        // The empty view shows only when there are no groups, the state is idle and a view has
        // been set; whenever rows exist it is hidden in any state.
        if (hasRows) {
            noneContainer.setVisibility(View.GONE);
        } else if (state == STATE_NORMAL && noneContainer.getChildCount() > 0) {
            noneContainer.setVisibility(View.VISIBLE);
        }
        loadingFooter.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean canChildScrollUp() {
        // The pull gesture may start only when the inner list is scrolled to its top.
        return listView.canScrollVertically(-1);
    }

    public ExpandableListView getListView() {
        return listView;
    }

    /**
     * Returns the same list as getListView.
     */
    public ExpandableListView getPrototype() {
        return listView;
    }

    public void setAdapter(ExpandableListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer drive these
        // footers.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        listView.setAdapter(adapter);
    }

    public void setOnListener(OnListEventListener listener) {
        this.listener = listener;
    }

    /** 没有数据时（加载完成后）显示在列表里的视图 */
    public void setNoneView(View view) {
        // The previous view is dropped; passing null leaves the container empty, so it stays
        // hidden.
        noneContainer.removeAllViews();
        if (view != null) {
            noneContainer.addView(view);
        }
        updateViews();
    }

    /** 是否还能加载更多 */
    public void setRemoreable(boolean remoreable) {
        // Takes effect at the next scroll event; the footers are not refreshed here.
        this.remoreable = remoreable;
    }

    /** 从第一页重新开始：允许再加载更多 */
    public void resetPaging() {
        // Re-enables paging and returns to idle; it does not end a spinner that is showing.
        remoreable = true;
        setState(STATE_NORMAL);
        updateViews();
    }

    /** 结束刷新 / 加载更多；每次结束都回调一次空闲状态 */
    public void stopLoading() {
        // The spinner is turned off and the state goes straight to idle rather than through
        // setState, so onStateChanged(100) is sent even when already idle: one callback per
        // finished load. remoreable is left as it is.
        setRefreshing(false);
        state = STATE_NORMAL;
        updateViews();
        if (listener != null) {
            listener.onStateChanged(STATE_NORMAL);
        }
    }
}
