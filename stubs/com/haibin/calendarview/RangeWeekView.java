// Stand-in for CalendarView (com.haibin.calendarview): the week view of range selection (one row of days); subclasses draw each day through the hooks.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class RangeWeekView extends BaseView {
    public RangeWeekView(Context context) {
        super(context);
    }

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y) {
        boolean selected = isSelected(calendar);
        // No caller marks scheme days, so hasScheme is false and onDrawScheme is not reached.
        boolean hasScheme = false;
        boolean drawScheme = true;
        if (selected) {
            drawScheme = onDrawSelected(canvas, calendar, x, hasScheme, isSelected(calendar, -1), isSelected(calendar, 1));
        }
        if (hasScheme && drawScheme) onDrawScheme(canvas, calendar, x, selected);
        onDrawText(canvas, calendar, x, hasScheme, selected);
    }

    /** Draws a selected day's mark; returns whether its scheme is still to be drawn. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme,
                                              boolean isSelectedPre, boolean isSelectedNext);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, boolean isSelected);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);
}
