/*
 * Binds sticker statistics rows, each a JSONObject, to an item view that shows the icon, the name,
 * the teacher, classmate and total counts, and a coloured type badge. OnCreateViewHolder makes one
 * StickerViewHolder per item view, and setData fills it using opt lookups, so a missing key shows
 * as empty text after its label.
 */
package com.calberio.ai.commentbank.overview.sticker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewStickerAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewStickerAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single row layout, so viewType is ignored.
        return new StickerViewHolder(parent);
    }

    private class StickerViewHolder extends RecyclerViewHolder<JSONObject> {
        ImageView coverImg;

        TextView titleTv,teaGiveTv,friendGiveTv,totalGiveTv;

        ShapeTextView typeTv;
        public StickerViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_sticker);
            coverImg = (ImageView)findViewById(R.id.cover_img);
            titleTv = (TextView) findViewById(R.id.title_tv);
            teaGiveTv = (TextView)findViewById(R.id.tea_give_tv);
            friendGiveTv = (TextView)findViewById(R.id.friend_give_tv);
            totalGiveTv = (TextView)findViewById(R.id.total_give_tv);
            typeTv = (ShapeTextView)findViewById(R.id.type_tv);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            ImageLoader.loadImage(coverImg, data.optString("stickerIcon"));
            titleTv.setText(data.optString("stickerName"));
            // Each count is shown after its localized label and a space, for example "<label> 5".
            teaGiveTv.setText(getContext().getString(R.string.cb_tea_give) + " " + data.optString("teacherCount"));
            friendGiveTv.setText(getContext().getString(R.string.cb_friend_give) + " " + data.optString("classmateCount"));
            totalGiveTv.setText(getContext().getString(R.string.cb_total_give_count) + " " + data.optString("totalSticker"));
            typeTv.setText(data.optString("typeName"));
            try {
                // Color.parseColor needs a colour string such as "#RRGGBB". An empty or
                // unparseable typeColor throws, and the badge falls back to light grey.
                typeTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(data.optString("typeColor"))).intoBackground();
            } catch (Exception e) {
                typeTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F8F8F8")).intoBackground();
                Logger.debug(e.getMessage());
            }

            // The flag is put on each row by the list activity in user mode. INVISIBLE hides the
            // arrow but keeps its space, so row widths stay the same.
            if (data.optBoolean("isUser")) {
                findViewById(R.id.arrow_img).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.arrow_img).setVisibility(View.VISIBLE);
            }
        }
    }
}
