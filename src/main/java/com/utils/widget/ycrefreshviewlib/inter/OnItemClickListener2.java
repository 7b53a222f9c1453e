/*
 * Row-click callback that reports only the data position, without the clicked view.
 */
package com.utils.widget.ycrefreshviewlib.inter;

/**
 * 点击一行，position 为数据位置（不算头部）
 */
public interface OnItemClickListener2 {
    void onItemClick(int position);
}
