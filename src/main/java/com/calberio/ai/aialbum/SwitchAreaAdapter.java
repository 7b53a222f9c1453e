/*
 * Draws each class or teacher entry as a row with a name, an optional description and a check
 * icon, and toggles the entry's check field when the row is tapped. After each toggle it asks the
 * activity to rebuild its label strip and then redraws the rows, so the list, the labels and the
 * activity's count all read the same flag.
 */
package com.calberio.ai.aialbum;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchAreaAdapter extends BaseAdapter {
    final SwitchAreaActivity activity;

    SwitchAreaAdapter(final SwitchAreaActivity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            // Rows are recycled, so every view below is reset for the current item.
            view = LayoutInflater.from(activity.context).inflate(R.layout.item_select_teacher, null);
        }
        ImageView headImg = view.findViewById(R.id.head_img);
        headImg.setVisibility(View.GONE);
        TextView nameTv = view.findViewById(R.id.name_tv);
        TextView descTv = view.findViewById(R.id.desc_tv);
        ImageView checkImg = view.findViewById(R.id.check_img);

        // Row i reads the JSON object at position i of the adapter's data.
        JSONObject object = dataArray.optJSONObject(i);
        nameTv.setText(object.optString("name"));
        if (TextUtils.isEmpty(object.optString("des"))) {
            descTv.setVisibility(View.GONE);
        } else {
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(object.optString("des"));
        }
        if (object.optBoolean("check")) {
            checkImg.setImageResource(R.drawable.icon_verify_checked);
        } else {
            checkImg.setImageResource(R.drawable.icon_verify_uncheck);
        }
        // The listener is set again on every bind, so it always toggles the current row's object.
        view.setOnClickListener(v -> {
            try {
                object.put("check", !object.optBoolean("check"));
                activity.refreshCheckedLabels();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        });

        return view;
    }
}
