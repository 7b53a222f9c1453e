/*
 * Binds one task card per JSONObject in a teacher-facing task list and opens the task detail
 * screen when a card is tapped. Each setData call tints the card by "pageType", loads the cover
 * and colors the tag chip from "tagColor". It then summarizes the class names, formats the star
 * and point totals and the date range, and drives a progress bar from completed users against
 * total users. The whole item JSON goes to TaskBankDetailTeaActivity as a string extra, so the
 * detail screen gets the same object this row was built from.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.commentbank.taskbank.TaskBankDetailTeaActivity;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务bank列表adapter
 */
public class CBTaskTeaListAdapter extends RecyclerArrayAdapter<JSONObject> {


    public CBTaskTeaListAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TaskTeaHolder(viewGroup);
    }


    private class TaskTeaHolder extends RecyclerViewHolder<JSONObject> {

        private ShapeLinearLayout contentLayout = (ShapeLinearLayout) findViewById(R.id.content_layout);
        private ImageView coverImg = (ImageView) findViewById(R.id.cover_img);
        private ShapeTextView tagName = (ShapeTextView) findViewById(R.id.tag_name_tv);
        private TextView taskName = (TextView) findViewById(R.id.task_name_tv);
        private TextView taskNum = (TextView) findViewById(R.id.task_num_tv);
        private TextView taskGrade = (TextView) findViewById(R.id.task_grade_tv);
        private TextView points = (TextView) findViewById(R.id.points_tv);
        private TextView taskTime = (TextView) findViewById(R.id.task_time_tv);
        private TextView userNum = (TextView) findViewById(R.id.user_num_tv);
        private ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        public TaskTeaHolder(ViewGroup parent) {
            super(parent, R.layout.item_cb_task_tea_list);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            // pageType 1 selects one fill color. Every other value selects the other color,
            // including a missing field, which optInt reads as 0. Setting the color in both
            // branches keeps a recycled card from keeping a stale tint.
            if(data.optInt("pageType") == 1){
                contentLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FEF8DD")).intoBackground();
            }else{
                contentLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F0F0F0")).intoBackground();
            }

            ImageLoader2.loadImage(data.optString("coverImg"), coverImg, 4);

            ImageLoader.loadImage(coverImg, data.optString("cover"), null, 4);

            tagName.setText(data.optString("tagName"));


            //标签颜色
            try {
                // Color.parseColor throws IllegalArgumentException for an empty or malformed
                // string, and optString returns an empty string when "tagColor" is absent. In
                // those cases the catch falls back to a white chip.
                tagName.getShapeDrawableBuilder().setSolidColor(Color.parseColor(data.optString("tagColor"))).intoBackground();
            } catch (Exception e) {
                tagName.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
            }


            //任务名称
            taskName.setText(data.optString("name"));

            //任务数量
            taskNum.setText(getContext().getString(R.string.cb_task_num,  data.optString("taskNum")));

            //任务班级
            JSONArray classArray = data.optJSONArray("classNames");
            // Example: ["A","B","C"] passes "A" and "3" to cb_class_more, and ["A"] shows just
            // "A". A missing or empty array clears any text left from a previous row.
            if (classArray != null && classArray.length() > 0) {
                if (classArray.length() > 1) {
                    taskGrade.setText(getContext().getString(R.string.cb_class_more,  classArray.optString(0), ""+classArray.length()));
                } else {
                    taskGrade.setText(classArray.optString(0));
                }
            } else {
                taskGrade.setText("");
            }

            //积分
            points.setText(getContext().getString(R.string.cb_achieved_points, CommonUtils.formatNumber(data.optString("star")), CommonUtils.formatNumber(data.optString("points"))));

            //任务时间
            taskTime.setText(CommonUtils.formatDate(data.optString("startDate")) + " - " + CommonUtils.formatDate(data.optString("endDate")));

            //达成人数
            userNum.setText(getContext().getString(R.string.cb_user_unit, data.optString("completeUserNum") + "/" + data.optString("userNum")));

            // Max is set before progress because ProgressBar clamps progress to the current max.
            // In the reverse order, a recycled bar with a smaller old max would cut the new value.
            // Example: userNum 30 and completeUserNum 12 fill 12/30 of the bar.
            progressBar.setMax(data.optInt("userNum"));
            progressBar.setProgress(data.optInt("completeUserNum"));

            // The listener is replaced on each bind so that it captures this row's data rather
            // than the data of the row the holder showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TaskBankDetailTeaActivity.class);

                    // Sent as a JSON string because an Intent extra cannot hold a JSONObject
                    // directly; the receiver gets text, not the object.
                    intent.putExtra("data", data.toString());

                    getContext().startActivity(intent);
                }
            });

        }
    }

}
