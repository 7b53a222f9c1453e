/*
 * Feeds a grid of single-choice cells from a JSON array, each cell a TextView showing the item's
 * "name". The selected index lives in the adapter. A tap stores the position, redraws the cells so
 * only that one is highlighted, then calls the listener. setData replaces the array and clears the
 * selection. setOnItemSelectedListener does the same as setOnItemClickListener, and
 * OnAdapterItemClickListener lets a caller implement onClick instead of onItemClick.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A grid of names to pick one from (phases, subjects, causes): each cell shows the item's
 * "name"; a tap marks it and hands its position to the listener.
 */
public class VodSingleAdapter extends BaseAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Its default onItemClick forwards to onClick, so an implementer writes only onClick.
     */
    public interface OnAdapterItemClickListener extends OnItemClickListener {
        void onClick(int position);

        @Override
        default void onItemClick(int position) {
            onClick(position);
        }
    }

    private final Context context;
    private JSONArray data = new JSONArray();
    /**
     * -1 matches no position, so no cell is highlighted until a tap.
     */
    private int selected = -1;
    private OnItemClickListener listener;

    public VodSingleAdapter(Context context) {
        this.context = context;
    }

    public void setData(JSONArray data) {
        // A null array becomes an empty one, so getCount and getItem always have an array to read.
        this.data = data == null ? new JSONArray() : data;
        selected = -1;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemSelectedListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject gives null for a position past the end or an element that is not an
        // object; getView then shows an empty cell.
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, and only a new cell gets padding, centring and layout params.
        // Text, colours and the click listener are set on every call, because a recycled cell
        // still holds another position's values.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            cell.setPadding(pad, pad, pad, pad);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        JSONObject item = getItem(position);
        cell.setText(item == null ? "" : item.optString("name"));
        boolean isSelected = position == selected;
        cell.setTextColor(isSelected ? Color.WHITE : Color.DKGRAY);
        // The selected cell is white on 0xff00ade1; all others are dark grey on light grey.
        cell.setBackgroundColor(isSelected ? 0xff00ade1 : 0xfff2f2f2);
        cell.setOnClickListener(v -> {
            selected = position;
            // Redraws all cells before the listener runs, so the previous selection has already
            // lost its highlight.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(position);
            }
        });
        return cell;
    }
}
