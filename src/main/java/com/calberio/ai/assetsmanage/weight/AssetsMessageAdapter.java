/*
 * RecyclerView adapter that shows message records as white rounded cards with the sender's avatar,
 * name and message text. Every item uses the one MessageViewHolder. The holder finds its views
 * once when it is built, and setData fills them each time an item is bound.
 */
package com.calberio.ai.assetsmanage.weight;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class AssetsMessageAdapter extends RecyclerArrayAdapter<JSONObject> {
    public AssetsMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every item is built from the same message layout.
        return new MessageViewHolder(parent,R.layout.item_assets_message_list);
    }

    public class MessageViewHolder extends RecyclerViewHolder<JSONObject>{
        LinearLayout contentLayout;
        ImageView headImg;
        TextView nameTv;
        TextView contentTv;

        /**
         * The views are looked up once here, so binding an item does not repeat the findViewById
         * calls.
         */
        public MessageViewHolder(ViewGroup parent, int res) {
            super(parent, res);
            contentLayout = findViewById(R.id.content_layout);
            headImg = findViewById(R.id.head_img);
            nameTv = findViewById(R.id.name_tv);
            contentTv = findViewById(R.id.contnet_tv);
        }

        @Override
        public void setData(JSONObject data) {
            // The parent's setData runs first, before this holder fills its own views.
            super.setData(data);

            contentLayout.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.WHITE,8));
            // The avatar is loaded with ImageLoader2 in its head style; text fields fall back to
            // empty strings when keys are missing.
            ImageLoader2.loadImage(data.optString("userHeadImg"),headImg, ImageLoader2.STYLE_HEAD);
            nameTv.setText(data.optString("userName"));
            contentTv.setText(data.optString("content"));
        }
    }
}
