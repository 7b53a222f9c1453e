/*
 * Binds task records, each a JSONObject, into rows of a recycler list, and picks one of two row
 * styles for each record. The constructor converts the spacing sizes to pixels, computes a square
 * photo size from the screen width and reads the user type once, so every row bound afterwards
 * uses the same values. ListItemHolder.setData takes the first branch when that user type is 1 and
 * the record's isUser flag is false; that branch shows one student's progress, photos and achieved
 * state. Any other record shows the task's own progress, date range and days remaining. Tapping a
 * row opens TaskBankDetailStuActivity with ids read from the record, except for records flagged
 * isUser.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.commentbank.taskbank.TaskBankDetailStuActivity;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskBankDetailListAdapter extends RecyclerArrayAdapter<JSONObject> {

    /**
     * userRole is read from RequestParams in the constructor and picks the branch in setData.
     * photoSize is the pixel edge of each square photo slot.
     */
    int userRole, photoSize;
    /**
     * These four fields start as dp values. The constructor overwrites each one with its
     * DensityUtils.dp2px result, so later code already holds pixels and must not convert them
     * again.
     */
    int cornerRadius = 4;
    int topPadding = 15;
    int bottomPadding = 24;
    int strokeWidth = 1;

    public TaskBankDetailListAdapter(Context context) {
        super(context);
        cornerRadius = DensityUtils.dp2px(getContext(), cornerRadius);
        strokeWidth = DensityUtils.dp2px(getContext(), strokeWidth);
        bottomPadding = DensityUtils.dp2px(getContext(), bottomPadding);
        topPadding = DensityUtils.dp2px(getContext(), topPadding);

        // The screen width minus 96dp, split into four equal parts. For example, a 1080 px screen
        // where 96dp comes to 288 px gives (1080 - 288) / 4 = 198 px per photo.
        photoSize = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 96)) / 4;
        // The user type is read only here, so rows of an existing adapter keep this branch choice
        // even if the stored user type later changes.
        userRole = RequestParams.getInstance(context).getUserType();
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder; setData decides how the row looks.
        return new ListItemHolder(parent);
    }

    /**
     * Java runs the field initializers below after the superclass constructor has inflated
     * item_taskbank_detail_list, so each view is looked up once per holder, and setData only
     * updates those views.
     */
    private class ListItemHolder extends RecyclerViewHolder<JSONObject> {

        LinearLayout contentLayout = findViewById(R.id.content_layout);
        RelativeLayout bgLayout = findViewById(R.id.bg_layout);
        ShapeLinearLayout topLayout = findViewById(R.id.top_layout);
        LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        ShapeLinearLayout bottomStuLayout = findViewById(R.id.bottom_stu_layout);

        ImageView headImg = findViewById(R.id.head_img);
        TextView nameTv = findViewById(R.id.name_tv);

        ImageView coverImg = findViewById(R.id.cover_img);
        ShapeTextView tagNameTv = findViewById(R.id.tag_name_tv);
        TextView taskNameTv = findViewById(R.id.task_name_tv);
        TextView pointsTv = findViewById(R.id.points_tv);

        ProgressBar taskProgressBar = findViewById(R.id.task_progress_bar);
        TextView taskProgressTv = findViewById(R.id.task_progress_tv);

        TextView taskDateTv = findViewById(R.id.task_date_tv);
        TextView daysRemainingTv = findViewById(R.id.days_remaining_tv);
        TextView taskStatusTv = findViewById(R.id.task_status_tv);

        ImageView photo1Img = findViewById(R.id.photo1_img);
        ImageView photo2Img = findViewById(R.id.photo2_img);
        RelativeLayout photo2Layout = findViewById(R.id.photo2_layout);
        ShapeTextView photoMoreTv = findViewById(R.id.photo_more_tv);

        ShapeTextView achievedTimeTv = findViewById(R.id.achieved_time_tv);

        public ListItemHolder(ViewGroup parent) {
            super(parent, R.layout.item_taskbank_detail_list);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);

            // This listener is set for every row, but the second branch below replaces it, so it
            // stays only on rows that take the first branch. It sends taskId, studentUserId and
            // isTeaSee true to the student detail screen.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // optBoolean gives false for a missing isUser, so only records that explicitly
                    // carry true ignore taps.
                    if(item.optBoolean("isUser")) return;
                    Intent intent = new Intent(getContext(), TaskBankDetailStuActivity.class);
                    intent.putExtra("id", item.optString("taskId"));
                    intent.putExtra("userId", item.optString("studentUserId"));
                    intent.putExtra("isTeaSee", true);
                    getContext().startActivity(intent);
                }
            });

            // Holders are reused, so the top padding is set on both paths. A missing
            // not_top_padding counts as false and applies the converted topPadding, keeping the
            // left, right and bottom padding as they are.
            if (item.optBoolean("not_top_padding")) {
                contentLayout.setPadding(contentLayout.getPaddingLeft(), 0, contentLayout.getPaddingRight(), contentLayout.getPaddingBottom());
            } else {
                contentLayout.setPadding(contentLayout.getPaddingLeft(), topPadding, contentLayout.getPaddingRight(), contentLayout.getPaddingBottom());
            }

            // The first branch covers user type 1 viewing a record not marked isUser. It hides
            // bottomStuLayout, which the second branch shows, so a reused row never keeps the
            // other style's footer.
            if (userRole == 1 && !item.optBoolean("isUser")) {
                bottomStuLayout.setVisibility(View.GONE);
                // status 2 selects the achieved look: a serrated background with bottomPadding
                // underneath, a top layout rounded only on its top corners with no stroke, and the
                // photo footer shown.
                if (item.optInt("status") == 2) {
                    //已团成
                    bgLayout.setBackground(getContext().getDrawable(R.drawable.ic_taskbank_serration));
                    bgLayout.setPadding(0,0,0,bottomPadding);

                    topLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FEF8DD"))
                            .setRadius(cornerRadius, cornerRadius, 0f, 0f)
                            .setStrokeWidth(0)
                            .intoBackground();
                    bottomLayout.setVisibility(View.VISIBLE);

                    // Both photo slots are forced square at photoSize, so two thumbnails share the
                    // width computed in the constructor whatever the screen size.
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) photo1Img.getLayoutParams();
                    lp1.width = lp1.height = photoSize;
                    photo1Img.setLayoutParams(lp1);

                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) photo2Layout.getLayoutParams();
                    lp2.width = lp2.height = photoSize;
                    photo2Layout.setLayoutParams(lp2);

                    //图片
                    JSONArray jsonArray = item.optJSONArray("pictureJsonArr");
                    // A missing or empty pictureJsonArr shows the empty-photo text instead.
                    // INVISIBLE rather than GONE keeps the footer the same height either way.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        findViewById(R.id.photo_layout).setVisibility(View.INVISIBLE);
                        findViewById(R.id.photo_null_tv).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.photo_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.photo_null_tv).setVisibility(View.INVISIBLE);
                        // One picture hides the second slot. Two pictures fill both slots with no
                        // counter. Three or more fill the first two slots and show a counter of
                        // the pictures not shown.
                        if (jsonArray.length() == 1) {
                            ImageLoader.loadImage(photo1Img, jsonArray.optJSONObject(0).optString("url"), null, 4);
                            photo2Layout.setVisibility(View.INVISIBLE);
                        } else if (jsonArray.length() == 2) {
                            ImageLoader.loadImage(photo1Img, jsonArray.optJSONObject(0).optString("url"), null, 4);
                            ImageLoader.loadImage(photo2Img, jsonArray.optJSONObject(1).optString("url"), null, 4);
                            photo2Layout.setVisibility(View.VISIBLE);
                            photoMoreTv.setVisibility(View.INVISIBLE);
                        } else {
                            ImageLoader.loadImage(photo1Img, jsonArray.optJSONObject(0).optString("url"), null, 4);
                            ImageLoader.loadImage(photo2Img, jsonArray.optJSONObject(1).optString("url"), null, 4);
                            photo2Layout.setVisibility(View.VISIBLE);
                            photoMoreTv.setVisibility(View.VISIBLE);
                            // The counter counts the pictures beyond the two displayed; for
                            // example, five pictures show +3.
                            photoMoreTv.setText("+" + (jsonArray.length() - 2));
                        }
                    }
                    achievedTimeTv.setText(item.optString("completeTime"));
                    taskStatusTv.setText("· " + getContext().getString(R.string.cb_task_achieved));
                    taskStatusTv.setBackground(getContext().getDrawable(R.drawable.ic_taskbank_achieved));
                    taskProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_green));
                    taskProgressTv.setTextColor(Color.parseColor("#7EB900"));

                } else {
                    //未团成
                    bgLayout.setBackground(null);
                    // Not achieved: the background and padding that the achieved case adds are
                    // cleared, because the holder may have shown an achieved record before. The
                    // top layout gets fully rounded corners and a stroke, and the photo footer is
                    // hidden.
                    bgLayout.setPadding(0,0,0,0);
                    topLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0"))
                            .setRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                            .setStrokeWidth(strokeWidth)
                            .intoBackground();
                    bottomLayout.setVisibility(View.GONE);

                    taskStatusTv.setText("· " + getContext().getString(R.string.cb_task_not_achieved));
                    taskStatusTv.setBackground(getContext().getDrawable(R.drawable.ic_taskbank_not_achieved));
                    taskProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_gray));
                    taskProgressTv.setTextColor(Color.parseColor("#66000000"));
                }
                nameTv.setText(item.optString("studentName"));

                // The bar's max is taskNum and its progress is completeNum, and missing keys read
                // as 0. A record with completeNum 3 and taskNum 5 fills three fifths of the bar
                // and shows 3/5.
                taskProgressBar.setMax(item.optInt("taskNum"));
                taskProgressBar.setProgress(item.optInt("completeNum"));
                taskProgressTv.setText(item.optInt("completeNum") + "/" + item.optInt("taskNum"));

                ImageLoader.loadImage(coverImg, item.optString("cover"), null, 4);
                tagNameTv.setText(item.optString("tagName"));
                // Color.parseColor throws on an unrecognised or empty tagColor. The catch then
                // gives the tag a white fill instead of letting the bind fail.
                try {
                    tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(item.optString("tagColor"))).intoBackground();
                } catch (Exception e) {
                    tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
                }
                // earnedStar and earnedPoints are both passed through CommonUtils.normalizeNumber
                // before they fill the cb_point_desc format string.
                pointsTv.setText(getContext().getString(R.string.cb_point_desc,
                        CommonUtils.normalizeNumber(item.optString("earnedStar")),
                        CommonUtils.normalizeNumber(item.optString("earnedPoints"))));
                taskNameTv.setText(item.optString("taskName"));
                ImageLoader2.loadImage(item.optString("studentHeadImg"), headImg, ImageLoader2.STYLE_HEAD);
            } else {
                // The second branch covers any other user type and any record marked isUser. It
                // resets the achieved-only background and padding, hides the photo footer and
                // shows the student footer.
                bgLayout.setBackground(null);
                bgLayout.setPadding(0,0,0,0);
                bottomLayout.setVisibility(View.GONE);
                bottomStuLayout.setVisibility(View.VISIBLE);

                topLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FEF8DD"))
                        .setRadius(cornerRadius, cornerRadius, 0f, 0f)
                        .setStrokeWidth(0)
                        .intoBackground();

                // This replaces the listener set at the start of setData. Here a tap passes only
                // the record's own id, with no userId or isTeaSee extra.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item.optBoolean("isUser")) return;
                        Intent intent = new Intent(getContext(), TaskBankDetailStuActivity.class);
                        intent.putExtra("id", item.optString("id"));
                        getContext().startActivity(intent);
                    }
                });
                // Shows the student name followed by classNo in parentheses.
                nameTv.setText(item.optString("studentName") + "(" + item.optString("classNo") + ")");

                taskProgressBar.setMax(item.optInt("taskNum"));
                // This branch reads completeTaskNum, taskStatus, name and headImg, where the first
                // branch reads completeNum, status, taskName and studentHeadImg. Records for the
                // two branches therefore carry different keys.
                taskProgressBar.setProgress(item.optInt("completeTaskNum"));
                taskProgressTv.setText(item.optInt("completeTaskNum") + "/" + item.optInt("taskNum"));
                if (item.optInt("taskStatus") == 2) {
                    //已团成
                    taskStatusTv.setText("· " + getContext().getString(R.string.cb_task_achieved));
                    taskStatusTv.setBackground(getContext().getDrawable(R.drawable.ic_taskbank_achieved));
                    taskProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_green));
                    taskProgressTv.setTextColor(Color.parseColor("#7EB900"));
                } else {
                    //未团成
                    taskStatusTv.setText("· " + getContext().getString(R.string.cb_task_not_achieved));
                    taskStatusTv.setBackground(getContext().getDrawable(R.drawable.ic_taskbank_not_achieved));
                    taskProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_gray));
                    taskProgressTv.setTextColor(Color.parseColor("#66000000"));
                }

                ImageLoader.loadImage(coverImg, item.optString("cover"), null, 4);
                tagNameTv.setText(item.optString("tagName"));
                try {
                    tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(item.optString("tagColor"))).intoBackground();
                } catch (Exception e) {
                    tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
                }
                pointsTv.setText(getContext().getString(R.string.cb_point_desc,
                        CommonUtils.normalizeNumber(item.optString("earnedStar")),
                        CommonUtils.normalizeNumber(item.optString("earnedPoints"))));

                taskNameTv.setText(item.optString("name"));
                ImageLoader2.loadImage(item.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);


                // The date range is built from startDate and endDate joined by a dash. Only this
                // branch fills it.
                taskDateTv.setText(item.optString("startDate") + " - " + item.optString("endDate"));
                // The pink colour is set on every bind because the expired case below switches to
                // another colour, and the holder may be reused.
                daysRemainingTv.setTextColor(Color.parseColor("#F36292"));
                // optInt gives 0 for a missing daysRemaining, so such a record shows the
                // expires-today text. A positive value such as 3 is passed to cb_days_remaining as
                // a string.
                int daysRemaining = item.optInt("daysRemaining");
                if (daysRemaining > 0) {
                    //有效期
                    daysRemainingTv.setText(getContext().getString(R.string.cb_days_remaining, item.optString("daysRemaining")));
                } else if (daysRemaining == 0) {
                    daysRemainingTv.setText(getContext().getString(R.string.cb_today_expired));
                } else {
                    //已过期
                    daysRemainingTv.setTextColor(Color.parseColor("#051733"));
                    daysRemainingTv.setText(getContext().getString(R.string.cb_expired));
                }
            }
        }
    }
}
