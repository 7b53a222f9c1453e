/*
 * Stacks a RecyclerView inside a SwipeRefreshLayout, then an empty-layout container and a centred
 * ProgressBar, all in one FrameLayout. Attaching an adapter registers a data observer. Each later
 * insert, removal or change runs update, which hides the progress bar, stops the refresh spinner
 * and shows the empty layout only when there are no items and an empty layout was set. The pull
 * gesture works only while a refresh listener is set.
 */
package com.utils.widget.ycrefreshviewlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

/**
 * 下拉刷新的 RecyclerView
 * <p>
 * 下拉或 startRefresh() 时显示刷新圈并回调 setRefreshListener 的监听；加载更多由 RecyclerArrayAdapter 的 setMore 完成。
 * setAdapterWithProgress 后先显示加载圈，适配器第一次有数据变化后显示列表，没有数据时显示 setEmptyView 的布局。
 */
public class YCRefreshView extends FrameLayout {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressView;
    private FrameLayout emptyContainer;
    private int emptyLayout = 0;

    private RecyclerView.Adapter<?> adapter;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * Moves are not overridden, so a moved range alone does not trigger update.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            update();
        }
    };

    public YCRefreshView(Context context) {
        super(context);
        init(context);
    }

    public YCRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        refreshLayout = new SwipeRefreshLayout(context);
        // Pulling stays off until setRefreshListener gets a non-null listener.
        refreshLayout.setEnabled(false);
        recyclerView = new RecyclerView(context);
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Child order is drawing order: the list first, the empty layout above it, and the
        // progress bar on top.
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyContainer = new FrameLayout(context);
        emptyContainer.setVisibility(View.GONE);
        addView(emptyContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressView = new ProgressBar(context);
        progressView.setVisibility(View.GONE);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The listener is read from the field on each pull, so setRefreshListener can swap it
        // without re-registering. With no listener, a pull does nothing beyond the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    /** 数据变化：结束刷新，按有无数据显示列表或空布局 */
    private void update() {
        progressView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // A RecyclerArrayAdapter is measured by getCount rather than getItemCount. Any other
        // adapter uses getItemCount, and no adapter counts as 0.
        int count = adapter instanceof RecyclerArrayAdapter
                ? ((RecyclerArrayAdapter<?>) adapter).getCount()
                : adapter == null ? 0 : adapter.getItemCount();
        // Both conditions are needed. Zero items with emptyLayout 0 keeps the container gone, and
        // items present always hide it.
        emptyContainer.setVisibility(count == 0 && emptyLayout != 0 ? View.VISIBLE : View.GONE);
    }

    private void attach(RecyclerView.Adapter<?> adapter) {
        // The old adapter must stop driving this view. Registering the same observer twice on one
        // adapter would throw, and unregistering first also lets the same adapter be attached
        // again.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        recyclerView.setAdapter(adapter);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        attach(adapter);
        // Unlike setAdapterWithProgress, this applies the empty or list state at once instead of
        // waiting for a data change.
        update();
    }

    /** 设置适配器并先显示加载圈，等第一次数据变化 */
    public void setAdapterWithProgress(RecyclerView.Adapter<?> adapter) {
        attach(adapter);
        // The empty layout is hidden so that only the spinner shows until the first data change
        // calls update.
        emptyContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /** 没有数据时显示的布局 */
    public void setEmptyView(int layoutRes) {
        // Visibility does not change here. The stored id only lets the next update show the
        // container.
        emptyLayout = layoutRes;
        // Earlier layouts are cleared so repeated calls replace the empty view instead of stacking
        // inflated layouts.
        emptyContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, emptyContainer, true);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        // recyclerView is assigned by init only after the super constructor returns, so a call
        // made earlier reaches just this frame.
        if (recyclerView != null) {
            recyclerView.setVerticalScrollBarEnabled(enabled);
        }
    }

    /** 下拉刷新的回调（设置后才能下拉） */
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
        // Passing null turns the pull gesture off again.
        refreshLayout.setEnabled(listener != null);
    }

    /** 显示或结束刷新圈；结束时加载圈也一起收起 */
    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
        // Only stopping touches the progress bar. Starting leaves it as it is.
        if (!refreshing) {
            progressView.setVisibility(View.GONE);
        }
    }

    /** 显示刷新圈并回调刷新 */
    public void startRefresh() {
        refreshLayout.setRefreshing(true);
        // Setting refreshing from code does not fire SwipeRefreshLayout's own listener, so the
        // callback is invoked directly here.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

}
