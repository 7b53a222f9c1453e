/*
 * Turns a JSON array of channels into cards through AreaCell.addCard, with the "head_img" picture,
 * the name and an empty second line. Each card starts CommunityMerchantsActivity with the
 * channel's id and name. Binding again clears the earlier cards first.
 */
package com.calberio.ai.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of channel (merchant) cards; a card opens the channel page. The caller sets the title and
 * the "more" link (tv_title, btn_more).
 */
public class MerchantListCell extends BaseCellHolder {

    public MerchantListCell(Context context, int layoutRes) {
        // When layoutRes is 0 it reuses the community section layout, the same default as
        // AreaCell, which has the item_container that bind fills.
        super(context, layoutRes == 0 ? R.layout.listcell_community_section : layoutRes);
    }

    public void bind(JSONArray channels) {
        ViewGroup container = rootView.findViewById(R.id.item_container);
        container.removeAllViews();
        for (int i = 0; channels != null && i < channels.length(); i++) {
            final JSONObject item = channels.optJSONObject(i);
            if (item != null) {
                // The empty info string leaves the card's second line blank.
                AreaCell.addCard(container, item.optString("head_img"), item.optString("name"), "", v -> {
                    Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                    intent.putExtra("id", item.optString("id"));
                    intent.putExtra("name", item.optString("name"));
                    context.startActivity(intent);
                });
            }
        }
    }
}
