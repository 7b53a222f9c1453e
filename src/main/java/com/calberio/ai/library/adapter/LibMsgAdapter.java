/*
 * Shows message JSON objects in a recycler list. Every view type gets a MsgViewHolder, which
 * inflates the asset message row once and fills the head image, name and content on each bind.
 */
package com.calberio.ai.library.adapter;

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

/**
 * The library's messages to the user, in the rows of the asset messages: the sender's head
 * image (userHeadImg), name (userName) and the message (content).
 */
public class LibMsgAdapter extends RecyclerArrayAdapter<JSONObject> {

    public LibMsgAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same holder.
        return new MsgViewHolder(parent);
    }

    static class MsgViewHolder extends RecyclerViewHolder<JSONObject> {
        final LinearLayout contentLayout;
        final ImageView headImg;
        final TextView nameTv;
        final TextView contentTv;

        MsgViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_assets_message_list);
            contentLayout = findViewById(R.id.content_layout);
            headImg = findViewById(R.id.head_img);
            nameTv = findViewById(R.id.name_tv);
            contentTv = findViewById(R.id.contnet_tv);
        }

        @Override
        public void setData(JSONObject data) {
            // The super call keeps the bound object in the holder before the views are filled.
            super.setData(data);
            // The white rounded background, radius 8, is rebuilt on every bind.
            contentLayout.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.WHITE, 8));
            // optString turns a missing field into an empty string, so absent data leaves blank
            // fields instead of failing.
            ImageLoader2.loadImage(data.optString("userHeadImg"), headImg, ImageLoader2.STYLE_HEAD);
            nameTv.setText(data.optString("userName"));
            contentTv.setText(data.optString("content"));
        }
    }
}
