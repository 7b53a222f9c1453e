/*
 * Lists students with their task completion state, one JSONObject per row. setData loads the
 * avatar and fills the name and class number, then branches on "status". Status 2 shows the
 * formatted "completeTime" inside cb_achieved_time1 on a tinted pill. Any other value shows a dash
 * placeholder on a faint background. Both branches set the text color and the pill fill, so a
 * recycled row never keeps the previous student's styling.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * 学生达成情况列表adapter
 */
public class StudentAchieveStatusListAdapter extends RecyclerArrayAdapter<JSONObject> {


    public StudentAchieveStatusListAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        return new StatusHolder(viewGroup);
    }


    private class StatusHolder extends RecyclerViewHolder<JSONObject> {

        private ImageView headImg = (ImageView) findViewById(R.id.head_img);
        private TextView nameText = (TextView) findViewById(R.id.name_tv);
        private TextView classText = (TextView) findViewById(R.id.class_tv);
        TextView statusText = (TextView) findViewById(R.id.status_tv);

        ShapeLinearLayout statusLayout = (ShapeLinearLayout) findViewById(R.id.status_layout);


        public StatusHolder(ViewGroup parent) {
            super(parent, R.layout.item_task_achieve_status_stu_list);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);


            ImageLoader2.loadImage(data.optString("studentHeadImg"), headImg, ImageLoader2.STYLE_HEAD);


            nameText.setText(data.optString("studentName"));


            classText.setText(data.optString("studentClassNo"));

            //2: 已完成
            int status = data.optInt("status");

            // Only status 2 counts as done. A missing status reads as 0 through optInt and falls
            // through to the placeholder.
            if (status == 2) {
                statusText.setTextColor(Color.parseColor("#609400"));
                statusText.setText(getContext().getString(R.string.cb_achieved_time1,  CommonUtils.formatDate(data.optString("completeTime"))));

                statusLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#E6F3AF")).intoBackground();
            } else {
                statusText.setTextColor(Color.parseColor("#000000"));
                statusText.setText(" - - - ");

                // This is an eight-digit hex value, so Color.parseColor reads its first pair as
                // alpha.
                statusLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1A000000")).intoBackground();
            }
        }
    }

}
