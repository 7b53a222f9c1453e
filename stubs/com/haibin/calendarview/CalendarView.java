// Stand-in for CalendarView (com.haibin.calendarview): a month calendar with a weekday bar that selects one date, a range or several dates and reports them and month changes to its listeners.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single static month grid stands in for the library's paged month view. There is no date range
 * or selection size limit, so the out-of-range and out-of-size callbacks of these listeners are
 * never called. The library calls them for days outside its range or for selections past its
 * maximum.
 */
public class CalendarView extends LinearLayout {
    private static final int SINGLE = 0, RANGE = 1, MULTI = 2;

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarMultiSelectListener {
        void onCalendarMultiSelectOutOfRange(Calendar calendar);

        void onMultiSelectOutOfSize(Calendar calendar, int maxSize);

        void onMultiSelect(Calendar calendar, int curSize, int maxSize);
    }

    public interface OnCalendarRangeSelectListener {
        void onCalendarSelectOutOfRange(Calendar calendar);

        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }

    private final Calendar today = Calendar.of(java.util.Calendar.getInstance());
    private final List<Calendar> multiSelected = new ArrayList<>();
    private int mode = SINGLE;
    private int shownYear = today.getYear(), shownMonth = today.getMonth();
    private Calendar selected = today;
    private Calendar rangeStart, rangeEnd;
    private Class<?> monthViewClass, weekViewClass;
    private BaseView monthView;
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarMultiSelectListener multiSelectListener;
    private OnCalendarRangeSelectListener rangeSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout weekBar = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
            TextView name = new TextView(context);
            name.setText(names[day]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.GRAY);
            weekBar.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        update();
    }

    public int getCurYear() {
        return today.getYear();
    }

    public int getCurMonth() {
        return today.getMonth();
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public List<Calendar> getMultiSelectCalendars() {
        List<Calendar> list = new ArrayList<>(multiSelected);
        Collections.sort(list);
        return list;
    }

    /** Every day from the range's start to its end; empty until both are chosen. */
    public List<Calendar> getSelectCalendarRange() {
        List<Calendar> days = new ArrayList<>();
        if (rangeStart == null || rangeEnd == null) return days;
        java.util.Calendar date = rangeStart.toJava();
        while (Calendar.of(date).compareTo(rangeEnd) <= 0) {
            days.add(Calendar.of(date));
            date.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
        if (listener != null && mode == SINGLE && selected != null) listener.onCalendarSelect(selected, false);
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnCalendarMultiSelectListener(OnCalendarMultiSelectListener listener) {
        multiSelectListener = listener;
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        rangeSelectListener = listener;
    }

    public void setSelectRangeMode() {
        mode = RANGE;
        update();
    }

    public void setSelectMultiMode() {
        mode = MULTI;
        update();
    }

    public void clearSingleSelect() {
        selected = null;
        update();
    }

    public void clearSelectRange() {
        rangeStart = rangeEnd = null;
        update();
    }

    public void clearMultiSelect() {
        multiSelected.clear();
        update();
    }

    /** Adds the days to the multiple selection without calling the listener. */
    public void putMultiSelect(Calendar... calendars) {
        for (Calendar calendar : calendars) {
            if (calendar != null && !multiSelected.contains(calendar)) multiSelected.add(calendar);
        }
        update();
    }

    /** Selects the range from start to end, shows the start's month and reports both ends. */
    public void setSelectCalendarRange(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        rangeStart = new Calendar(startYear, startMonth, startDay);
        rangeEnd = new Calendar(endYear, endMonth, endDay);
        if (rangeEnd.compareTo(rangeStart) < 0) rangeEnd = null;
        showMonth(startYear, startMonth);
        if (rangeSelectListener != null) {
            rangeSelectListener.onCalendarRangeSelect(rangeStart, false);
            if (rangeEnd != null) rangeSelectListener.onCalendarRangeSelect(rangeEnd, true);
        }
    }

    /** Starts a new range at the given day. */
    public void setSelectStartCalendar(Calendar calendar) {
        if (calendar == null) return;
        rangeStart = new Calendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        rangeEnd = null;
        showMonth(calendar.getYear(), calendar.getMonth());
        if (rangeSelectListener != null) rangeSelectListener.onCalendarRangeSelect(rangeStart, false);
    }

    public void scrollToCalendar(int year, int month, int day) {
        showMonth(year, month);
        if (mode == SINGLE) select(new Calendar(year, month, day), false);
    }

    /**
     * smoothScroll is ignored and the month switches at once, where the library pages with an
     * animation when it is true.
     */
    public void scrollToPre(boolean smoothScroll) {
        showMonth(shownMonth == 1 ? shownYear - 1 : shownYear, shownMonth == 1 ? 12 : shownMonth - 1);
    }

    public void scrollToNext(boolean smoothScroll) {
        showMonth(shownMonth == 12 ? shownYear + 1 : shownYear, shownMonth == 12 ? 1 : shownMonth + 1);
    }

    public void setMonthView(Class<?> cls) {
        monthViewClass = cls;
        update();
    }

    /** The week view class is kept for a week mode; this calendar shows whole months. */
    public void setWeekView(Class<?> cls) {
        weekViewClass = cls;
    }

    /** Rebuilds the month view from its class and redraws the selection. */
    public void update() {
        if (monthView == null || monthView.getClass() != (monthViewClass == null ? DefaultMonthView.class : monthViewClass)) {
            if (monthView != null) removeView(monthView);
            monthView = createMonthView();
            monthView.parent = this;
            addView(monthView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        monthView.setItems(monthDays());
    }

    private BaseView createMonthView() {
        if (monthViewClass == null) return new DefaultMonthView(getContext());
        try {
            return (BaseView) monthViewClass.getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create month view " + monthViewClass, e);
        }
    }

    /** The six weeks, Sunday first, that hold the shown month. */
    private List<Calendar> monthDays() {
        java.util.Calendar date = new Calendar(shownYear, shownMonth, 1).toJava();
        date.add(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.SUNDAY - date.get(java.util.Calendar.DAY_OF_WEEK));
        List<Calendar> days = new ArrayList<>(42);
        for (int i = 0; i < 42; i++) {
            Calendar day = Calendar.of(date);
            day.setCurrentMonth(day.getMonth() == shownMonth);
            days.add(day);
            date.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private void showMonth(int year, int month) {
        boolean changed = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        update();
        if (changed && monthChangeListener != null) monthChangeListener.onMonthChange(year, month);
    }

    boolean isSelected(Calendar calendar) {
        switch (mode) {
            case RANGE:
                return rangeStart != null && (calendar.equals(rangeStart)
                        || (rangeEnd != null && calendar.compareTo(rangeStart) >= 0 && calendar.compareTo(rangeEnd) <= 0));
            case MULTI:
                return multiSelected.contains(calendar);
            default:
                return calendar.equals(selected);
        }
    }

    void onDayClick(Calendar calendar) {
        Calendar day = new Calendar(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        if (!calendar.isCurrentMonth()) showMonth(day.getYear(), day.getMonth());
        if (mode == RANGE) {
            if (rangeStart == null || rangeEnd != null || day.compareTo(rangeStart) < 0) {
                rangeStart = day;
                rangeEnd = null;
            } else {
                rangeEnd = day;
            }
            update();
            if (rangeSelectListener != null) rangeSelectListener.onCalendarRangeSelect(day, rangeEnd != null);
        } else if (mode == MULTI) {
            if (!multiSelected.remove(day)) multiSelected.add(day);
            update();
            // The maximum size reported is always Integer.MAX_VALUE, because this stub has no
            // configurable limit on multiple selection.
            if (multiSelectListener != null) multiSelectListener.onMultiSelect(day, multiSelected.size(), Integer.MAX_VALUE);
        } else {
            select(day, true);
        }
    }

    private void select(Calendar day, boolean isClick) {
        selected = day;
        update();
        if (selectListener != null) selectListener.onCalendarSelect(day, isClick);
    }

    /** The month view used until setMonthView names another: a filled circle behind each selected day. */
    static final class DefaultMonthView extends BaseView {
        DefaultMonthView(Context context) {
            super(context);
        }

        @Override
        void drawDay(Canvas canvas, Calendar calendar, int x, int y) {
            boolean selected = isSelected(calendar);
            if (selected) {
                canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, Math.min(mItemWidth, mItemHeight) * 0.4f, mSelectedPaint);
            }
            canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, y + mTextBaseLine, selected ? mSelectTextPaint
                    : calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }
}
