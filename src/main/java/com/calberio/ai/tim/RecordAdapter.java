/*
 * Displays the chat record rows that ImSearchActivity builds and fills with user details, using
 * the same row layout and binding rules as the activity's contact list. Search state is read from
 * the activity through its static accessors when a row or label is tapped, so it reflects the
 * latest search. The first row's header may carry a "more" label handled by ChatMoreClickListener.
 * Tapping any row opens the one-to-one chat with the merged user details.
 */
package com.calberio.ai.tim;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import java.util.Date;

import org.json.JSONObject;

class RecordAdapter extends BaseAdapter {
    /**
     * The owning search activity, used for its context and its search state.
     */
    final ImSearchActivity activity;

            /**
             * The activity and the Context given to BaseAdapter are passed separately;
             * ImSearchActivity passes itself for both.
             */
            RecordAdapter(final ImSearchActivity imSearchActivity, Context context) {
                        super(context);
                        this.activity = imSearchActivity;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        // Views are recycled, so every branch below resets visibility, text and
                        // listeners for the new row.
                        if (view == null){
                            view = LayoutInflater.from(activity.context).inflate(R.layout.item_conversation_list, null);
                        }

                        JSONObject item = dataArray.optJSONObject(position);

                        ImageView headImg = (ImageView) view.findViewById(R.id.head_img);
                        TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                        TextView classNoTv = (TextView) view.findViewById(R.id.classno_tv);
                        TextView identifyTv = (TextView) view.findViewById(R.id.identity_tv);
                        TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
                        TextView messageTv = (TextView) view.findViewById(R.id.message_tv);
                        TextView readDotTv = (TextView) view.findViewById(R.id.read_dot);
                        ImageView arrowImg = (ImageView) view.findViewById(R.id.arrow_img);

                        View line = view.findViewById(R.id.line);
                        line.setVisibility(View.GONE);

                        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.item_title_layout);
                        // After onResult2, only the first record carries itemsTitle, so only that
                        // row shows the section header.
                        if (item.has(ImSearchActivity.itemsTitle)){
                            titleLayout.setVisibility(View.VISIBLE);
                            TextView titleTv = (TextView) view.findViewById(R.id.item_title_tv);
                            titleTv.setText(item.optString(ImSearchActivity.itemsTitle));

                            TextView titleMore = (TextView) view.findViewById(R.id.title_more_tv);
                            if (item.has(ImSearchActivity.itemTitleMore)){
                                titleMore.setVisibility(View.VISIBLE);
                                titleMore.setText(item.optString(ImSearchActivity.itemTitleMore));
                                // The listener keeps the row itself and checks its cellViewType
                                // when tapped.
                                titleMore.setOnClickListener(new ChatMoreClickListener(this, item));
                            }else
                                titleMore.setVisibility(View.GONE);
                        }else
                            titleLayout.setVisibility(View.GONE);

                        readDotTv.setBackground(DrawableUtils.createRoundedBackground(activity.context, Color.parseColor("#1c84ec"), 40));
                        ImageLoader2.loadImage(item.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
                        nameTv.setText(item.optString("name"));
                        // timestamp is in seconds from the server; 0 or absent blanks the date,
                        // and otherwise, for example, 60 becomes 60000 ms.
                        if (item.optLong("timestamp") == 0){
                            dateTv.setText("");
                        }else
                            dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.optLong("timestamp") * 1000l)));
                        messageTv.setText(item.optString("message"));

                        arrowImg.setVisibility(View.GONE);

                        classNoTv.setVisibility(View.VISIBLE);
                        identifyTv.setVisibility(View.VISIBLE);

                        // Type 1 shows teacher with no class, and types 2 and 3 show
                        // classShortName plus classNo, so "A" and "12" give "A12". Any other value
                        // hides both views and empties the identity text.
                        switch (item.optInt("type")){
                            case 1:
                                classNoTv.setVisibility(View.GONE);
                                identifyTv.setText(R.string.account_set_teacher);
                                identifyTv.setTextColor(Color.parseColor("#1890FF"));
                                break;
                            case 2:
                                classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                                identifyTv.setText(R.string.identify_student);
                                identifyTv.setTextColor(Color.parseColor("#13C2C2"));
                                break;
                            case 3:
                                classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                                identifyTv.setText(R.string.identify_parent);
                                identifyTv.setTextColor(Color.parseColor("#5790E5"));
                                break;
                            default:
                                classNoTv.setVisibility(View.GONE);
                                identifyTv.setText("");
                                identifyTv.setVisibility(View.GONE);
                                break;
                        }

                        // The listener is rebuilt on each bind so the captured item and identifyTv
                        // match this row; the label sent as user_type_name is read at tap time.
                        view.setOnClickListener(v -> {
                            Bundle bundle = new Bundle();
                            bundle.putInt("chatType", 1);
                            // chatId joins the activity's chat ID prefix and the record's userId.
                            bundle.putString("chatId", ImSearchActivity.getUserId(activity) + item.optString("userId"));
                            bundle.putString("chatName", item.optString("name"));
                            // The activity's current messageId is read at tap time, not stored
                            // when the row is bound.
                            bundle.putString("message_id", ImSearchActivity.getMessageId(activity));

                            bundle.putString("class_no", item.optString("classShortName") + item.optString("classNo"));
                            bundle.putInt("user_type", item.optInt("type"));
                            bundle.putString("user_img", item.optString("headImg"));
                            bundle.putString("mine_img", RequestParams.getInstance(activity.context).getHeadImg2());
                            bundle.putString("mine_name", RequestParams.getInstance(activity.context).getDisplayName2());
                            bundle.putString("user_type_name", identifyTv.getText().toString());
                            bundle.putBoolean("is_talking", true);
                            bundle.putInt("im_status", item.optInt("imStatus"));
                            bundle.putInt("banStatus", item.optInt("banStatus"));

                            // The reply settings come from the activity's launching intent and are
                            // passed through unchanged.
                            bundle.putString("replyEndDate", ImSearchActivity.getReplyEndDate(activity));
                            bundle.putString("replyConfigJson", ImSearchActivity.getReplyConfigJson(activity));

                            bundle.putInt("im_push", item.optInt("imPush"));

                            // Opens the chat page through TUICore by its registered name, with
                            // everything the bundle holds.
                            TUICore.startActivity("IMC2CChatActivity", bundle);
                        });
                        return view;
                    }
                }
