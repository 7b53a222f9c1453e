/*
 * A filter dialog. newInstance deep-copies the filter array by writing it out and parsing it back,
 * so taps edit only the copy and the caller's array stays as it was. onCreateView builds a
 * scrolling column: a name header per group, then a tappable row per item, each row tagged with
 * its group object. A tap toggles the item's "selected" flag in the JSON and its text colour. In a
 * "price_type" group, turning one item on first clears every item of that group. Confirm hands the
 * edited copy and the unchanged area code and name to the listener, then dismisses.
 */
package com.calberio.ai.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search filters of the activity and goods lists: each group of filterData with its items,
 * a tap marking an item "selected" (price_type keeps one) and the confirm button handing the
 * groups back with the area.
 */
public class FilterDialog extends DialogFragment {

    public interface FilterSelectListener {
        void onSelected(JSONArray filterData, String areaCode, String areaName);
    }

    private JSONArray filterData;
    private String areaCode;
    private String areaName;
    private FilterSelectListener listener;

    public static FilterDialog newInstance(JSONArray filterData, String areaCode, String areaName) {
        FilterDialog dialog = new FilterDialog();
        try {
            // A null input, or text that will not parse, gives an empty array and so an empty
            // dialog.
            dialog.filterData = filterData == null ? new JSONArray() : new JSONArray(filterData.toString());
        } catch (JSONException e) {
            dialog.filterData = new JSONArray();
        }
        dialog.areaCode = areaCode;
        dialog.areaName = areaName;
        return dialog;
    }

    public void setOnFilterSelectListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        for (int i = 0; filterData != null && i < filterData.length(); i++) {
            final JSONObject group = filterData.optJSONObject(i);
            // Entries that are not JSON objects are skipped, both for groups and, below, for
            // items.
            if (group == null) {
                continue;
            }
            TextView name = new TextView(getContext());
            name.setText(group.optString("name"));
            name.setTextSize(15);
            name.setPadding(0, pad, 0, pad / 2);
            box.addView(name);
            JSONArray items = group.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                final JSONObject item = items.optJSONObject(j);
                if (item == null) {
                    continue;
                }
                final TextView option = new TextView(getContext());
                option.setText(item.optString("name"));
                option.setPadding(pad, pad / 2, pad, pad / 2);
                // Each row opens coloured by the "selected" flag it already has.
                paint(option, item.optBoolean("selected"));
                option.setOnClickListener(v -> {
                    // A missing flag counts as false, so the first tap on such an item selects it.
                    boolean selected = !item.optBoolean("selected");
                    // Only turning an item on clears the group. Example: A is on and the user taps
                    // B, so A and B are cleared and then B is set. Tapping B again just clears it,
                    // so the group can end with nothing selected.
                    if (selected && "price_type".equals(group.optString("type"))) {
                        for (int k = 0; k < items.length(); k++) {
                            put(items.optJSONObject(k), false);
                        }
                        // Repaints every row tagged with this group; headers carry no tag, so they
                        // are left alone. The tapped row is painted again right after.
                        for (int k = 0; k < box.getChildCount(); k++) {
                            View child = box.getChildAt(k);
                            // The check compares object identity, which works because each row's
                            // tag is the same JSONObject instance as its group.
                            if (child.getTag() == group) {
                                paint((TextView) child, false);
                            }
                        }
                    }
                    put(item, selected);
                    paint(option, selected);
                });
                option.setTag(group);
                box.addView(option);
            }
        }
        TextView confirm = new TextView(getContext());
        confirm.setText(android.R.string.ok);
        confirm.setGravity(Gravity.CENTER);
        confirm.setTextSize(16);
        confirm.setTextColor(Color.WHITE);
        confirm.setBackgroundColor(Color.parseColor("#FED200"));
        confirm.setPadding(pad, pad, pad, pad);
        confirm.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the edited copy itself, with the area values as they were given to
                // newInstance.
                listener.onSelected(filterData, areaCode, areaName);
            }
            dismiss();
        });
        box.addView(confirm);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(box);
        return scroll;
    }

    /**
     * A null item is ignored, and a JSONException is only logged, leaving the flag unchanged.
     */
    private static void put(JSONObject item, boolean selected) {
        try {
            if (item != null) {
                item.put("selected", selected);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selected items show orange text; the others show dark grey.
     */
    private static void paint(TextView option, boolean selected) {
        option.setTextColor(selected ? Color.parseColor("#F5A623") : Color.parseColor("#282828"));
    }
}
