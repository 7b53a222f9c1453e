/*
 * Adapts a JSON array of tags, read from each "name", to a single-choice list. The chosen index
 * lives in selectedPosition: a tap toggles it and setData resets it to -1. Each tap redraws the
 * list first and then reports to the listener.
 */
package com.calberio.ai.community.merchants;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * The goods type picker of a channel: one type at a time; tapping the chosen type again clears
 * the choice. The listener gets the index and whether it is now chosen.
 */
public class ClassPopupAdapter extends BaseAdapter {

    public interface ClassSelectListener {
        void onClassSelected(int position, boolean selected);
    }

    private ClassSelectListener listener;
    /**
     * -1 means nothing is chosen, and any value that matches no row leaves every row
     * unhighlighted.
     */
    private int selectedPosition = -1;

    public ClassPopupAdapter(Context context) {
        super(context);
    }

    public void setOnClassSelectListener(ClassSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(JSONArray data) {
        super.setData(data);
        // A new array resets the choice, so an index from the old data never highlights a row of
        // the new one.
        selectedPosition = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. The text, colors and click listener below are all
        // rebound on each call, so nothing from its last row carries over.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_community_tag, parent, false);
        TextView nameView = v.findViewById(R.id.tv_name);
        boolean selected = position == selectedPosition;
        nameView.setText(dataArray.optJSONObject(position).optString("name"));
        nameView.setTextColor(selected ? Color.WHITE : Color.parseColor("#282828"));
        v.setBackgroundColor(selected ? Color.parseColor("#00B3F5") : Color.parseColor("#F2F2F2"));
        v.setOnClickListener(view -> {
            // Tapping the chosen row clears it and any other row takes over. With row 2 chosen,
            // tapping 2 gives -1 and tapping 4 gives 4.
            selectedPosition = selectedPosition == position ? -1 : position;
            notifyDataSetChanged();
            if (listener != null) {
                // This is compared after the update, so the flag is true when the tap chose the
                // row and false when it cleared it.
                listener.onClassSelected(position, selectedPosition == position);
            }
        });
        return v;
    }
}
