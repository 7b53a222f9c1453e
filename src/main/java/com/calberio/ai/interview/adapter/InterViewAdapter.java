/*
 * Binds one interview-group row per JSON object in the adapter's inherited data array, filling an
 * optional title header, the group name, three head counts, and class, address, date and teacher
 * text. Every bind rewrites backgrounds, texts, visibility, padding and the click listener, so a
 * recycled row keeps nothing from its earlier item. Tapping a row opens InterViewGroupActivity
 * with that row's group name, group id and session name plus the adapter-wide date string from
 * setDateStr.
 */
package com.calberio.ai.interview.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.interview.InterViewGroupActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class InterViewAdapter extends BaseAdapter {
    /**
     * Read when a row is clicked, not when it is bound, so a later setDateStr call also changes
     * what already visible rows pass on.
     */
    private String dateStr;

    public InterViewAdapter(Context context) {
        super(context);
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interview_list, null);
        }
        // Backgrounds are reapplied on each bind: a white top part and a light grey bottom part,
        // both with 8-unit rounded corners from getCornerRadii.
        convertView.findViewById(R.id.top_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.WHITE
                , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.TOP_ALL)));
        convertView.findViewById(R.id.bottom_item_layout).setBackground(DrawableUtils.createRadiiDrawable(Color.parseColor("#FAFAFA")
                , DrawableUtils.getCornerRadii(context, 8, DrawableUtils.CornerPosition.BOTTOM_ALL)));
        JSONObject item = dataArray.optJSONObject(position);
        TextView sessionNameTv = (TextView) convertView.findViewById(R.id.session_name_tv);
        LinearLayout titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
        // Only the presence of the key decides here, so an item with an empty title still shows
        // the header with blank text.
        if (item.has("title")) {
            sessionNameTv.setText(item.optString("title"));
            sessionNameTv.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            sessionNameTv.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }
        TextView groupNameTv = (TextView) convertView.findViewById(R.id.group_name_tv);
        TextView allNumTv = (TextView) convertView.findViewById(R.id.all_num_tv);
        TextView yesNumTv = (TextView) convertView.findViewById(R.id.yes_num_tv);
        TextView noNumTv = (TextView) convertView.findViewById(R.id.no_num_tv);
        groupNameTv.setText(item.optString("groupName"));
        // optInt gives 0 for a missing or non-numeric count, and appending "" turns the number
        // into text; setText with a bare int would be taken as a string resource id instead.
        allNumTv.setText(item.optInt("count") + "");
        yesNumTv.setText(item.optInt("signInCount") + "");
        noNumTv.setText(item.optInt("notSignInCount") + "");
        TextView classTv = (TextView) convertView.findViewById(R.id.class_tv);
        TextView addressTv = (TextView) convertView.findViewById(R.id.address_tv);
        TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
        TextView teacherTv = (TextView) convertView.findViewById(R.id.teacher_tv);
        classTv.setText(item.optString("classNames"));
        addressTv.setText(item.optString("address"));
        dateTv.setText(item.optString("interviewDate"));
        teacherTv.setText(item.optString("teacherNames"));
        int px16 = DensityUtils.dip2px(context, 16.0F);
        // Only the final row gets a 72dp bottom padding; with 5 items, position 4 gets it and
        // positions 0 to 3 get 0, which also resets recycled views.
        if (position == dataArray.length() - 1) {
            convertView.setPadding(px16, px16, px16, DensityUtils.dip2px(context, 72.0F));
        } else {
            convertView.setPadding(px16, px16, px16, 0);
        }
        // A new listener is set on each bind and captures this position's item, replacing any
        // listener left from the previous item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InterViewGroupActivity.class);
                intent.putExtra("groupName", item.optString("groupName"));
                intent.putExtra("groupId", item.optString("groupId"));
                intent.putExtra("sessionName", item.optString("sessionName"));
                intent.putExtra("dateStr", dateStr);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
