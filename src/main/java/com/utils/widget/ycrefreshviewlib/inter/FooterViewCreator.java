/*
 * Supplies an extra view placed beside the data rows. It is created once, then refreshed on each
 * display.
 */
package com.utils.widget.ycrefreshviewlib.inter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 列表头部 / 底部视图：onCreateView 建视图，onBindView 每次显示时刷新内容
 */
public interface FooterViewCreator {
    View onCreateView(ViewGroup parent);

    void onBindView(View view);
}
