/*
 * Shows a bold title above a row that scrolls sideways, with one VodGridCellHolder per element of
 * "items", each cell 150dp wide. bindData clears the row before refilling it, so a rebind replaces
 * the cells. VodVideoHolder builds its two hot sections from this holder.
 */
package com.calberio.ai.vod.weight;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A titled section ("items_title") of programmes ("items") in a row that scrolls sideways; a tap
 * on one opens it.
 */
public class VodFooterHolder {
    private final Context context;
    private final LinearLayout rootView;
    private final TextView titleText;
    private final LinearLayout itemsLayout;

    public VodFooterHolder(Context context, int style) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        titleText = new TextView(context);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = VodItemViewHolder.dp(context, 10);
        // There is no bottom padding, so the title sits directly above the cells.
        titleText.setPadding(pad, pad / 2, pad, 0);
        rootView.addView(titleText);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        itemsLayout = new LinearLayout(context);
        // The inner LinearLayout keeps its default horizontal orientation, which puts the cells
        // side by side inside the scroll view.
        scroll.addView(itemsLayout);
        rootView.addView(scroll);
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindData(JSONObject data) {
        if (data == null) {
            return;
        }
        titleText.setText(data.optString("items_title"));
        itemsLayout.removeAllViews();
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            // Each bind makes a new cell per element. A non-object element still adds a 150dp
            // cell, left blank because VodGridCellHolder.bindData returns at once on null.
            VodGridCellHolder cell = new VodGridCellHolder(context, 0);
            cell.bindData(items.optJSONObject(i));
            itemsLayout.addView(cell.getRootView(), new LinearLayout.LayoutParams(VodItemViewHolder.dp(context, 150), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
