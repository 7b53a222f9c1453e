// Stand-in for CalendarView (com.haibin.calendarview): one day of the calendar (month 1-12).
package com.haibin.calendarview;

/**
 * Holds only the year, month and day, with none of the scheme, lunar or week data of the library's
 * Calendar.
 */
public class Calendar implements Comparable<Calendar> {
    private int year;
    private int month;
    private int day;
    private boolean currentMonth = true;

    /**
     * A Calendar built this way counts as in the current month here. In the library that flag is a
     * plain field that starts false.
     */
    public Calendar() {
    }

    Calendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    static Calendar of(java.util.Calendar date) {
        return new Calendar(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1,
                date.get(java.util.Calendar.DAY_OF_MONTH));
    }

    java.util.Calendar toJava() {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        return date;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /** False for the leading and trailing days of the neighbouring months in a month grid. */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    /**
     * This is computed from the device clock on each call. The library's Calendar instead returns
     * a flag that its calendar view sets while building the grid.
     */
    public boolean isCurrentDay() {
        return equals(of(java.util.Calendar.getInstance()));
    }

    @Override
    public int compareTo(Calendar other) {
        return Integer.compare(year * 10000 + month * 100 + day, other.year * 10000 + other.month * 100 + other.day);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && compareTo((Calendar) o) == 0;
    }

    @Override
    public int hashCode() {
        return year * 10000 + month * 100 + day;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%04d%02d%02d", year, month, day);
    }
}
