/*
 * Shows read-only gift redemption records, one per JSONObject, with item, quantity, points and a
 * status badge. The badge's text, colours and footer line depend on the numeric "status" field.
 * Status 0 is pending, 1 is received with its receive time and who received it, and 2 is deleted
 * with its time and who deleted it. Any other status keeps the default colours with empty text.
 */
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

public class GiftConvertRecordAdapter extends RecyclerArrayAdapter<JSONObject> {
    public GiftConvertRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(parent);
    }

    private class RecordViewHolder extends com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder<JSONObject> {

        TextView convertDateTv;
        ShapeTextView statusTv;
        ImageView coverImg;
        TextView nameTv;
        TextView countTv;
        TextView pointsTv;
        TextView bottomDateTv;

        public RecordViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_gift_convert_record);

            convertDateTv = (TextView) findViewById(R.id.convert_date_tv);
            statusTv = (ShapeTextView) findViewById(R.id.status_tv);
            coverImg = (ImageView) findViewById(R.id.cover_img);
            nameTv = (TextView) findViewById(R.id.name_tv);
            countTv = (TextView) findViewById(R.id.count_tv);
            pointsTv = (TextView) findViewById(R.id.points_tv);
            bottomDateTv = (TextView) findViewById(R.id.bottom_date_tv);

        }

        @Override
        public void setData(final JSONObject item) {
            super.setData(item);
            convertDateTv.setText(item.optString("createTime") + " " + getContext().getString(R.string.cb_convert));
            // Both placeholder arguments are null here, unlike the convert list, which passes a
            // transparent drawable.
            ImageLoader.loadImage(coverImg,item.optString("picture"),null,null,4);
            nameTv.setText(item.optString("giftName"));
            // For example, num 3 shows "x3", and a missing "num" shows "x0".
            countTv.setText("x" + item.optInt("num"));
            pointsTv.setText(CommonUtils.normalizeNumber(item.optString("points")) + " " + getContext().getString(R.string.cb_points));

            // These defaults stay for status 2 and for any unmatched status; an unmatched status
            // also leaves the badge text and footer empty.
            String status = "";
            String statusBg = "#F5F7F8";
            String statusColor = "#7B8892";

            String bottomDate = "";

            switch (item.optInt("status")){
                case 0:
                    statusColor = "#B55DCE";
                    statusBg = "#FBEEFF";

                    status = getContext().getString(R.string.cb_wait_receive);
                    // A pending record has no receive time yet, so dashes stand in its place.
                    bottomDate = getContext().getString(R.string.cb_receive_time) + ": - - -";
                    break;
                case 1:

                    statusColor = "#609400";
                    statusBg = "#F5FCE8";

                    status = getContext().getString(R.string.cb_received);
                    bottomDate = getContext().getString(R.string.cb_receive_time) + ":" + item.optString("receiveTime");
                    // Only receiveType 0 gets the teacher label; a missing key also reads as 0.
                    // Any other value gets the self-received label.
                    if (item.optInt("receiveType") == 0){
                        bottomDate += "(" + getContext().getString(R.string.cb_teacher_receive) + ")";
                    }else {
                        bottomDate += "(" + getContext().getString(R.string.cb_myself_receive) + ")";
                    }
                    break;
                case 2:
                    status = getContext().getString(R.string.cb_deleted);
                    // Produces the delete time followed by the deleting user in parentheses, both
                    // read as plain strings.
                    bottomDate = getContext().getString(R.string.cb_delete_time) + ":" + item.optString("deleteTime") + "(" + item.optString("deleteUser") + ")";

                    break;
            }
            // Text and colours are set on every bind, so a reused holder never keeps the badge of
            // a row with another status.
            statusTv.setText(status);
            statusTv.setTextColor(Color.parseColor(statusColor));
            statusTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(statusBg)).intoBackground();
            bottomDateTv.setText(bottomDate);

        }

    }
}
