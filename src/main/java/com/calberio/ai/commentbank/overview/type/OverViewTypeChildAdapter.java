/*
 * Binds each second-level type row: ranking, name, use count, list ratio and total ratio, both
 * ratios with percent signs, plus a trailing arrow. The arrow's visibility follows the isUser flag
 * that OverViewTypeChildActivity writes into each row in user mode.
 */
package com.calberio.ai.commentbank.overview.type;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewTypeChildAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewTypeChildAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChildItemHolder(parent);
    }

    private class ChildItemHolder extends RecyclerViewHolder<JSONObject> {

        /**
         * These initializers run after super has inflated item_overview_type_child, so each
         * findViewById resolves within this row.
         */
        TextView tvRanking = (TextView) findViewById(R.id.ranking_tv);
        TextView tvName = (TextView) findViewById(R.id.name_tv);
        TextView tvUseCount = (TextView) findViewById(R.id.use_count_tv);
        TextView tvTotalRatio = (TextView) findViewById(R.id.total_ratio_tv);
        TextView tvClassRatio = (TextView) findViewById(R.id.class_ratio_tv);
        ImageView ivArrow = (ImageView) findViewById(R.id.arrow_img);
        public ChildItemHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_type_child);
        }

        @Override
        public void setData(JSONObject data) {
            // listRatio goes to class_ratio_tv and totalRatio to total_ratio_tv; missing keys come
            // through optString as empty text.
            super.setData(data);

            // 排行
            tvRanking.setText(data.optString("ranking"));
            // 类型名称
            tvName.setText(data.optString("itemName"));
            // 使用数量
            tvUseCount.setText(CommonUtils.normalizeNumber(data.optString("useCount")));
            // 列表占比
            tvClassRatio.setText(CommonUtils.normalizeNumber(data.optString("listRatio")) + "%");
            // 总占比
            tvTotalRatio.setText(CommonUtils.normalizeNumber(data.optString("totalRatio")) + "%");
            // 用户概览时隐藏箭头
            if (data.optBoolean("isUser")) {
                // optBoolean gives false when the key is absent, so class-mode rows keep the
                // arrow; INVISIBLE still reserves the arrow's space in the layout.
                ivArrow.setVisibility(View.INVISIBLE);
            } else {
                // Visibility is reset explicitly because a holder is reused for other rows.
                ivArrow.setVisibility(View.VISIBLE);
            }
        }
    }
}
