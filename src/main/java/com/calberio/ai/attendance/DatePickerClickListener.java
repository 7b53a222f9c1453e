/*
 * Opens a date picker when the date label is tapped, and holds the activity, calendar, format and
 * label that DateSetCallback later uses.
 */
package com.calberio.ai.attendance;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DatePickerClickListener implements View.OnClickListener {
    final Calendar calendar;
    final TextView dateView;
    final AttendanceClassesActivity activity;
    final SimpleDateFormat format;

    DatePickerClickListener(final AttendanceClassesActivity activity, final Calendar calendar,
                            final SimpleDateFormat format, final TextView view) {
        this.activity = activity;
        this.calendar = calendar;
        this.format = format;
        this.dateView = view;
    }

    /**
     * The dialog starts at the calendar's year, zero-based month and day. This class never changes
     * calendar, so every tap opens at the same starting date.
     */
    @Override
    public void onClick(View v) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(activity, new DateSetCallback(this), year, month, day);
        dialog.show();
    }
}
