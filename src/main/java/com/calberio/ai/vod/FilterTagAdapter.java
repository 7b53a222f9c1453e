/*
 * Shows one filter group's tags as grid cells inside a row drawn by
 * VodSelectTagActivity.FilterGroupAdapter. Each tag is a JSON object that is read for "name" and
 * "isCheck". Each bound cell gets a FilterTagClickListener that holds the same tag object. A tap
 * therefore changes the shared JSON in place, and the group adapter then rebuilds its rows.
 */
package com.calberio.ai.vod;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class FilterTagAdapter extends BaseAdapter {

    /**
     * Owning group adapter. Its activity supplies the inflater and the context for the drawables
     * and the dp conversion.
     */
    final VodSelectTagActivity.FilterGroupAdapter groupAdapter;

    final JSONArray tags;

    /**
     * Position of this group in the group list, 0 to 3. The click listener uses it to decide which
     * later groups to clear.
     */
    final int groupIndex;

    FilterTagAdapter(final VodSelectTagActivity.FilterGroupAdapter groupAdapter, final JSONArray tags, final int groupIndex) {
        this.groupAdapter = groupAdapter;
        this.tags = tags;
        this.groupIndex = groupIndex;
    }

    @Override
    public int getCount() {
        // A group whose list was never loaded, or was cleared, has a null array and shows no
        // cells.
        return tags == null ? 0 : tags.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(groupAdapter.activity).inflate(R.layout.item_vod_filter_tag, null);
        }

        JSONObject tag = tags.optJSONObject(i);
        TextView tagTv = (TextView)view.findViewById(R.id.tag_tv);
        tagTv.setText(tag.optString("name"));
        // 1 dp in pixels. It is the border width for checked cells and is also passed as the last
        // argument when building the drawable for unchecked ones.
        int strokeWidth = DensityUtils.dp2px(groupAdapter.activity.context, 1.0F);
        if (tag.optBoolean("isCheck")) {
            tagTv.setBackground(DrawableUtils.createStrokeDrawable(groupAdapter.activity.context, strokeWidth, Color.WHITE, Color.parseColor("#db8526"), 1));
            tagTv.setTextColor(Color.parseColor("#db8526"));
        } else {
            tagTv.setBackground(DrawableUtils.createSolidDrawable(groupAdapter.activity.context, Color.WHITE, strokeWidth));
            tagTv.setTextColor(Color.parseColor("#282828"));
        }
        // A new listener is set on each bind, so a recycled cell always acts on the tag now shown
        // at position i.
        tagTv.setOnClickListener(new FilterTagClickListener(this, tag));
        return view;
    }
}
