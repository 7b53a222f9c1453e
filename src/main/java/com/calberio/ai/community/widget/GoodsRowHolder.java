/*
 * Rebuilds a row of goods cards from a JSON array each time bind runs, one card per object. A tap
 * on a card opens the goods detail page with the item's id, name and price. setItems and setGoods
 * only call bind. getRootView hands out the view so the caller can place it and set its title and
 * "more" link.
 */
package com.calberio.ai.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A titled row of goods cards; a card opens the goods detail. The caller sets the title and the
 * "more" link (tv_title, bottom_more).
 */
public class GoodsRowHolder extends BaseCellHolder {

    public GoodsRowHolder(Context context, int layoutRes) {
        // 0 selects the default goods-row layout.
        super(context, layoutRes == 0 ? R.layout.listcell_community_goods_row : layoutRes);
    }

    public View getRootView() {
        return rootView;
    }

    public void bind(JSONArray goods) {
        ViewGroup container = rootView.findViewById(R.id.goods_container);
        // Clearing first means a second bind replaces the row instead of appending to it.
        container.removeAllViews();
        for (int i = 0; goods != null && i < goods.length(); i++) {
            final JSONObject item = goods.optJSONObject(i);
            if (item == null) {
                // Entries that are not JSON objects are skipped and leave no gap in the row.
                continue;
            }
            View card = LayoutInflater.from(context).inflate(R.layout.item_community_goods, container, false);
            ((TextView) card.findViewById(R.id.goods_name)).setText(item.optString("name"));
            ((TextView) card.findViewById(R.id.goods_price)).setText("HK$" + item.optString("prices"));
            ImageLoader2.loadImage(item.optString("img"), (ImageView) card.findViewById(R.id.goods_img));
            // Each pass of the loop has its own final item, so each card's listener opens its own
            // goods and not the last one of the loop.
            card.setOnClickListener(v -> {
                Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", item.optString("id"));
                intent.putExtra("name", item.optString("name"));
                // The price is passed as the raw "prices" string, without the "HK$" prefix shown
                // on the card.
                intent.putExtra("price", item.optString("prices"));
                context.startActivity(intent);
            });
            container.addView(card);
        }
    }

    public void setItems(JSONArray goods) {
        bind(goods);
    }

    public void setGoods(JSONArray goods) {
        bind(goods);
    }
}
