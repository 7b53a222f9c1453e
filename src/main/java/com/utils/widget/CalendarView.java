/*
 * Draws a month or a week of day cells whose views come from the adapter, and maps every day of a
 * fixed range to an index. The selection lives in selected and the shown page in page;
 * pageToSelected, firstCell and render turn these into the title, header and 42 or 7 cells,
 * rebuilt in full on each change. Clicks go through select and swipes through movePage, and both
 * report back through onDateSelected and onPageSelected. Nothing is drawn until setCalendarAdapter
 * is called, because render returns early without an adapter.
 */
package com.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日历：月份标题、星期表头和日期格，格子的视图都由 CalendarAdapter 提供
 * <p>
 * 展开时显示整月（6 周），收起时只显示选中日期所在的一周；左右滑动或 showPrevious / showNext 翻月（收起时翻周）。
 * 日期按“序号”对应：从今天前 3 年的 1 月 1 日起，每天一个序号，共 getDayCount 天，
 * 供外面的 ViewPager 一天一页（getDate、getSelectPosition、setSelectPosition）。
 * 日期字符串都是 yyyy-MM-dd。
 */
public class CalendarView extends LinearLayout {

    /**
     * The range covers this many whole years on each side of today's year, so seven calendar years
     * in all, e.g. 2556 days when one of them is a leap year.
     */
    private static final int YEARS_AROUND = 3;
    /**
     * A nominal day; indexOf and setCurrentDate round by it because a day that crosses a
     * daylight-saving change lasts 23 or 25 hours.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 日历内容与事件；视图的方法有两种写法，按需覆盖其中一种
     */
    public interface CalendarAdapter {
        /** 月份标题（年、月不补零） */
        default View getMonthView(String year, String month, View convertView) {
            return null;
        }

        default View createYearView(String year, String month, View convertView) {
            return null;
        }

        /** 星期表头，dayOfWeek 0 为星期日 */
        default View getWeekView(int dayOfWeek) {
            return null;
        }

        default View createWeekHeader(int dayOfWeek) {
            return null;
        }

        /** 日期格，dayOfWeek 为格子序号（%7 为 0 是星期日） */
        default View getDayView(int dayOfWeek, View convertView, String day, String date,
                                boolean isSelectedDate, boolean isToday, boolean isThisMonth) {
            return null;
        }

        default View createDayView(int position, View convertView, String day, String date,
                                   boolean isToday, boolean isSelected, boolean isThisMonth) {
            return null;
        }

        /** 点了某天（或跳到今天）；index 为日期序号 */
        default void onDateSelected(int index, String year, String month, String day) {
        }

        /** 翻到另一页（月或周）；参数为选中日期的序号 */
        default void onPageSelected(int selectedDateIndex) {
        }
    }

    /** 日历认为的“今天” */
    public int currentYear;
    /**
     * Month is 1-based here, unlike Calendar.MONTH; today() subtracts one.
     */
    public int currentMonth;
    public int currentDay;

    private CalendarAdapter adapter;
    private boolean expanded = true;

    /** 序号 0 对应的日期 */
    private final Calendar rangeStart = Calendar.getInstance();
    /**
     * Set by setCurrentDate; indexOf and dateAt clamp into 0..dayCount-1.
     */
    private int dayCount;
    /** 选中的日期 */
    private final Calendar selected = Calendar.getInstance();
    /** 当前显示页（整月时为该月 1 日，收起时为该周星期日） */
    private final Calendar page = Calendar.getInstance();

