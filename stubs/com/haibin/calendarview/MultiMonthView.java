// Stand-in for CalendarView (com.haibin.calendarview): the month view of multiple selection; subclasses draw each day through the hooks.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class MultiMonthView extends BaseView {
    public MultiMonthView(Context context) {
        super(context);
    }

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y) {
        boolean selected = isSelected(calendar);
        // No caller marks scheme days, so hasScheme is false and onDrawScheme is not reached.
        boolean hasScheme = false;
        boolean drawScheme = true;
        if (selected) {
            drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme, isSelected(calendar, -1), isSelected(calendar, 1));
        }
        if (hasScheme && drawScheme) onDrawScheme(canvas, calendar, x, y, selected);
        onDrawText(canvas, calendar, x, y, hasScheme, selected);
    }

    /** Draws a selected day's mark; returns whether its scheme is still to be drawn. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                              boolean isSelectedPre, boolean isSelectedNext);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
