/*
 * Shows each class of the data array in the shared community row layout, hiding its header, action
 * button and divider, and fills the rest through SearchIndexAdapter.bindRow with no image.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * The classes of a course: name, time and place of each.
 */
public class ClassListAdapter extends BaseAdapter {

    public ClassListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.listcell_community_row, parent, false);
        JSONObject item = dataArray.optJSONObject(position);
        v.findViewById(R.id.header_layout).setVisibility(View.GONE);
        v.findViewById(R.id.btn_action).setVisibility(View.GONE);
        v.findViewById(R.id.divider).setVisibility(View.GONE);
        // The end time is appended only when its key is present, e.g. start "10:00" and end
        // "11:00" give "10:00 - 11:00"; below, an empty address leaves the time alone, otherwise
        // the address follows after a space.
        String time = item.optString("start_time") + (item.has("end_time") ? " - " + item.optString("end_time") : "");
        String address = item.optString("address");
        SearchIndexAdapter.bindRow(v, "", item.optString("name"), address.isEmpty() ? time : time + " " + address);
        return v;
    }
}
