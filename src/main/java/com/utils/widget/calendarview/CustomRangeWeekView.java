/*
 * Adds no behavior and reuses the multi-select week drawing for range selection.
 */
package com.utils.widget.calendarview;

import android.content.Context;

/**
 * 范围选择的周视图：画法同多选的周视图，范围由日历的选择模式决定
 */
public class CustomRangeWeekView extends CustomMultiWeekView {

    public CustomRangeWeekView(Context context) {
        super(context);
    }
}
