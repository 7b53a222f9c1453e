/*
 * Shows child profiles from a JSONArray, one recycled row per entry with name, school and head
 * image.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.ListAdapterBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildsAdapter extends ListAdapterBase {
    Context context = null;
    JSONArray items = null;

    public ChildsAdapter(Context c) {
        context = c;
    }

    /**
     * Replacing the array refreshes the list at once, and passing null empties it because getCount
     * then returns 0.
     */
    public void setItems(JSONArray array) {
        items = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.length();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Inflates a new row only when there is no recycled view to reuse.
        if (v == null) {
            v = View.inflate(context, R.layout.listcell_p_bind_childs, null);
        }
        JSONObject w = items.optJSONObject(position);
        // Every row but the last shows a bottom border. With 3 items, rows 0 and 1 show it and row
        // 2 hides it.
        if (position < items.length() - 1) {
            v.findViewById(R.id.view_border).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.view_border).setVisibility(View.GONE);
        }
        if (w != null) {
            // optString gives an empty string for a missing class_no, so the name shows alone.
            // Otherwise the two are joined with a dash, so name A and class_no 3 become A-3.
            if (w.optString("class_no").equalsIgnoreCase("")) {
                ((TextView) v.findViewById(R.id.tv_name)).setText(w.optString("name"));
            } else {
                ((TextView) v.findViewById(R.id.tv_name)).setText(w.optString("name") + "-" + w.optString("class_no"));
            }
            ((TextView) v.findViewById(R.id.tv_school)).setText(w.optString("school_name"));
            ImageLoader2.loadImage(w.optString("head_img"), (ImageView) v.findViewById(R.id.imageView), ImageLoader2.STYLE_HEAD);
        }
        return v;
    }
}
