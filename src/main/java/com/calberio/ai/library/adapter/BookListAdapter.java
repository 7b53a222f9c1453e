/*
 * Renders one library record per row in four modes chosen by setMode: borrow, reserve, renew and
 * lost. Each mode maps its own status integer to two date lines and a rounded status badge. Every
 * row shows the book name and a rounded cover, and opens BookDetailActivity with the row's
 * "libraryBookId" when tapped. Only the first row shows the title bar. Each mode sets the
 * visibility of the date, expiry and status views it uses before filling them, so a recycled view
 * takes on the layout of the row it now shows.
 */
package com.calberio.ai.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.calberio.ai.library.BookDetailActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class BookListAdapter extends BaseAdapter {

    /**
     * The values for mode; because an int field starts at 0, a new adapter is in borrow mode until
     * setMode is called.
     */
    public static final int MODE_BORROW = 0;
    public static final int MODE_RESERVE = 1;
    public static final int MODE_RENEW = 2;
    public static final int MODE_LOST = 3;
    /**
     * Read by the switch on every bind, so rows already on screen keep the old mode until they are
     * rebound.
     */
    public int mode;
    public int layoutType;

    public BookListAdapter(Context context) {
        super(context);
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_list, null);
        }
        JSONObject item = dataArray.optJSONObject(position);
        // The listener is replaced on every bind, so a recycled view opens the book of the row it
        // now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BookDetailActivity.class);
                intent.putExtra("id", item.optString("libraryBookId"));
                context.startActivity(intent);
            }
        });
        // Only position 0 shows the title bar; the else branch hides it again when a view that was
        // first used for the top row is reused further down.
        if (position == 0) {
            convertView.findViewById(R.id.title_bar_layout).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.title_bar_layout).setVisibility(View.GONE);
        }
        // The bordered background is rebuilt on every bind.
        convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        ImageView coverImg = convertView.findViewById(R.id.cover_img);
        TextView startTimeTv = convertView.findViewById(R.id.start_time_tv);
        TextView endTimeTv = convertView.findViewById(R.id.end_time_tv);
        TextView expireTimeTv = convertView.findViewById(R.id.expire_tv);
        TextView statusTv = convertView.findViewById(R.id.status_tv);
        nameTv.setText(item.optString("libraryBookName"));
        Glide.with(coverImg)
                .load(item.optString("libraryBookCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(context, 4.0F))))
                .placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#DEDEDE"), 4))
                .error(R.drawable.bg_books_null)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        // Each case sets the visibility of the views it uses, then writes each line as a string
        // label followed by a JSON field.
        switch (mode) {
            case MODE_BORROW:
                startTimeTv.setVisibility(View.VISIBLE);
                endTimeTv.setVisibility(View.VISIBLE);
                // optInt returns 0 for a missing or non-numeric key, and 0 matches none of the
                // cases below.
                int value = item.optInt("borrowStatus");
                switch (value) {
                    // Statuses 1 and 3 share one layout: borrow start and due dates plus an expiry
                    // line filled from "expireDay" (a value of 3 fills the resource with "3"),
                    // with the status badge hidden.
                    case 1:
                    case 3:

                        startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
                        endTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));
                        expireTimeTv.setText(context.getString(R.string.lib_expired_for_day, item.optInt("expireDay") + ""));
                        expireTimeTv.setVisibility(View.VISIBLE);
                        statusTv.setVisibility(View.GONE);
                        break;
                    // Status 2 replaces the due date with the actual "returnTime" and shows a
                    // badge in place of the expiry line.
                    case 2:
                        startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
                        endTimeTv.setText(context.getString(R.string.lib_return_date) + item.optString("returnTime"));
                        expireTimeTv.setVisibility(View.GONE);
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(context.getString(R.string.lib_returned));
                        statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#7EB900"), 50));
                        break;
                    // Statuses 5 and 4 have no return date, so a dash placeholder stands in; both
                    // use the same badge color with different labels.
                    case 5:
                        startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
                        endTimeTv.setText(context.getString(R.string.lib_return_date) + "- - - ");
                        expireTimeTv.setVisibility(View.GONE);
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.lib_losted);
                        statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 50));
                        break;
                    case 4:
                        startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
                        endTimeTv.setText(context.getString(R.string.lib_return_date) + "- - - ");
                        expireTimeTv.setVisibility(View.GONE);
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(context.getString(R.string.lib_lost_ing));
                        statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 50));
                        break;
                }

                break;
            // All four views are made visible first and statuses 1 and 2 then hide the second line
            // again, so this reset is what brings that line back for recycled views.
            case MODE_RESERVE:
                startTimeTv.setVisibility(View.VISIBLE);
                endTimeTv.setVisibility(View.VISIBLE);
                expireTimeTv.setVisibility(View.GONE);
                statusTv.setVisibility(View.VISIBLE);

                //预约状态 0-已取消 1-待取书 2-可借阅 3-已借阅
                int reserveStatus = item.optInt("reserveStatus");
                // A cancelled reservation has no borrow date, so a dash placeholder follows the
                // label.
                if (reserveStatus == 0) {
                    startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
                    endTimeTv.setText(context.getString(R.string.lib_borrow_date) + "- - -");
                    statusTv.setText(R.string.lib_canceled);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F38E26"), 50));
                } else if (reserveStatus == 1) {
                    startTimeTv.setVisibility(View.VISIBLE);
                    endTimeTv.setVisibility(View.GONE);
                    startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
                    statusTv.setText(R.string.lib_ready_ing);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 50));
                } else if (reserveStatus == 2) {
                    startTimeTv.setVisibility(View.VISIBLE);
                    endTimeTv.setVisibility(View.GONE);
                    startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
                    statusTv.setText(R.string.lib_borrow_can);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 50));
                } else if (reserveStatus == 3) {
                    startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
                    endTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowTime"));
                    statusTv.setText(R.string.lib_borrowed);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#7EB900"), 50));
                }
                break;
            case MODE_RENEW:

                //续借状态 0-已取消 1-待审批 2-通过 3-未通过
                startTimeTv.setVisibility(View.VISIBLE);
                // Every renew status uses both date lines, so the visibility set here holds for
                // all branches.
                endTimeTv.setVisibility(View.VISIBLE);
                expireTimeTv.setVisibility(View.GONE);
                statusTv.setVisibility(View.VISIBLE);
                int renewStatus = item.optInt("renewStatus");
                // Statuses 0 and 1 pair the current due date with the application date.
                if (renewStatus == 0) {
                    startTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));
                    endTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
                    statusTv.setText(R.string.lib_canceled);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F38E26"), 50));
                } else if (renewStatus == 1) {
                    startTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));
                    endTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
                    statusTv.setText(R.string.lib_approval_wait);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 50));
                } else if (renewStatus == 2) {
                    startTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
                    endTimeTv.setText(context.getString(R.string.lib_approval_date) + item.optString("approverTime"));
                    statusTv.setText(R.string.lib_pass_yes);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#7EB900"), 50));
                } else if (renewStatus == 3) {
                    startTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
                    endTimeTv.setText(context.getString(R.string.lib_approval_date) + item.optString("approverTime"));
                    statusTv.setText(R.string.lib_pass_no);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F36292"), 50));
                }
                break;
            // Both date lines are the same for every lost status: the report date and the reason;
            // only the badge depends on the status.
            case MODE_LOST:
                startTimeTv.setVisibility(View.VISIBLE);
                endTimeTv.setVisibility(View.VISIBLE);
                expireTimeTv.setVisibility(View.GONE);
                statusTv.setVisibility(View.VISIBLE);
                startTimeTv.setText(context.getString(R.string.lib_lost_date) + item.optString("createTime"));
                endTimeTv.setText(context.getString(R.string.lib_reason) + item.optString("reason"));

                //挂失状态  0-已取消 1-挂失中 2、3-已处理
                int status = item.optInt("lostStatus");
                if (status == 0) {
                    statusTv.setText(R.string.lib_canceled);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F38E26"), 50));
                } else if (status == 1) {
                    statusTv.setText(R.string.lib_lost_ing);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 50));
                } else if (status == 2 || status == 3) {
                    statusTv.setText(R.string.lib_processed);
                    statusTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#7EB900"), 50));
                }
                break;
        }

        return convertView;
    }
}
