/*
 * Binds each row of the type overview list, reading the ranking, name, use count, total ratio and
 * icon from the row's JSON object by key and writing them into the row's views.
 */
package com.calberio.ai.commentbank.overview.type;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewTypeAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(parent);
    }

    private class ItemHolder extends RecyclerViewHolder<JSONObject> {

        /**
         * These initializers run after the superclass constructor has inflated item_overview_type,
         * so findViewById finds this row's views.
         */
        TextView tvRanking = (TextView) findViewById(R.id.ranking_tv);
        TextView tvName = (TextView) findViewById(R.id.name_tv);
        TextView tvUseCount = (TextView) findViewById(R.id.use_count_tv);
        TextView tvTotalRatio = (TextView) findViewById(R.id.total_ratio_tv);
        ImageView ivIcon = (ImageView) findViewById(R.id.icon_img);

        public ItemHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_type);
        }

        @Override
        public void setData(JSONObject data) {
            // optString gives an empty string for a missing key, so a row without one of these
            // keys shows empty text there instead of failing; the total ratio gets a percent sign
            // appended after normalizing.
            super.setData(data);

            // 排行
            tvRanking.setText(data.optString("ranking"));
            // 类型名称
            tvName.setText(data.optString("itemName"));
            // 使用数量
            tvUseCount.setText(CommonUtils.normalizeNumber(data.optString("useCount")));
            // 总占比
            tvTotalRatio.setText(CommonUtils.normalizeNumber(data.optString("totalRatio")) + "%");
            // 图片
            ImageLoader.loadImage(ivIcon, data.optString("itemIcon"));
        }
    }
}
