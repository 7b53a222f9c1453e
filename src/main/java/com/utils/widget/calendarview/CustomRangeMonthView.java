package com.utils.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.RangeMonthView;

/**
 * 范围选择的月视图：选中的日期画成圆，相邻的选中日期连成色带
 */
public class CustomRangeMonthView extends RangeMonthView {

    public CustomRangeMonthView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                     boolean isSelectedPre, boolean isSelectedNext) {
        DayPainter.drawSelected(canvas, mSelectedPaint, x, y, mItemWidth, mItemHeight, isSelectedPre, isSelectedNext);
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        DayPainter.drawScheme(canvas, mSchemePaint, x, y, mItemWidth, mItemHeight);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        DayPainter.drawText(canvas, calendar, x, y, mItemWidth, mTextBaseLine, isSelected,
                mSelectTextPaint, mCurDayTextPaint, mCurMonthTextPaint, mOtherMonthTextPaint);
    }
}