    private final FrameLayout monthContainer;
    private final LinearLayout weekHeader;
    private final LinearLayout grid;
    private View monthView;
    /**
     * One cached cell view per grid slot, handed back to the adapter as convertView; the collapsed
     * week uses only slots 0 to 6.
     */
    private final View[] dayViews = new View[42];
    private final GestureDetector gestures;
    /** 这次手势已经翻页（不再当成点击） */
    private boolean flung;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        monthContainer = new FrameLayout(context);
        addView(monthContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekHeader = new LinearLayout(context);
        addView(weekHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling that is no more horizontal than vertical turns no page and leaves the
                // touch to the cells.
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                // Marks the gesture so onInterceptTouchEvent takes its remaining events and the
                // touched cell gets no click.
                flung = true;
                // A leftward swipe (negative x velocity) shows the next page, and a rightward
                // swipe shows the previous one.
                if (vx < 0) {
                    showNext();
                } else {
                    showPrevious();
                }
                return true;
            }
        });
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is 0-based, hence the +1 for the 1-based setCurrentDate; no adapter is
        // set yet, so its render draws nothing.
        setCurrentDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    // ---------------------------------------------------------------- 日期工具

    private static String format(Calendar c) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** 解析 yyyy-MM-dd，不合法返回 null */
    private static Calendar parse(String date) {
        if (date == null) {
            return null;
        }
        // Only the first three dash-separated parts are read, and unpadded numbers parse as well.
        String[] parts = date.trim().split("-");
        if (parts.length < 3) {
            return null;
        }
        try {
            Calendar c = Calendar.getInstance();
            c.clear();
            // Calendar is lenient by default, so a month of 13 or a day of 40 rolls forward into a
            // later date instead of failing; only a non-numeric part gives null.
            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2].trim()));
            return c;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Calendar dayOnly(Calendar c) {
        // Only year, month and day go into a cleared Calendar, giving local midnight, so
        // millisecond differences between results are whole days apart from daylight-saving
        // shifts.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Time of day is ignored; YEAR plus DAY_OF_YEAR identifies a date.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private int indexOf(Calendar date) {
        // Example: three days after rangeStart across a daylight-saving start, the difference is
        // 71 hours, or 2.96 days, which rounds to 3.
        long diff = dayOnly(date).getTimeInMillis() - rangeStart.getTimeInMillis();
        // 夏令时可能差一小时，四舍五入到天
        int index = (int) Math.round(diff / (double) DAY_MILLIS);
        // Dates outside the range clamp to the first or last index.
        return Math.max(0, Math.min(dayCount - 1, index));
    }

    private Calendar dateAt(int index) {
        Calendar c = dayOnly(rangeStart);
        // The index clamps the same way, so getDate never walks past either end.
        c.add(Calendar.DAY_OF_MONTH, Math.max(0, Math.min(dayCount - 1, index)));
        return c;
    }

    private Calendar today() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Built from the public fields rather than the clock, so it follows setCurrentDate;
        // getTodayDate reads the device clock instead.
        c.set(currentYear, currentMonth - 1, currentDay);
        return c;
    }

    /** 当前页第一格的日期 */
    private Calendar firstCell() {
        Calendar c = dayOnly(page);
        if (expanded) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        // Steps back to the Sunday on or before: a month that starts on a Wednesday (DAY_OF_WEEK
        // 4) goes back 3 days. When collapsed, page can be any day of the selected week, and this
        // finds that week's Sunday.
        c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        return c;
    }

    private int cellCount() {
        return expanded ? 42 : 7;
    }

    /** 让当前页包含选中日期 */
    private void pageToSelected() {
        page.setTimeInMillis(selected.getTimeInMillis());
        if (expanded) {
            // Keeping day 1 stops movePage's month steps from clipping, as adding a month to the
            // 31st would land on a shorter month's last day.
            page.set(Calendar.DAY_OF_MONTH, 1);
        }
    }

    // ---------------------------------------------------------------- 今天、范围

    /** 今天（按手机时间） */
    public String getTodayDate() {
        return format(Calendar.getInstance());
    }

    /** 设定日历的“今天”，序号范围随之重算，选中今天 */
    public void setCurrentDate(int year, int month, int day) {
        currentYear = year;
        currentMonth = month;
        currentDay = day;
        // clear() drops the time, so rangeStart is midnight and indexOf's differences start from
        // whole days.
        rangeStart.clear();
        rangeStart.set(year - YEARS_AROUND, Calendar.JANUARY, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(year + YEARS_AROUND, Calendar.DECEMBER, 31);
        // The count is inclusive of both ends, hence the +1.
        dayCount = (int) Math.round((end.getTimeInMillis() - rangeStart.getTimeInMillis()) / (double) DAY_MILLIS) + 1;
        // Today is selected even if another day was, and no adapter callback fires.
        selected.setTimeInMillis(today().getTimeInMillis());
        pageToSelected();
        render();
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * An out-of-range position clamps, so the first or last date of the range comes back.
     */
    public String getDate(int position) {
        return format(dateAt(position));
    }

    // ---------------------------------------------------------------- 选中

    public int getSelectPosition() {
        // A selected date outside the range reports the index of the nearer end.
        return indexOf(selected);
    }

    /** 选中第 position 天（不回调） */
    public void setSelectPosition(int position) {
        selected.setTimeInMillis(dateAt(position).getTimeInMillis());
        // onDateSelected is not called, but showSelectedPage still calls onPageSelected when the
        // shown page changes.
        showSelectedPage();
    }

    /** 选中某天（yyyy-MM-dd，不回调） */
    public void setSelectDate(String date) {
        Calendar c = parse(date);
        // Text that does not parse leaves the selection as it was.
        if (c != null) {
            selected.setTimeInMillis(c.getTimeInMillis());
            showSelectedPage();
        }
    }

    private void showSelectedPage() {
        // The first cell before and after identifies the page, so onPageSelected fires only when
        // the visible month or week actually changed.
        Calendar old = firstCell();
        pageToSelected();
        render();
        if (!sameDay(old, firstCell()) && adapter != null) {
            adapter.onPageSelected(getSelectPosition());
        }
    }

    private void select(Calendar date) {
        selected.setTimeInMillis(dayOnly(date).getTimeInMillis());
        // The page change is reported first, then onDateSelected with a 1-based month and unpadded
        // numbers.
        showSelectedPage();
        if (adapter != null) {
            adapter.onDateSelected(getSelectPosition(), String.valueOf(selected.get(Calendar.YEAR)),
                    String.valueOf(selected.get(Calendar.MONTH) + 1), String.valueOf(selected.get(Calendar.DAY_OF_MONTH)));
        }
    }

    /** 选中今天并显示它所在的页 */
    public void showToday() {
        // onDateSelected fires even when today is already selected.
        select(today());
    }

    public void jumpToToday() {
        showToday();
    }

    // ---------------------------------------------------------------- 翻页

    public void showPrevious() {
        movePage(-1);
    }

    public void showNext() {
        movePage(1);
    }

    private void movePage(int step) {
        if (expanded) {
            // In this mode page stays on day 1, so this moves exactly one month.
            page.add(Calendar.MONTH, step);
        } else {
            page.add(Calendar.DAY_OF_MONTH, 7 * step);
        }
        render();
        // selected does not move with the page, so the index passed is still the selected date's
        // and may lie off the shown page; unlike showSelectedPage, this fires on every call.
        if (adapter != null) {
            adapter.onPageSelected(getSelectPosition());
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** 展开为整月或收起为选中日期所在的一周 */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Returns to the selected date's page and drops any month or week the user paged to; no
        // callback fires.
        pageToSelected();
        render();
    }

    /** 当前页第一格、最后一格的日期 */
    public String getFirstDate() {
        return format(firstCell());
    }

    public String getLastDate() {
        Calendar c = firstCell();
        // The last cell is 41 days after the first when expanded and 6 when collapsed.
        c.add(Calendar.DAY_OF_MONTH, cellCount() - 1);
        return format(c);
    }

    /** 某天（空串为当前页）所在月的第一天 */
    public String getStartDate(String date) {
        Calendar c = monthOf(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return format(c);
    }

    /** 某天（空串为当前页）所在月的最后一天 */
    public String getEndDate(String date) {
        Calendar c = monthOf(date);
        // getActualMaximum gives that month's length, 28 to 31.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return format(c);
    }

    private Calendar monthOf(String date) {
        Calendar c = parse(date);
        if (c == null) {
            c = dayOnly(page);
            // Collapsed, the month of the Thursday of the shown week is used, the same rule render
            // uses for the title: a page on Monday (DAY_OF_WEEK 2) moves 4 - 1 = 3 days, and one
            // on Saturday moves 4 - 6 = -2.
            if (!expanded) {
                // 收起时按这一周的星期四所在月算
                c.add(Calendar.DAY_OF_MONTH, 4 - (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
            }
        }
        return c;
    }

    // ---------------------------------------------------------------- 显示

    public void setCalendarAdapter(CalendarAdapter adapter) {
        // adapter must not be null, because its header views are requested at once.
        this.adapter = adapter;
        monthContainer.removeAllViews();
        monthView = null;
        weekHeader.removeAllViews();
        for (int i = 0; i < 7; i++) {
            View header = adapter.getWeekView(i);
            if (header == null) {
                header = adapter.createWeekHeader(i);
            }
            // A column that both methods leave null is skipped, so the header can have fewer than
            // seven columns.
            if (header != null) {
                weekHeader.addView(header, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        // Clearing the cache stops the previous adapter's views from reaching this one as
        // convertView.
        for (int i = 0; i < dayViews.length; i++) {
            dayViews[i] = null;
        }
        render();
    }

    /** 数据变了，重画所有格子 */
    public void refresh() {
        render();
    }

    public void notifyDataChanged() {
        render();
    }

    private void render() {
        // Without an adapter nothing is drawn, but the state still updates, so the first render
        // after setCalendarAdapter shows it.
        if (adapter == null) {
            return;
        }
        Calendar shown = dayOnly(page);
        if (!expanded) {
            shown.add(Calendar.DAY_OF_MONTH, 4 - (shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        }
        String year = String.valueOf(shown.get(Calendar.YEAR));
        String month = String.valueOf(shown.get(Calendar.MONTH) + 1);
        View view = adapter.getMonthView(year, month, monthView);
        if (view == null) {
            view = adapter.createYearView(year, month, monthView);
        }
        // Only a different view instance replaces the title; returning convertView keeps the
        // existing one in place.
        if (view != monthView) {
            monthContainer.removeAllViews();
            if (view != null) {
                monthContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            monthView = view;
        }

        // Rows are rebuilt every time; only the cell views are reused.
        grid.removeAllViews();
        Calendar today = today();
        Calendar cell = firstCell();
        int displayMonth = shown.get(Calendar.MONTH);
        LinearLayout row = null;
        for (int i = 0; i < cellCount(); i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Each cell gets its own copy because cell keeps advancing; the click handler selects
            // this copy.
            final Calendar date = dayOnly(cell);
            String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
            String dateText = format(date);
            boolean isSelected = sameDay(date, selected);
            boolean isToday = sameDay(date, today);
            // Only the month field is compared, which still separates cells of neighbouring months
            // in another year.
            boolean isThisMonth = date.get(Calendar.MONTH) == displayMonth;
            View old = dayViews[i];
            // A cached view is still attached to its old row, and adding a view that has a parent
            // throws, so it is detached first.
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
            // The two adapter methods take isSelected and isToday in opposite orders; each call
            // matches its own signature.
            View dayView = adapter.getDayView(i, old, day, dateText, isSelected, isToday, isThisMonth);
            if (dayView == null) {
                dayView = adapter.createDayView(i, old, day, dateText, isToday, isSelected, isThisMonth);
            }
            // A blank view holds the slot, so the row keeps seven equal columns.
            if (dayView == null) {
                dayView = new View(getContext());
            }
            dayViews[i] = dayView;
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(date);
                }
            });
            // Weight 1 on zero width splits each row into equal columns.
            row.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            cell.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 日期格子是可点的，先把事件给手势识别，横向快速滑动时翻页并取消格子的点击
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts unflung; without this reset, one fling would swallow every later
            // tap.
            flung = false;
        }
        // The detector sees every event from the down onwards, which it needs to measure a fling.
        gestures.onTouchEvent(ev);
        // Once this returns true, the rest of the gesture comes here and the child cell's touch is
        // cancelled, so no click fires.
        return flung || super.onInterceptTouchEvent(ev);
    }
}
