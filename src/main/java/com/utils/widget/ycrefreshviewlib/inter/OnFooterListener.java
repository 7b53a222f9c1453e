/*
 * Every callback has an empty default, so listeners override only the events they need.
 */
package com.utils.widget.ycrefreshviewlib.inter;

/**
 * “没有更多”底部的显示、隐藏和点击
 */
public interface OnFooterListener {
    default void onFooterShow() {
    }

    default void onFooterHide() {
    }

    default void onFooterClick() {
    }
}
