package com.calberio.ai.commentbank.gift.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.json.JSONObject;

/**
 * Read-only list of past redemptions. Badge text, colours and the bottom line all depend on
 * "status".
 */
public class GiftConvertRecordAdapter extends RecyclerArrayAdapter<JSONObject> {
    public GiftConvertRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public com.utils.widget.ycrefreshviewlib.holder.a_2 g(ViewGroup parent, int viewType) {
        return new RecordViewHolder(parent);
    }

    private class RecordViewHolder extends com.utils.widget.ycrefreshviewlib.holder.a_2<JSONObject> {

        TextView convertDateTv;
        ShapeTextView statusTv;
        ImageView coverImg;
        TextView nameTv;
        TextView countTv;
        TextView pointsTv;
        TextView bottomDateTv;

        public RecordViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_gift_convert_record);

            convertDateTv = (TextView) h(R.id.convert_date_tv);
            statusTv = (ShapeTextView) h(R.id.status_tv);
            coverImg = (ImageView) h(R.id.cover_img);
            nameTv = (TextView) h(R.id.name_tv);
            countTv = (TextView) h(R.id.count_tv);
            pointsTv = (TextView) h(R.id.points_tv);
            bottomDateTv = (TextView) h(R.id.bottom_date_tv);

        }

        @Override
        public void i(final JSONObject item) {
            super.i(item);
            convertDateTv.setText(item.optString("createTime") + " " + d().getString(R.string.cb_convert));
            ImageLoader.loadImage(coverImg,item.optString("picture"),null,null,4);
            nameTv.setText(item.optString("giftName"));
            countTv.setText("x" + item.optInt("num"));
            pointsTv.setText(CommonUtils.normalizeNumber(item.optString("points")) + " " + d().getString(R.string.cb_points));

            // These defaults remain for any status other than 0 and 1: neutral colours, and empty
            // text unless the status is 2.
            String status = "";
            String statusBg = "#F5F7F8";
            String statusColor = "#7B8892";

            String bottomDate = "";

            // 0 is pending pickup, 1 received and 2 deleted, per the strings used in each case.
            switch (item.optInt("status")){
                case 0:
                    statusColor = "#B55DCE";
                    statusBg = "#FBEEFF";

                    status = d().getString(R.string.cb_wait_receive);
                    bottomDate = d().getString(R.string.cb_receive_time) + ": - - -";
                    break;
                case 1:

                    statusColor = "#609400";
                    statusBg = "#F5FCE8";

                    status = d().getString(R.string.cb_received);
                    bottomDate = d().getString(R.string.cb_receive_time) + ":" + item.optString("receiveTime");
                    // optInt yields 0 for a missing field, so a record without receiveType is
                    // labelled as a teacher pickup.
                    if (item.optInt("receiveType") == 0){
                        bottomDate += "(" + d().getString(R.string.cb_teacher_receive) + ")";
                    }else {
                        bottomDate += "(" + d().getString(R.string.cb_myself_receive) + ")";
                    }
                    break;
                case 2:
                    status = d().getString(R.string.cb_deleted);
                    bottomDate = d().getString(R.string.cb_delete_time) + ":" + item.optString("deleteTime") + "(" + item.optString("deleteUser") + ")";

                    break;
            }
            // All badge and date views are set on every bind because holders are reused.
            statusTv.setText(status);
            statusTv.setTextColor(Color.parseColor(statusColor));
            statusTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(statusBg)).intoBackground();
            bottomDateTv.setText(bottomDate);

        }

    }
}
