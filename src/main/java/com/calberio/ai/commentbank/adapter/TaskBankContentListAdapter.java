/*
 * Binds task JSON objects in one of two row styles, chosen per item by its "isEditStyle" flag. The
 * summary style fills cb_achieved_desc with incompleteUsersCount and userCount, and a tap opens
 * TaskBankAchieveStatusActivity with the whole item passed as a JSON string. The edit style lists
 * the item's completedUserTypes and shows a completion checkbox, which can be toggled when the
 * item's "isEdit" is true. Toggles are written back into the item as "userTaskStatus", so the
 * caller reads the results from the same list.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.commentbank.taskbank.TaskBankAchieveStatusActivity;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskBankContentListAdapter extends RecyclerArrayAdapter<JSONObject> {


    public TaskBankContentListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(parent);
    }

    private class TaskViewHolder extends RecyclerViewHolder<JSONObject> {

        TextView taskNameTv, userNumTv,completeDateTv;
        ImageView arrowImg,checkImg,iconImg;

        public TaskViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_taskbank_content_list);
            taskNameTv = findViewById(R.id.task_name_tv);
            arrowImg = findViewById(R.id.arrow_img);
            checkImg = findViewById(R.id.check_img);
            iconImg = findViewById(R.id.icon_img);
            userNumTv = findViewById(R.id.user_num_tv);
            completeDateTv = findViewById(R.id.complete_date_tv);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);
            // Numbering uses the data position plus one, so the first item reads as task 1 and the
            // numbers follow list order rather than any field of the item.
            taskNameTv.setText(getContext().getString(R.string.cb_task) + (getDataPosition()+1) +"："+ item.optString("content"));
            if(!item.optBoolean("isEditStyle")) {
                arrowImg.setVisibility(View.VISIBLE);
                checkImg.setVisibility(View.GONE);
                completeDateTv.setVisibility(View.GONE);
                iconImg.setImageDrawable(getContext().getDrawable(R.drawable.ic_taskbank_users));
                String desc = getContext().getString(R.string.cb_achieved_desc,item.optString("incompleteUsersCount"),item.optString("userCount"));
                // Coloring relies on the formatted text having a full-width colon followed later
                // by "/". The text up to and including the colon, and from the slash on, gets one
                // color; the part between gets another. Example: for "X：3/10", desc_start is 1 and
                // desc_mid is 3, so only "3" gets the second color.
                int desc_start = desc.indexOf("：");
                int desc_mid = desc.indexOf("/", desc_start);
                SpannableString spannableString = new SpannableString(desc);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), 0, desc_start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), desc_start, desc_start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F36292")), desc_start + 1, desc_mid, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), desc_mid, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                userNumTv.setText(spannableString);

                // Each style sets its own itemView listener, so a reused holder never keeps the
                // other style's click behavior.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TaskViewHolder.this.getContext(), TaskBankAchieveStatusActivity.class);
                        intent.putExtra("data", item.toString());
                        TaskViewHolder.this.getContext().startActivity(intent);
                    }
                });
            } else {
                iconImg.setImageDrawable(getContext().getDrawable(R.drawable.ic_taskbank_user));
                arrowImg.setVisibility(View.GONE);
                checkImg.setVisibility(View.VISIBLE);
                completeDateTv.setVisibility(View.VISIBLE);


                // Each type is followed by a space, e.g. ["A","B"] gives "A B ". A missing or
                // empty array leaves the text empty.
                JSONArray jsonArray = item.optJSONArray("completedUserTypes");
                String userTypes = "";
                if(jsonArray!=null) {
                    for(int i=0; i< jsonArray.length(); i++) {
                        userTypes += jsonArray.optString(i)+" ";
                    }
                }
                userNumTv.setText(userTypes);

                // userTaskStatus 1 shows an empty box and a dash placeholder date. Every other
                // value shows a checked box with completeTime.
                if(item.optInt("userTaskStatus")==1) {
                    checkImg.setBackgroundResource(R.drawable.check_box_unselected);
                    completeDateTv.setText(getContext().getString(R.string.cb_completed_date," - - - "));
                } else {
                    checkImg.setBackgroundResource(R.drawable.check_box_selected);
                    completeDateTv.setText(getContext().getString(R.string.cb_completed_date,item.optString("completeTime")));
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(item.optBoolean("isEdit")) {
                            try {
                                // Only items with a blank completeTime can be toggled, so a
                                // completion that has a time stays fixed in the row. The status
                                // flips from 1 to 2 and from any other value to 1, e.g. 0 becomes
                                // 1.
                                if(CommonUtils.isBlank(item.optString("completeTime"))) {
                                    item.put("userTaskStatus", item.optInt("userTaskStatus") == 1 ? 2 : 1);
                                    if (item.optInt("userTaskStatus") == 1) {
                                        checkImg.setBackgroundResource(R.drawable.check_box_unselected);
                                    } else {
                                        checkImg.setBackgroundResource(R.drawable.check_box_selected);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

}
