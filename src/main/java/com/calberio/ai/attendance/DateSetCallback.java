/*
 * Handles a date chosen in the picker: it stores the date on the activity, redraws the date label
 * and posts an attendance event carrying the current tab index.
 */
package com.calberio.ai.attendance;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.model.EventMessage;
import com.model.EventType;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class DateSetCallback implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener listener;

    DateSetCallback(final DatePickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, so month 0 and day 5 build "year-1-5", which the
        // yyyy-MM-dd parse accepts. If parsing fails, the old selectedDate is shown again and the
        // event is still posted.
        try {
            AttendanceClassesActivity.setPickedDate(listener.activity,
                    new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + (month + 1) + "-" + day));
            listener.activity.selectedDate = listener.format.format(AttendanceClassesActivity.getPickedDate(listener.activity));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        listener.dateView.setText(listener.activity.selectedDate);
        EventBus.getDefault().post(new EventMessage(EventType.Event_Attendance,
                AttendanceClassesActivity.getTabBar(listener.activity).getCurrentPosition()));
    }
}
