// Stand-in for CalendarView (com.haibin.calendarview): the month view of range selection; subclasses draw each day through the hooks.
package com.haibin.calendarview;

import android.content.Context;

/** Draws its days as the multiple-selection view does; the calendar's selection mode makes the range. */
public abstract class RangeMonthView extends MultiMonthView {
    public RangeMonthView(Context context) {
        super(context);
    }
}
