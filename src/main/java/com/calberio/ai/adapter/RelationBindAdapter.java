/*
 * Shows a single-choice list of relation options, each a JSON item with a name and a code. The
 * option whose code matches selectedCode is marked. A tap stores the tapped code and redraws every
 * row so that only rows with that code are marked, then passes the tapped position to the
 * OnCodeSelectedListener.
 */
package com.calberio.ai.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.ListAdapterBase;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationBindAdapter extends ListAdapterBase {
    Context context = null;
    JSONArray items = null;
    /**
     * Starts as "1", so an option with code 1 shows as selected before any tap. Codes are compared
     * ignoring case.
     */
    String selectedCode = "1";
    OnCodeSelectedListener listener = null;

    public RelationBindAdapter(Context c) {
        context = c;
    }

    /**
     * Does not refresh the list, so the new items appear on the next redraw.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setListener(OnCodeSelectedListener l) {
        listener = l;
    }

    /**
     * Builds a fresh background on each call, with 2 dp corners (eight values, an x and a y radius
     * for each corner) and a 0.5 dp border. The selected look is a transparent fill with #13B597
     * border and text; the other look is gray border and text on #F5F9FC.
     */
    private void styleOption(boolean selected, TextView v) {
        int radius = DensityUtils.dpToPx(context, 2);
        int stroke = DensityUtils.dpToPx(context, 0.5f);
        StateListDrawable bg = new StateListDrawable();
        float r = radius;
        float[] rad = {r, r, r, r, r, r, r, r};
        GradientDrawable gg = new GradientDrawable();
        gg.setCornerRadii(rad);
        if (selected) {
            gg.setColor(Color.TRANSPARENT);
            gg.setStroke(stroke, Color.parseColor("#13B597"));
            v.setTextColor(Color.parseColor("#13B597"));
        } else {
            v.setTextColor(Color.GRAY);
            gg.setColor(Color.parseColor("#F5F9FC"));
            gg.setStroke(stroke, Color.GRAY);
        }
        // The only state is enabled, so a disabled TextView matches no state and shows no
        // background.
        bg.addState(new int[]{android.R.attr.state_enabled}, gg);
        v.setBackgroundDrawable(bg);
    }

    /**
     * Changes the selection by code and redraws, without calling the listener.
     */
    public void setSelectedCode(String code) {
        selectedCode = code;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.length();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(context, R.layout.listcell_p_bind_relation, null);
        }
        TextView tv = (TextView) v.findViewById(R.id.textView);
        View anchor = v.findViewById(R.id.view_check);
        final JSONObject w = items.optJSONObject(position);
        if (w != null) {
            tv.setText(w.optString("name"));
            if (w.optString("code").equalsIgnoreCase(selectedCode)) {
                anchor.setVisibility(View.VISIBLE);
                styleOption(true, tv);
            } else {
                anchor.setVisibility(View.INVISIBLE);
                styleOption(false, tv);
            }
            // The handler reads the code from this row's captured item at tap time.
            // notifyDataSetChanged runs before the listener, so the list already shows the new
            // choice when onOptionSelected is called.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedCode = w.optString("code");
                    notifyDataSetChanged();
                    if (listener != null)
                        listener.onOptionSelected(position);
                }
            });
        }
        return v;
    }

    public interface OnCodeSelectedListener {
        void onOptionSelected(int index);
    }
}
