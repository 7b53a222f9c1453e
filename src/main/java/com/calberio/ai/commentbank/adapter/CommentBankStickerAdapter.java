/*
 * Shows a grid of sticker images, one per JSONObject, each loaded from the item's "picture" URL.
 * Taps on the image itself, not on the whole row, go to the adapter's item-click listener with the
 * row's data position, so the caller handles selection by position.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * 评语库贴纸列表
 */
public class CommentBankStickerAdapter extends RecyclerArrayAdapter<JSONObject> {


    public CommentBankStickerAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        return new StickerHolder(viewGroup);
    }


    private class StickerHolder extends RecyclerViewHolder<JSONObject> {

        ImageView cover = (ImageView) findViewById(R.id.cover_img);


        public StickerHolder(ViewGroup parent) {
            super(parent, R.layout.item_commentbank_sticker);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            ImageLoader.loadImage(cover, data.optString("picture"), null, 4);


            // A new listener is set on each bind. getDataPosition is read inside onClick, so the
            // value reflects the holder's position at the moment of the tap.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentBankStickerAdapter.this.getOnItemClickListener().onItemClick(v, getDataPosition());
                }
            });
        }
    }

}
