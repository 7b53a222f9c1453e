/*
 * Handles a tap on a day row's start time in the per-day list. It opens an hour-and-minute picker
 * and stores an accepted time in three places: the row's item, the fragment's weekItems entry at
 * the same position, and the row's label.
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

import org.json.JSONException;
import org.json.JSONObject;

class StartTimeClickListener implements View.OnClickListener {
    final JSONObject item;
    final TextView textView;
    final SelectDateAdapter adapter;

    StartTimeClickListener(final SelectDateAdapter adapter, final JSONObject item,
                           final TextView textView) {
        this.adapter = adapter;
        this.item = item;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        Calendar selectedDate = Calendar.getInstance();
        // The picker opens on the stored start time, or on now when there is none.
        if (!TextUtils.isEmpty(item.optString("startTime"))) {
            selectedDate.setTime(CommonUtils.parseTime(item.optString("startTime")));
        }
        // Unlike the end listener, no end is required first. When an end exists, a start at or
        // after it is refused, compared after the same format and parse round trip. A pick equal
        // to the current label is refused too.
        new TimePickerBuilder(adapter.fragment.activity, (date, v1) -> {
            //选中事件回调
            String startTime = CommonUtils.formatTime(date);
            String endTime = item.optString("endTime");
            if (!TextUtils.isEmpty(endTime) && CommonUtils.parseTime(startTime).getTime() >= CommonUtils.parseTime(endTime).getTime()) {
                ToastUtils.show(adapter.fragment.getString(R.string.meeting_end_than_start_tip));
                return;
            } else if (textView.getText().toString().equals(startTime)) {
                ToastUtils.show(adapter.fragment.getString(R.string.meeting_end_than_start_tip));
                return;
            }

            // weekItems also gets the time, so it survives the next rebuild of selectedDays.
            try {
                item.put("startTime", startTime);
                adapter.fragment.weekItems.optJSONObject(item.optInt("position"))
                        .put("startTime", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The label is set from item, which now holds the time just stored.
            textView.setText(item.optString("startTime"));
        }).setType(new boolean[]{false, false, false, true, true, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(adapter.fragment.getString(R.string.cancel))
                .setSubmitText(adapter.fragment.getString(R.string.confirm))
                .setLabel(adapter.fragment.yearUnit, adapter.fragment.monthUnit, adapter.fragment.dayUnit, adapter.fragment.hourUnit, adapter.fragment.minuteUnit, adapter.fragment.secondUnit)
                .build()
                .show();
    }
}
