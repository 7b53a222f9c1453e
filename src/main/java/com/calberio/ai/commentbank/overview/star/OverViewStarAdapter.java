/*
 * Binds each star-statistics JSON row from OverViewStarActivity to an item_overview_star view. A
 * row shows the name, the comment and task star counts, the total ratio with a percent sign, the
 * item icon and a star image tinted in the item's colour. The arrow is hidden for rows tagged
 * isUser, matching the activity's tap handling in user mode.
 */
package com.calberio.ai.commentbank.overview.star;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewStarAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewStarAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new StarHolder(parent);
    }

    private class StarHolder extends RecyclerViewHolder<JSONObject> {
        ImageView starImg;
        ImageView iconImg;
        TextView nameTv;
        TextView commentTv;
        TextView taskTv;
        TextView totalRatioTv;


        public StarHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_star);
            starImg = (ImageView) findViewById(R.id.star_img);
            iconImg = (ImageView) findViewById(R.id.icon_img);
            nameTv = (TextView) findViewById(R.id.name_tv);
            commentTv = (TextView) findViewById(R.id.comment_tv);
            taskTv = (TextView) findViewById(R.id.task_tv);
            totalRatioTv = (TextView) findViewById(R.id.total_ratio_tv);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);
            nameTv.setText(item.optString("itemName"));
            // The count fields are read as strings and passed through CommonUtils.normalizeNumber
            // before display.
            commentTv.setText(CommonUtils.normalizeNumber(item.optString("commentStarCount")));
            taskTv.setText(CommonUtils.normalizeNumber(item.optString("taskStarCount")));
            totalRatioTv.setText(CommonUtils.normalizeNumber(item.optString("totalRatio")) + "%");

            ImageLoader.loadImage(iconImg, item.optString("itemIcon"));

            // Tint the star icon with the item's colour
            Drawable d = starImg.getDrawable();
            Drawable wrapped = DrawableCompat.wrap(d);
            // mutate gives this view its own drawable state, so tinting one recycled row does not
            // recolour the star in the other rows loaded from the same resource.
            d = wrapped.mutate();
            // itemColor must be a string Color.parseColor accepts, such as #RRGGBB or #AARRGGBB;
            // any other value throws IllegalArgumentException while the row binds.
            DrawableCompat.setTint(d, Color.parseColor(item.optString("itemColor")));

            if (item.optBoolean("isUser")) {
                // INVISIBLE rather than GONE keeps the arrow's space, so rows line up in both
                // modes.
                findViewById(R.id.arrow_img).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.arrow_img).setVisibility(View.VISIBLE);
            }
        }
    }
}
