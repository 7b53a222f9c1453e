/*
 * Single callback with no arguments, so the implementer must keep any paging state.
 */
package com.utils.widget.ycrefreshviewlib.inter;

/**
 * 滑到“加载更多”底部时回调
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
