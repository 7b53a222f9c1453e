/*
 * Shows asset borrow and return records in a recycler list, one JSON object per row. The adapter's
 * receive flag picks the branch for every row: receive rows get a plus count and receive time,
 * other rows a minus count and return time. When type is 1 and the shared AssetsStockFlags.count
 * is 0, receive rows swap the count for a lost-report button. Tapping that button first notifies
 * the optional listener with the row id, then opens AssetsLostApplyActivity with the adapter's
 * data string and that id.
 */
package com.calberio.ai.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.AssetsLostApplyActivity;
import com.calberio.ai.assetsmanage.AssetsStockFlags;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class AssetsReceiveAdapter extends RecyclerArrayAdapter<JSONObject> {

    private boolean receive;    //记录、领取的领用记录
    /**
     * Only the value 1 can reveal the lost-report button on receive rows.
     */
    private int type;
    /**
     * Passed unchanged to the lost-report screen as its "data" extra.
     */
    private String data;
    /**
     * Optional; when null, tapping the lost-report button still opens the lost-report screen.
     */
    private OnLostApplyClickListener listener;

    public AssetsReceiveAdapter(Context context, boolean receive, int type, String data) {
        super(context);
        this.receive = receive;
        this.type = type;
        this.data = data;
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Both record kinds use this single row layout and differ only in what setData fills in.
        return new ViewHolder(parent, R.layout.item_assets_receive_list);
    }

    public class ViewHolder extends RecyclerViewHolder<JSONObject> {
        LinearLayout contentLayout;
        ImageView iconImg;
        TextView codeTv, timeTv;
        TextView countTv, applyLostTv;

        public ViewHolder(ViewGroup itemView, int res) {
            super(itemView, res);
            contentLayout = (LinearLayout) findViewById(R.id.content_layout);
            iconImg = (ImageView) findViewById(R.id.icon_img);
            codeTv = (TextView) findViewById(R.id.code_tv);
            timeTv = (TextView) findViewById(R.id.time_tv);
            countTv = (TextView) findViewById(R.id.count_tv);
            applyLostTv = (TextView) findViewById(R.id.apply_lost_tv);
        }

        @Override
        public void setData(JSONObject itemData) {
            super.setData(itemData);
            // Builds a new white drawable with radius 8 on each bind instead of relying on the
            // layout.
            contentLayout.setBackground(DrawableUtils.createRoundDrawable(getContext(), Color.WHITE, 8));

            codeTv.setText(itemData.optString("assetCode"));
            // optInt already yields 0 for a missing or non-numeric field, so count stays 0 in that
            // case.
            int count = 0;
            try {
                // The sign is dropped here and re-added per branch: a borrowNum of -3 shows as
                // "+3" on a receive row and as "-3" on a return row.
                count = Math.abs(itemData.optInt("borrowNum"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (receive) {        //领取的领用记录
                iconImg.setImageResource(R.drawable.icon_assets_receive);
                countTv.setTextColor(Color.parseColor("#03C2CA"));
                countTv.setText("+" + count);
                timeTv.setText(CommonUtils.normalizeDateTime(itemData.optString("receiveTime")));

                // Both conditions are checked on each bind, so the static AssetsStockFlags.count
                // can change what newly bound rows show.
                if (type == 1 && AssetsStockFlags.count == 0) {
                    countTv.setVisibility(View.GONE);
                    applyLostTv.setVisibility(View.VISIBLE);
                    applyLostTv.setBackground(DrawableUtils.createStrokeDrawable(getContext(),
                            50, 0, Color.parseColor("#646464"), DensityUtils.dp2px(getContext(), 1.0F)));

                    // A lostFlag of 0, or a missing flag, means no report has been filed yet, so
                    // the button stays clickable.
                    if (itemData.optInt("lostFlag") == 0) {     //未申请
                        applyLostTv.setText("申請報失");
                        applyLostTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener runs before the activity starts and gets the same
                                // id that is sent as "borrowId".
                                if (listener != null) listener.onClick(itemData.optString("id"));
                                Intent intent = new Intent(getContext(), AssetsLostApplyActivity.class);
                                intent.putExtra("data", AssetsReceiveAdapter.this.data);
                                intent.putExtra("borrowId", itemData.optString("id"));
                                getContext().startActivity(intent);
                            }
                        });
                    } else {
                        applyLostTv.setText("申請報失中");
                        // Holders are recycled, so the click handler a reported row might inherit
                        // from an unreported one is cleared here.
                        applyLostTv.setOnClickListener(null);
                    }
                } else {
                    // Restores the count and hides the button in case this recycled holder last
                    // showed a lost-report row.
                    countTv.setVisibility(View.VISIBLE);
                    applyLostTv.setVisibility(View.GONE);
                }

            } else {
                iconImg.setImageResource(R.drawable.icon_assets_return);
                countTv.setTextColor(Color.parseColor("#646464"));

                // Return rows never touch visibility and only switch the icon, colour, time field
                // and sign.
                timeTv.setText(CommonUtils.normalizeDateTime(itemData.optString("returnTime")));
                countTv.setText("-" + count);
            }

        }
    }

    /**
     * Applies to the click handlers of rows bound after this call.
     */
    public void setListener(OnLostApplyClickListener listener) {
        this.listener = listener;
    }

    public interface OnLostApplyClickListener {
        /**
         * Receives the row's "id" field, an empty string if the row has none.
         */
        void onClick(String borrowId);
    }
}
