/*
 * Binds dated task records into a timeline where a date label and dot appear only where startDate
 * differs from the previous item, so items with equal dates must be adjacent to group. Each row
 * shows task progress, completion status, cover, tag, earned stars and points. It also shows a
 * grid of up to four pictures, built by a fresh inner adapter on every bind. Tapping the row or
 * any picture opens TaskBankDetailStuActivity with the item's "id".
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
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskBankDetailDateListAdapter extends RecyclerArrayAdapter<JSONObject> {

    public TaskBankDetailDateListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new DateViewHolder(parent);
    }

    private class DateViewHolder extends RecyclerViewHolder<JSONObject> {

        View dotView;
        TextView completeTimeTv, taskStatusTv, taskTimeTv, taskNameTv, pointsTv,progressTv;
        ShapeTextView tagNameTv;
        ImageView coverImg;
        ProgressBar progressBar;
        RelativeLayout bgLayout;
        LinearLayout bottomLayout;
        NoScrollGridView gridView;
        ShapeLinearLayout topLayout;

        public DateViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_taskbank_detail_date_list);
            dotView = findViewById(R.id.dot_view);
            completeTimeTv = findViewById(R.id.complete_time_tv);
            taskStatusTv = findViewById(R.id.task_status_tv);
            taskTimeTv = findViewById(R.id.task_time_tv);
            coverImg = findViewById(R.id.cover_img);
            tagNameTv = findViewById(R.id.tag_name_tv);
            taskNameTv = findViewById(R.id.task_name_tv);
            pointsTv = findViewById(R.id.points_tv);
            progressBar = findViewById(R.id.task_progress_bar);
            progressTv = findViewById(R.id.task_progress_tv);
            gridView = findViewById(R.id.gridView);
            bottomLayout = findViewById(R.id.bottom_layout);
            topLayout = findViewById(R.id.top_layout);
            bgLayout = findViewById(R.id.bg_layout);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);
            int position = getDataPosition();
            // top_line is hidden on the first row and shown on all others; both cases are set
            // because a reused holder may carry either state.
            if(position == 0) {
                findViewById(R.id.top_line).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            String currentDate = item.optString("startDate");

            if(position == 0) {
                completeTimeTv.setText(currentDate);
                completeTimeTv.setVisibility(View.VISIBLE);
                dotView.setVisibility(View.VISIBLE);
            } else {
                // Compares with the previous item in the adapter's full data list. Example:
                // startDates A, A, B put a label on rows 0 and 2 only, while A, B, A label all
                // three.
                String lastDate = TaskBankDetailDateListAdapter.this.getAllData().get(position-1).optString("startDate");
                if(currentDate.equals(lastDate)) {
                    completeTimeTv.setVisibility(View.GONE);
                    dotView.setVisibility(View.GONE);
                } else {
                    completeTimeTv.setText(currentDate);
                    completeTimeTv.setVisibility(View.VISIBLE);
                    dotView.setVisibility(View.VISIBLE);
                }
            }

            // A missing taskNum or completeTaskNum reads as 0. The text shows the same two
            // numbers, e.g. 2 of 5 tasks reads "2/5".
            progressBar.setMax(item.optInt("taskNum"));
            progressBar.setProgress(item.optInt("completeTaskNum"));
            progressTv.setText(item.optInt("completeTaskNum")+"/"+item.optInt("taskNum"));
            // Only taskStatus 2 counts as achieved and shows the formatted completeTime. Every
            // other status, including a missing one read as 0, shows the not-achieved label and
            // the other progress drawable.
            if(item.optInt("taskStatus")==2) {
                taskStatusTv.setText("· "+CommonUtils.formatTime(item.optString("completeTime"))+" "+getContext().getString(R.string.cb_task_achieved1));
                taskStatusTv.setTextColor(Color.parseColor("#609400"));
                progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_green));
                progressTv.setTextColor(Color.parseColor("#7EB900"));
            } else {
                taskStatusTv.setText("· "+getContext().getString(R.string.cb_task_not_achieved));
                taskStatusTv.setTextColor(Color.parseColor("#DC7308"));
                progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.bg_taskbank_progress_gray));
                progressTv.setTextColor(Color.parseColor("#66000000"));
            }
            taskTimeTv.setText(item.optString("startDate")+" - "+item.optString("endDate"));
            ImageLoader.loadImage(coverImg, item.optString("cover"),null, 4);
            tagNameTv.setText(item.optString("tagName"));
            // Color.parseColor throws IllegalArgumentException for an empty or malformed tagColor,
            // so a missing color falls back to a white tag background instead of failing the bind.
            try {
                tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(item.optString("tagColor"))).intoBackground();
            } catch (Exception e) {
                tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
            }
            taskNameTv.setText(item.optString("name"));
            pointsTv.setText(getContext().getString(R.string.cb_point_desc, CommonUtils.formatNumber(item.optString("earnedStar")), CommonUtils.formatNumber(item.optString("earnedPoints"))));


            JSONArray jsonArray = item.optJSONArray("pictureJsonArr");
            // With no pictures, the lower section is hidden, all four corners of the top part are
            // rounded, and padding is zero. With pictures, only the top corners are rounded and
            // bgLayout gets 24dp of bottom padding. Both branches set background, radius and
            // padding because holders are reused.
            if(jsonArray==null||jsonArray.length()==0){
                bgLayout.setBackground(null);
                bottomLayout.setVisibility(View.GONE);
                topLayout.getShapeDrawableBuilder().setRadius(8f).intoBackground();
                bgLayout.setPadding(0,0,0,0);
            } else {
                bgLayout.setBackgroundResource(R.drawable.ic_taskbank_serration);
                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.getShapeDrawableBuilder().setRadius(8f,8f,0f,0f).intoBackground();
                bgLayout.setPadding(0,0,0, DensityUtils.dp2px(getContext(), 24));
            }


            // Shows at most four pictures; the fourth one carries the count of the hidden rest
            BaseAdapter pictureAdapter = new BaseAdapter(getContext()) {
                @Override
                public int getCount() {
                    // A null dataArray gives no cells. Longer arrays are cut down, e.g. seven
                    // pictures give four cells.
                    if(dataArray==null) {
                        return 0;
                    }
                    if(dataArray.length()>4) {
                        return 4;
                    }
                    return dataArray.length();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cellView = View.inflate(context, R.layout.item_taskbank_photo_grid, null);

                    JSONObject photo = dataArray.optJSONObject(position);
                    // Cells are square, each side a quarter of the screen width minus 64dp.
                    // Example: a 1080px screen at density 3 gives (1080 - 192) / 4 = 222px.
                    int photoWidth =  (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 64))/4;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photoWidth, photoWidth);
                    ImageView imageView = cellView.findViewById(R.id.imageView);
                    cellView.setLayoutParams(params);
                    ImageLoader.loadImage(imageView, photo.optString("url"), null, 4);

                    TextView photoMoreTv = cellView.findViewById(R.id.photo_more_tv);
                    // With seven pictures, the cell at position 3 shows "+3", counting the three
                    // pictures that get no cell. With four or fewer pictures the label is hidden
                    // in every cell.
                    if(dataArray.length()>4&&position==3) {
                        photoMoreTv.setVisibility(View.VISIBLE);
                        photoMoreTv.setText("+"+(dataArray.length()-4));
                    } else {
                        photoMoreTv.setVisibility(View.GONE);
                    }

                    // Opens the same detail screen as the row, since a tap on the picture is
                    // handled by the image view and not by the row.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DateViewHolder.this.getContext(), TaskBankDetailStuActivity.class);
                            intent.putExtra("id", item.optString("id"));
                            DateViewHolder.this.getContext().startActivity(intent);
                        }
                    });
                    return cellView;
                }
            };
            // A new picture adapter is created on every bind and given this row's own picture
            // array, so rows never share grid data.
            gridView.setAdapter(pictureAdapter);
            pictureAdapter.setData(jsonArray);

            // Set on every bind, so a reused holder always opens the detail screen for its current
            // item's id.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DateViewHolder.this.getContext(), TaskBankDetailStuActivity.class);
                    intent.putExtra("id", item.optString("id"));
                    DateViewHolder.this.getContext().startActivity(intent);
                }
            });
        }
    }

}
