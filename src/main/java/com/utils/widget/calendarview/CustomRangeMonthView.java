/*
 * Adds no behavior and reuses the multi-select month drawing for range selection.
 */
package com.utils.widget.calendarview;

import android.content.Context;

/**
 * 范围选择的月视图：画法同多选的月视图，范围由日历的选择模式决定
 */
public class CustomRangeMonthView extends CustomMultiMonthView {

    public CustomRangeMonthView(Context context) {
        super(context);
    }
}
