/*
 * Renders each area of the data array as a tag cell and keeps a single selection inside the data
 * itself. The "selected" flag on the JSON objects is the only selection state: getView reads it
 * back on every redraw, and a tap rewrites it across the whole array before refreshing. The two
 * listener interfaces are then told the same index in turn, click first, then select.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The area picker grid: each area's "name_zh", the one marked "selected" highlighted. A tap marks
 * the area selected and tells the listener its index.
 */
public class AddressPopupAdapter extends BaseAdapter {

    public interface OnAddressClickListener {
        void onAddressClick(int position);
    }

    public interface OnAddressSelectListener {
        void onAddressSelect(int index);
    }

    private OnAddressClickListener clickListener;
    private OnAddressSelectListener selectListener;

    public AddressPopupAdapter(Context context) {
        super(context);
    }

    public void setOnAddressClickListener(OnAddressClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnAddressSelectListener(OnAddressSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Only forwards to setData, so any "selected" flags already in the given array decide the
     * first highlight; with none set, no cell is highlighted.
     */
    public void setAreas(JSONArray areas) {
        setData(areas);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Text, colours and the click listener are all set again on every bind, so a recycled cell
        // keeps nothing from the area it showed before.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_community_tag, parent, false);
        TextView nameView = v.findViewById(R.id.tv_name);
        JSONObject area = dataArray.optJSONObject(position);
        boolean selected = area.optBoolean("selected");
        nameView.setText(area.optString("name_zh"));
        nameView.setTextColor(selected ? Color.WHITE : Color.parseColor("#282828"));
        v.setBackgroundColor(selected ? Color.parseColor("#00B3F5") : Color.parseColor("#F2F2F2"));
        // The loop sets "selected" on every area, true only at the tapped index, so tapping area 2
        // of 4 leaves just that one flagged; notifyDataSetChanged redraws all cells from these
        // flags before either listener runs, and a null listener is skipped.
        v.setOnClickListener(view -> {
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    dataArray.optJSONObject(i).put("selected", i == position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notifyDataSetChanged();
            if (clickListener != null) {
                clickListener.onAddressClick(position);
            }
            if (selectListener != null) {
                selectListener.onAddressSelect(position);
            }
        });
        return v;
    }
}
