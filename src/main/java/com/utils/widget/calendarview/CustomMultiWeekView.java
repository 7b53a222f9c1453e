/*
 * Week-view version of the multi-select month view, making the same three DayPainter calls. A week
 * is a single row, so every call passes y as 0 and the shapes are placed within one cell height
 * from the top.
 */
package com.utils.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MultiWeekView;

/**
 * 多选的周视图：选中的日期画成圆，相邻的选中日期连成色带
 */
public class CustomMultiWeekView extends MultiWeekView {

    public CustomMultiWeekView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme,
                                     boolean isSelectedPre, boolean isSelectedNext) {
        // y is 0 because the week view's only row starts at the top of the view.
        DayPainter.drawSelected(canvas, mSelectedPaint, x, 0, mItemWidth, mItemHeight, isSelectedPre, isSelectedNext);
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, boolean isSelected) {
        DayPainter.drawScheme(canvas, mSchemePaint, x, 0, mItemWidth, mItemHeight);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        DayPainter.drawText(canvas, calendar, x, 0, mItemWidth, mTextBaseLine, isSelected,
                mSelectTextPaint, mCurDayTextPaint, mCurMonthTextPaint, mOtherMonthTextPaint);
    }
}
