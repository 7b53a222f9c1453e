/*
 * Draws one row per selected day in the per-day time list, from the selectedDays entries that the
 * fragment passes to setData, and attaches start and end listeners that edit each entry.
 */
package com.calberio.ai.calendar.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

class SelectDateAdapter extends BaseAdapter {
    /**
     * Back-reference used for the activity, the styles and the strings, and, through the row
     * listeners, for weekItems and the picker labels.
     */
    final CalendarRepeatFragment fragment;

    SelectDateAdapter(final CalendarRepeatFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(fragment.activity).inflate(R.layout.item_cal_select_date, null);
        }
        JSONObject obj = dataArray.optJSONObject(position);

        TextView nameTv = view.findViewById(R.id.name_tv);
        TextView startTimeTv = view.findViewById(R.id.start_date_tv);
        TextView endTimeTv = view.findViewById(R.id.end_date_tv);
        LinearLayout startTimeLayout = view.findViewById(R.id.start_date_layout);
        LinearLayout endTimeLayout = view.findViewById(R.id.end_date_layout);
        View contentLayout = view.findViewById(R.id.content_layout);
        contentLayout.setBackground(fragment.createStyleDrawable(CalendarRepeatFragment.STYLE_WHITE));
        // The day name is followed by the calendar_class_period string.
        nameTv.setText(obj.optString("name") + fragment.getString(R.string.calendar_class_period));
        startTimeTv.setText(obj.optString("startTime"));
        endTimeTv.setText(obj.optString("endTime"));

        // New listeners are created on every bind, so a recycled row always edits the entry now at
        // its position.
        startTimeLayout.setOnClickListener(new StartTimeClickListener(this, obj, startTimeTv));

        endTimeLayout.setOnClickListener(new EndTimeClickListener(this, obj, endTimeTv));

        return view;
    }
}
