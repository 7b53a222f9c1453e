/*
 * Handles a tap on a day row's end time in the per-day list. It opens an hour-and-minute picker
 * and, if the pick passes the checks, stores the time in three places: the row's item, the
 * fragment's weekItems entry at the same position, and the row's label.
 */
package com.calberio.ai.calendar.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.ToastUtils;
import com.utils.CommonUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class EndTimeClickListener implements View.OnClickListener {
    /**
     * item is this row's selectedDays entry, and textView is its end time label.
     */
    final JSONObject item;
    final TextView textView;
    final SelectDateAdapter adapter;

    EndTimeClickListener(final SelectDateAdapter adapter, final JSONObject item,
                         final TextView textView) {
        this.adapter = adapter;
        this.item = item;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        Calendar selectedDate = Calendar.getInstance();
        Date startTime = null;
        if (!TextUtils.isEmpty(item.optString("startTime"))) {
            startTime = CommonUtils.parseTime(item.optString("startTime"));
        }
        // The picker opens on the stored end time, or on now when there is none.
        if (!TextUtils.isEmpty(item.optString("endTime"))) {
            selectedDate.setTime(CommonUtils.parseTime(item.optString("endTime")));
        }

        // The start has to be set first, because the check in the callback compares against it.
        if (startTime == null) {
            ToastUtils.show(adapter.fragment.getString(R.string.meeting_start_time_tip));
            return;
        }
        // The pick is formatted and parsed again, so it is compared in the same form that gets
        // stored. With a start of 9:30, any end of 9:30 or earlier is refused. An end equal to the
        // current label is refused too.
        new TimePickerBuilder(adapter.fragment.activity, (date, v1) -> {
            //选中事件回调
            String endTime = CommonUtils.formatTime(date);
            String startTime1 = item.optString("startTime");
            if (CommonUtils.parseTime(endTime).getTime() <= CommonUtils.parseTime(startTime1).getTime()) {
                ToastUtils.show(adapter.fragment.getString(R.string.meeting_end_than_start_tip));
                return;
            } else if (textView.getText().toString().equals(endTime)) {
                ToastUtils.show(adapter.fragment.getString(R.string.meeting_end_than_start_tip));
                return;
            }
            // Writing to weekItems as well keeps the time when updateSelectedDays next rebuilds
            // selectedDays with new objects.
            try {
                item.put("endTime", endTime);
                adapter.fragment.weekItems.optJSONObject(item.optInt("position"))
                        .put("endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            textView.setText(endTime);
        }).setType(new boolean[]{false, false, false, true, true, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(adapter.fragment.getString(R.string.cancel))
                .setSubmitText(adapter.fragment.getString(R.string.confirm))
                .setLabel(adapter.fragment.yearUnit, adapter.fragment.monthUnit, adapter.fragment.dayUnit, adapter.fragment.hourUnit, adapter.fragment.minuteUnit, adapter.fragment.secondUnit)
                .build()
                .show();
    }
}
