/*
 * Renders one row of a points and sticker history list from one JSONObject per item. The adapter
 * only creates GiveawayHolder. Each holder's setData picks an icon, an amount text, a text color
 * and a title prefix from the integer "type" field, then appends the item's "reason" to that
 * prefix. Because holders are recycled, setData hides the unit label first, and a branch shows it
 * again only when it displays a numeric amount.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * 赠送列表adapter
 */
public class CBGiveawayAdapter extends RecyclerArrayAdapter<JSONObject> {


    public CBGiveawayAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GiveawayHolder(viewGroup);
    }


    private class GiveawayHolder extends RecyclerViewHolder<JSONObject> {

        ImageView cover = (ImageView) findViewById(R.id.cover_img);
        TextView title = (TextView) findViewById(R.id.title_tv);
        TextView subtitle = (TextView) findViewById(R.id.subtitle_tv);
        TextView points = (TextView) findViewById(R.id.points_tv);
        TextView unit = (TextView) findViewById(R.id.unit_tv);


        public GiveawayHolder(ViewGroup parent) {
            super(parent, R.layout.item_cb_giveaway);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            subtitle.setText(data.optString("createTime"));

            // Reset on every bind, since a recycled holder may still show the unit from an earlier
            // row. Only the branches that display a number (103, 201, 204) turn it back on.
            unit.setVisibility(View.GONE);
            int type = data.optInt("type");
            // Stays empty for type 204 and for unknown types, so the title is then only the
            // "reason" text.
            String titleStr = "";

            if (type == 103) {
                //赠送积分返还
                titleStr = getContext().getString(R.string.cb_gift_back) + " - ";
                // Type 103 is the only branch that puts "+" before the formatted amount; 201 and
                // 204 show the formatted number as it comes back.
                points.setTextColor(Color.parseColor("#609400"));
                points.setText("+" + CommonUtils.formatNumber(data.optString("points")));
                unit.setVisibility(View.VISIBLE);
                cover.setImageResource(R.drawable.ic_commentbank_gift);


            } else if (type == 201) {
                //赠送积分
                titleStr = getContext().getString(R.string.cb_gift_convert) + " - ";
                points.setTextColor(Color.parseColor("#F35625"));
                points.setText("" + CommonUtils.formatNumber(data.optString("points")));
                unit.setVisibility(View.VISIBLE);
                cover.setImageResource(R.drawable.ic_commentbank_gift);

            } else if (type == 202) {
                //老师赠送贴纸
                titleStr = getContext().getString(R.string.cb_sticker) + " - ";
                // Sticker types 202 and 203 share the title prefix, the color and the icon. They
                // differ only in which giver string replaces the amount, and the unit label stays
                // hidden from the reset above.
                points.setTextColor(Color.parseColor("#03C2CA"));
                points.setText(R.string.cb_tea_give);
                cover.setImageResource(R.drawable.ic_commentbank_sticker);

            } else if (type == 203) {
                titleStr = getContext().getString(R.string.cb_sticker) + " - ";
                points.setTextColor(Color.parseColor("#03C2CA"));
                points.setText(R.string.cb_stu_give);
                cover.setImageResource(R.drawable.ic_commentbank_sticker);

            } else if (type == 204) {
                points.setTextColor(Color.parseColor("#F35625"));
                points.setText("" + CommonUtils.formatNumber(data.optString("points")));
                unit.setVisibility(View.VISIBLE);
                cover.setImageResource(R.drawable.ic_commentbank_futurebot);
            } else {
                // Unknown types clear the amount and the icon, so nothing from a previously bound
                // row stays visible.
                points.setText("");
                cover.setImageDrawable(null);
            }


            // Example: type 202 with reason "R" gives the sticker string, then " - ", then "R".
            // Type 204 with the same reason gives just "R".
            title.setText(titleStr + data.optString("reason"));

        }
    }

}
