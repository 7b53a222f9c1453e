/*
 * Draws a goods section as one card per goods object, with image, name and price. A tap opens
 * EShopGoodsDetailActivity with the goods' id, name and price, the same extras
 * SearchIndexAdapter.open passes for goods.
 */
package com.calberio.ai.community.growth.weight;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.AreaCell;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The goods of a ladder choice as a row of cards; a card opens the goods. The caller wires "more"
 * (more_tv).
 */
public class GrowthGoodsItemView extends BaseCellHolder {

    public GrowthGoodsItemView(Context context, int layoutRes) {
        // The title is set once, at construction; setItems only replaces the cards.
        super(context, layoutRes == 0 ? R.layout.listcell_growth_section : layoutRes);
        ((TextView) rootView.findViewById(R.id.title_tv)).setText(R.string.community_related_goods);
    }

    public void setItems(JSONArray goods) {
        ViewGroup container = rootView.findViewById(R.id.item_container);
        // Old cards are removed first so a reused cell shows only the new goods; null entries are
        // skipped, and a null array leaves the row empty.
        container.removeAllViews();
        for (int i = 0; goods != null && i < goods.length(); i++) {
            final JSONObject item = goods.optJSONObject(i);
            if (item != null) {
                // The price label is always "HK$" plus "prices", so goods without a price show the
                // prefix alone.
                AreaCell.addCard(container, item.optString("img"), item.optString("name"), "HK$" + item.optString("prices"), v -> {
                    Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                    intent.putExtra("id", item.optString("id"));
                    intent.putExtra("name", item.optString("name"));
                    intent.putExtra("price", item.optString("prices"));
                    context.startActivity(intent);
                });
            }
        }
    }
}
