/*
 * Fills a titled section with one card per activity or course in a JSON array, and each card opens
 * that item's detail page. setTitle and setItems work apart. setItems clears the container first,
 * so calling it again replaces the cards instead of adding to them.
 */
package com.calberio.ai.community.growth.weight;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.widget.AreaCell;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A titled row of the activities or courses of a ladder choice; a card opens its page. The caller
 * wires "more" (more_tv).
 */
public class GrowthTagItemView extends BaseCellHolder {

    public GrowthTagItemView(Context context, int layoutRes) {
        // A layoutRes of 0 falls back to the default section layout, so callers can pass 0 for the
        // standard look.
        super(context, layoutRes == 0 ? R.layout.listcell_growth_section : layoutRes);
    }

    public void setTitle(String title) {
        ((TextView) rootView.findViewById(R.id.title_tv)).setText(title);
    }

    public void setItems(JSONArray items) {
        ViewGroup container = rootView.findViewById(R.id.item_container);
        container.removeAllViews();
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // The picture comes from "img", or from "cover" only when "img" is absent, so an
                // empty "img" is kept. A missing "type" opens the page as TYPE_ACTIVITY, unlike
                // AreaCell, which passes optInt's default of 0.
                AreaCell.addCard(container, item.optString("img", item.optString("cover")), item.optString("name"),
                        item.optString("start_time"), v -> context.startActivity(ActivityClassDetailActivity.createIntent(
                                context, item.optString("id"), item, item.optInt("type", ActivityClassDetailActivity.TYPE_ACTIVITY))));
            }
        }
    }
}
