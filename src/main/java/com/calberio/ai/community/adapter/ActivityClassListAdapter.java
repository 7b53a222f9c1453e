/*
 * Shows each entry of the base adapter's dataArray in a recycled activity cell and opens that
 * entry's detail page when tapped.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.widget.ActivityCellHolder;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * A list of activities and courses; a row opens its detail page.
 */
public class ActivityClassListAdapter extends BaseAdapter {

    public ActivityClassListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder is kept in the view's tag, so recycled views are re-bound rather than
            // rebuilt.
            convertView = new ActivityCellHolder(context, R.layout.listcell_activity_item).build();
        }
        ((ActivityCellHolder) convertView.getTag()).bind(dataArray, position);
        // The listener is set again on every bind, so a recycled view opens its current position,
        // not the one it was built for.
        convertView.setOnClickListener(v -> {
            JSONObject item = dataArray.optJSONObject(position);
            // The whole item is passed along with its id, and a missing "type" is treated as an
            // activity.
            context.startActivity(ActivityClassDetailActivity.createIntent(context, item.optString("id"), item,
                    item.optInt("type", ActivityClassDetailActivity.TYPE_ACTIVITY)));
        });
        return convertView;
    }
}
