/*
 * Shows gift JSONObjects as selectable rows, and each row's minus and plus controls edit that
 * item's own "checkCount" field in place. The items themselves hold the selection. A successful
 * tap writes the new count, calls notifyDataSetChanged so every visible row is rebound and
 * recoloured, then tells the registered OnConvertListener so the owner can recount totals. In
 * "stock" and "userMaxNum", -1 means no limit, and both bound the plus control. Tapping the card
 * body forwards to the adapter's item click listener with the row's data position.
 */
package com.calberio.ai.commentbank.gift.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftConvertAdapter extends RecyclerArrayAdapter<JSONObject> {
    /**
     * Fired after each successful plus or minus change, once the list has been told to redraw. It
     * carries no values, so the receiver reads the counts back from the items.
     */
    public interface OnConvertListener
    {
        void onTotalChanged();
    }

    /**
     * May stay null; counts still change, but no totals are recomputed.
     */
    private OnConvertListener listener;
    public GiftConvertAdapter(Context context) {
        super(context);
    }

    @Override
    public com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConvertViewHolder(parent);
    }

    public void setListener(OnConvertListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up its views once in the constructor and replaces all click listeners on every
     * setData, so each closure refers to the item currently shown in the row.
     */
    private class ConvertViewHolder extends com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder<JSONObject> {

        ImageView coverImg;
        TextView nameTv;
        TextView pointsTv;
        TextView limitNumTv;
        ShapeTextView reduceTv;
        TextView countTv;
        ShapeTextView addTv;
        LinearLayout reduceLayout;
        LinearLayout addLayout;
        ShapeLinearLayout contentLayout;

        public ConvertViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_gift_convert);
            coverImg = (ImageView) findViewById(R.id.cover_img);
            nameTv = (TextView) findViewById(R.id.name_tv);
            pointsTv = (TextView) findViewById(R.id.points_tv);
            limitNumTv = (TextView) findViewById(R.id.limit_num_tv);
            reduceTv = (ShapeTextView) findViewById(R.id.reduce_tv);
            countTv = (TextView) findViewById(R.id.count_tv);
            addTv = (ShapeTextView) findViewById(R.id.add_tv);
            reduceLayout = (LinearLayout) findViewById(R.id.reduce_layout);
            addLayout = (LinearLayout) findViewById(R.id.add_layout);
            contentLayout = (ShapeLinearLayout) findViewById(R.id.content_layout);
        }

        @Override
        public void setData(final JSONObject item) {
            super.setData(item);
            nameTv.setText(item.optString("name"));
            pointsTv.setText(CommonUtils.normalizeNumber(item.optString("points")) + " " + getContext().getString(R.string.cb_points));
            ImageLoader.loadImage(coverImg,item.optString("picture"),null,new ColorDrawable(Color.TRANSPARENT),4);

            final int stock = item.optInt("stock");
            final int userMaxNum = item.optInt("userMaxNum");
            // Only -1 means no per-person limit; any other value, including 0 from a missing key,
            // is shown as the limit.
            if (userMaxNum == -1){
                limitNumTv.setTextColor(Color.parseColor("#1D000000"));
                limitNumTv.setText(getContext().getString(R.string.cb_not_limit));
            }else {
                limitNumTv.setTextColor(Color.parseColor("#F38E26"));
                limitNumTv.setText(getContext().getString(R.string.cb_each_person_num) + " " + userMaxNum);
            }
            countTv.setText(item.optInt("checkCount") + "");
            // A count above zero outlines the card; zero sets a stroke with zero alpha, which
            // hides the outline.
            if (item.optInt("checkCount") > 0){
                contentLayout.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#1C84EC")).intoBackground();
            }else {
                contentLayout.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#00000000")).intoBackground();
            }
            // The minus fill follows the same > 0 test its click handler uses, so it shows the
            // active fill exactly when a decrement would take effect.
            if (item.optInt("checkCount") > 0){
                reduceTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1C84EC")).intoBackground();
            }else {
                reduceTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#33333333")).intoBackground();
            }
            reduceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is re-read at click time rather than captured, so repeated taps
                    // stop at zero even before a rebind.
                    if (item.optInt("checkCount") > 0){
                        try {
                            item.put("checkCount",item.optInt("checkCount") - 1);
                            // The rebind must come first so the colours match the new count; the
                            // listener runs afterwards and recounts from the already updated item.
                            notifyDataSetChanged();
                            if (listener != null){
                                listener.onTotalChanged();
                            }
                        } catch (JSONException e) {
                            Logger.debug(e.getMessage());
                        }
                    }
                }
            });
            // Add is enabled while the count is below stock and below the per-person limit. For
            // example, stock 3 with no limit allows counts 0 to 3 and greys the button at 3.
            if ((stock == -1 || item.optInt("checkCount") < stock)
                    && (userMaxNum == -1 || item.optInt("checkCount") < userMaxNum)){
                addTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1C84EC")).intoBackground();
            }else {
                addTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#33333333")).intoBackground();
            }
            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same bound as the colour check, using the stock and limit captured at this bind.
                    if ((stock == -1 || item.optInt("checkCount") < stock)
                            && (userMaxNum == -1 || item.optInt("checkCount") < userMaxNum)){
                        try {
                            // Example: with stock 5, userMaxNum 2 and count 1, both checks pass
                            // and the count becomes 2. The rebind then gives plus the inactive
                            // fill, because 2 < 2 fails.
                            item.put("checkCount",item.optInt("checkCount") + 1);
                            notifyDataSetChanged();
                            if (listener != null){
                                listener.onTotalChanged();
                            }
                        } catch (JSONException e) {
                            Logger.debug(e.getMessage());
                        }
                    }
                }
            });

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes contentLayout itself as the view; the fragment's handler checks this
                    // view's id before acting.
                    GiftConvertAdapter.this.getOnItemClickListener().onItemClick(view, getDataPosition());
                }
            });
        }

    }
}
