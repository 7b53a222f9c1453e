/*
 * A dialog with three NumberPicker wheels: first holds the year (or the list index), second the
 * month 1..12, third the day. The constructor seeds them from today and fits the day range. For
 * TYPE_LIST it turns the first wheel into an index over items. The type decides which wheels are
 * visible and which listener confirm() calls. confirm() dismisses the dialog for every type except
 * TYPE_DATE, which returns without dismissing. Changing the year or month wheel re-runs fitDays(),
 * so the day wheel never goes past the month's length.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The wheels the profile screens pick with, by type: 101 a school year (start and start + 1),
 * 103 one of a list, 104 a year and month bounded by the other end of a period, 106 a date.
 * The confirm button reports the choice; for 106 the screen closes the dialog once it accepts
 * the date.
 */
public class DatePickerDialog2 extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    public interface OnYearSelectedListener {
        void onYearSelected(int year);
    }

    public interface OnMonthSelectedListener {
        void onMonthSelected(int month);
    }

    public interface OnYearRangeSelectedListener {
        void onYearRangeSelected(int start, int end);
    }

    public interface OnSelectListener {
        void onSelect(String text);
    }

    public static final int TYPE_YEAR_RANGE = 101;
    public static final int TYPE_LIST = 103;
    public static final int TYPE_YEAR_MONTH = 104;
    public static final int TYPE_DATE = 106;

    private final int type;
    private final ArrayList<String> items;
    private final NumberPicker first, second, third;
    private OnDateSetListener dateListener;
    private OnYearSelectedListener yearListener;
    private OnMonthSelectedListener monthListener;
    private OnYearRangeSelectedListener rangeListener;
    private OnSelectListener selectListener;

    public DatePickerDialog2(Activity activity, int type) {
        this(activity, type, null);
    }

    public DatePickerDialog2(Activity activity, int type, ArrayList<String> items) {
        super(activity);
        this.type = type;
        this.items = items;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        first = new NumberPicker(activity);
        second = new NumberPicker(activity);
        third = new NumberPicker(activity);
        wheels.addView(first);
        wheels.addView(second);
        wheels.addView(third);
        TextView ok = new TextView(activity);
        ok.setText(activity.getString(android.R.string.ok));
        ok.setTextSize(16);
        ok.setTextColor(Color.parseColor("#64A5F4"));
        ok.setGravity(Gravity.CENTER);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        ok.setPadding(pad, pad, pad, pad);
        ok.setOnClickListener(v -> confirm());
        root.addView(wheels);
        root.addView(ok);
        setContentView(root);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The year wheel spans 100 years back to 10 years ahead; in year Y that is Y-100..Y+10.
        first.setMinValue(year - 100);
        first.setMaxValue(year + 10);
        first.setValue(year);
        second.setMinValue(1);
        second.setMaxValue(12);
        // Calendar.MONTH counts from 0, so 1 is added to match the wheel's 1..12.
        second.setValue(now.get(Calendar.MONTH) + 1);
        third.setMinValue(1);
        third.setMaxValue(31);
        third.setValue(now.get(Calendar.DAY_OF_MONTH));
        first.setOnValueChangedListener((p, o, n) -> fitDays());
        second.setOnValueChangedListener((p, o, n) -> fitDays());
        // Sets the day range for today's month before any user change; for example, in February it
        // caps the wheel at 28 or 29.
        fitDays();
        // For a list the first wheel becomes an index from 0 to size-1. With null or empty items
        // it holds only 0, and confirm() then reports nothing.
        if (type == TYPE_LIST) {
            first.setMinValue(0);
            first.setMaxValue(items == null || items.isEmpty() ? 0 : items.size() - 1);
            if (items != null && !items.isEmpty()) {
                // The shown labels are the items themselves, one per index in the 0..size-1 range
                // set just above.
                first.setDisplayedValues(items.toArray(new String[0]));
            }
            first.setValue(0);
        }
        // Year-range and list dialogs show only the first wheel, year-month adds the month wheel,
        // and date shows all three.
        second.setVisibility(type == TYPE_YEAR_MONTH || type == TYPE_DATE ? View.VISIBLE : View.GONE);
        third.setVisibility(type == TYPE_DATE ? View.VISIBLE : View.GONE);
    }

    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() resets every field, so only year, zero-based month and day 1 count when
        // getActualMaximum works out the days; for example 2024/2 gives 29 and 2023/2 gives 28.
        c.set(first.getValue(), second.getValue() - 1, 1);
        third.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private void confirm() {
        switch (type) {
            // Returns before dismiss(), so a date dialog stays open until the screen closes it.
            case TYPE_DATE:
                if (dateListener != null) {
                    dateListener.onDateSet(first.getValue(), second.getValue(), third.getValue());
                }
                return;
            case TYPE_YEAR_MONTH:
                if (yearListener != null) {
                    yearListener.onYearSelected(first.getValue());
                }
                if (monthListener != null) {
                    monthListener.onMonthSelected(second.getValue());
                }
                break;
            case TYPE_YEAR_RANGE:
                if (rangeListener != null) {
                    // The end year is always the start year + 1; for example 2023 reports (2023,
                    // 2024).
                    rangeListener.onYearRangeSelected(first.getValue(), first.getValue() + 1);
                }
                break;
            case TYPE_LIST:
                if (selectListener != null && items != null && !items.isEmpty()) {
                    // The wheel value is an index, so the item string at that position is
                    // reported.
                    selectListener.onSelect(items.get(first.getValue()));
                }
                break;
        }
        // Reached by year-month, year-range, list and any unknown type.
        dismiss();
    }

    /**
     * The month is 1-based. setValue does not fire the change listeners, so fitDays() is called by
     * hand before the day is clamped: setDate(2023, 2, 31) ends on day 28.
     */
    public void setDate(int year, int month, int day) {
        first.setValue(year);
        second.setValue(month);
        fitDays();
        third.setValue(Math.min(day, third.getMaxValue()));
    }

    /**
     * Opens on year/month; the other end of the period bounds the year: a beginning can't
     * come after the end's year, an end can't come before the beginning's.
     */
    public void setDateRange(int year, int month, int otherYear, int otherMonth, boolean isBegin) {
        // The other end bounds the year wheel. Example: beginning 2020 with end 2022 gives max
        // 2022; end 2023 with beginning 2020 gives min 2020. Math.max/min keep the opening year
        // inside the bound.
        if (isBegin) {
            first.setMaxValue(Math.max(otherYear, year));
        } else {
            first.setMinValue(Math.min(otherYear, year));
        }
        first.setValue(year);
        second.setValue(month);
        show();
    }

    public void showYearPicker(int startYear) {
        // A start year of 0 or below keeps the wheel on its current year.
        if (startYear > 0) {
            first.setValue(startYear);
        }
        show();
    }

    public void setSelectedIndex(int index) {
        // An index outside the wheel's range, such as -1, is ignored and the current choice stays.
        if (index >= first.getMinValue() && index <= first.getMaxValue()) {
            first.setValue(index);
        }
    }

    public void showDialog() {
        show();
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        dateListener = listener;
    }

    public void setOnYearSelectedListener(OnYearSelectedListener listener) {
        yearListener = listener;
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        monthListener = listener;
    }

    public void setOnYearRangeSelectedListener(OnYearRangeSelectedListener listener) {
        rangeListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }
}
