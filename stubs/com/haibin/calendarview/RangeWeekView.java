// Stand-in for CalendarView (com.haibin.calendarview): the week view of range selection (one row of days); subclasses draw each day through the hooks.
package com.haibin.calendarview;

import android.content.Context;

/** Draws its days as the multiple-selection view does; the calendar's selection mode makes the range. */
public abstract class RangeWeekView extends MultiWeekView {
    public RangeWeekView(Context context) {
        super(context);
    }
}
