// Stand-in for Android-PickerView (com.bigkoo.pickerview): wheels for the date and time fields the type asks for; submit hands the date to the listener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int START_YEAR = 1900, END_YEAR = 2100;
    private final OnTimeSelectListener listener;
    private final Calendar date;
    private final String[] labels;
    private final NumberPicker[] columns = new NumberPicker[6];

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, Calendar date, String[] labels,
                          String cancelText, String submitText, int cancelColor, int submitColor) {
        super(context, cancelText, submitText, null, cancelColor, submitColor, true);
        this.listener = listener;
        this.date = (Calendar) (date == null ? Calendar.getInstance() : date).clone();
        this.labels = labels;
        for (int i = 0; i < 6; i++) {
            if (type[i]) columns[i] = addWheel(texts(i), this.date.get(FIELDS[i]) - first(i));
        }
        NumberPicker.OnValueChangeListener days = (picker, oldVal, newVal) -> updateDays();
        if (columns[0] != null) columns[0].setOnValueChangedListener(days);
        if (columns[1] != null) columns[1].setOnValueChangedListener(days);
    }

    private int first(int column) {
        return column == 0 ? START_YEAR : column == 2 ? 1 : 0;
    }

    private String[] texts(int column) {
        int count;
        switch (column) {
            case 0: count = END_YEAR - START_YEAR + 1; break;
            case 1: count = 12; break;
            case 2: count = date.getActualMaximum(Calendar.DAY_OF_MONTH); break;
            case 3: count = 24; break;
            default: count = 60;
        }
        // Without setLabel the columns carry no unit text, whereas the library falls back to its
        // own default unit labels.
        String label = labels != null && labels[column] != null ? labels[column] : "";
        int shown = column == 1 ? 1 : first(column);
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) texts[i] = String.format("%02d", shown + i) + label;
        return texts;
    }

    private void updateDays() {
        pick();
        if (columns[2] != null) setWheel(columns[2], texts(2), date.get(Calendar.DAY_OF_MONTH) - 1);
    }

    /** Moves the shown columns' values into the date; hidden columns keep the given date's values. */
    private void pick() {
        int day = date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (i == 2) continue;
            if (columns[i] != null) date.set(FIELDS[i], columns[i].getValue() + first(i));
        }
        if (columns[2] != null) day = columns[2].getValue() + 1;
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    @Override
    protected void onSubmit(View v) {
        pick();
        if (listener != null) listener.onTimeSelect(date.getTime(), v);
    }
}
