/*
 * Binds each student JSON object to a card with avatar, name, class and comment count, and in edit
 * mode turns the card into a checkbox toggle. The comment-count wording is fixed for the adapter
 * by the user type read in the constructor. editMode is read on every bind, so setEditMode affects
 * a row only when that row is bound again. Checked state lives in each item's "isCheck" key, so
 * the data list itself records the selection.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentListAdapter extends RecyclerArrayAdapter<JSONObject> {

    private boolean editMode=false;
    private int commentMode;
    public StudentListAdapter(Context context) {
        super(context);
        // Read once here: user type 1 shows the numeric count, and any other value shows only a
        // done or not-done label.
        commentMode = RequestParams.getInstance(context).getUserType();
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new StudentViewHolder(parent);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    private class StudentViewHolder extends RecyclerViewHolder<JSONObject> {

        ImageView checkImg, headImg;
        TextView nameTv, classTv,countTv;
        LinearLayout contentLayout;

        public StudentViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_commentbank_stu_list);
            checkImg = findViewById(R.id.check_img);
            headImg = findViewById(R.id.head_img);
            nameTv = findViewById(R.id.name_tv);
            classTv = findViewById(R.id.class_tv);
            countTv = findViewById(R.id.count_tv);
            contentLayout = findViewById(R.id.content_layout);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);
            ImageLoader2.loadImage(item.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
            nameTv.setText(item.optString("name"));
            classTv.setText(item.optString("class_short_name"));

            classTv.setBackground(DrawableUtils.getRoundDrawable(getContext(), Color.parseColor("#EAF3FE"), 50));
            contentLayout.setBackground(DrawableUtils.getShadowDrawable(getContext(), 8, Color.WHITE, Color.parseColor("#1d000000"), 2));


            // A missing or non-numeric comment_count reads as 0, which selects the zero styling.
            int cb_count = item.optInt("comment_count");
            if(commentMode==1) {
                // Example: a count of 3 is passed as the string "3" into the cb_tea_cb_count
                // format. Any nonzero count gets the second text color.
                countTv.setText(getContext().getString(R.string.cb_tea_cb_count,""+cb_count));
                if(cb_count==0) {
                    countTv.setTextColor(Color.parseColor("#99000000"));
                } else {
                    countTv.setTextColor(Color.parseColor("#609400"));
                }
            } else {
                if(cb_count==0) {
                    countTv.setText(R.string.cb_cb_not);
                    countTv.setTextColor(Color.parseColor("#99000000"));
                } else {
                    countTv.setText(R.string.cb_cb_already);
                    countTv.setTextColor(Color.parseColor("#609400"));
                }
            }


            if(editMode) {
                // The box image follows the stored isCheck, so a recycled card shows the right
                // state for its new item.
                if (item.optBoolean("isCheck" )) {
                    checkImg.setImageResource(R.drawable.check_box_selected);
                } else {
                    checkImg.setImageResource(R.drawable.check_box_unselected);
                }
                checkImg.setVisibility(View.VISIBLE);

                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag is flipped in the item object itself and the image is
                            // updated in place without a rebind. A false or absent isCheck becomes
                            // true.
                            item.put("isCheck", !item.optBoolean("isCheck"));
                            if (item.optBoolean("isCheck")) {
                                checkImg.setImageResource(R.drawable.check_box_selected);
                            } else {
                                checkImg.setImageResource(R.drawable.check_box_unselected);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called after the toggle, so the adapter's item click listener already
                        // sees the new isCheck value for the item at this data position.
                        StudentListAdapter.this.getOnItemClickListener().onItemClick(v, StudentViewHolder.this.getDataPosition());
                    }
                });
            } else {
                checkImg.setVisibility(View.GONE);
                // Holders are reused, so the edit-mode listener from an earlier bind must be
                // removed and clickability cleared. Otherwise a non-edit card would still toggle
                // its item.
                contentLayout.setOnClickListener(null);
                contentLayout.setClickable(false);
            }

        }
    }

}
