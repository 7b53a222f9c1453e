/*
 * Single click callback. The view argument tells a whole-row click from a child-view click.
 */
package com.utils.widget.ycrefreshviewlib.inter;

import android.view.View;

/**
 * 点击一行或行里的子视图：view 为被点的视图，position 为数据位置（不算头部）
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
