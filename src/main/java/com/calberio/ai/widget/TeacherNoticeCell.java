/*
 * Binds a message row from a JSON object: its data_type picks the layout state and its nested item
 * object supplies counts and flags. bindItem hides the status views, then either shows a camera
 * prompt for type 3 rows without images or fills a read or reply progress ring. It then sets a
 * default status, lets a switch on the type override it, and attaches a tap handler to the status
 * text. Marking a message read on bind or tap sends a request through the shared RequestParams
 * instance and writes the new state back into the JSON. Taps that do so also post an EventBus read
 * event.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.agenda.AgendaFragment;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.message.NoticeListActivity;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundProgressBar;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherNoticeCell extends MessageCellView {
    public TeacherNoticeCell (Context context, Fragment fragment, Fragment parentFragment, int type, ScrollViewPager scrollViewPager) {
        super(context,fragment, parentFragment, type, scrollViewPager);
        addCellView(R.layout.listcell_msg_tea);
    }

    /**
     * Calls the base bind first, then sets each view's state from json. Of json itself only item,
     * data_type, groups_id, time, is_read and id are read, besides the whole object given to
     * setChannel; devDiary, cellType, isFirst and isLast go only to the superclass.
     */
    @Override
    public void bindItem(final JSONObject json, JSONObject devDiary, int cellType, boolean isFirst, boolean isLast) {
        super.bindItem(json, devDiary,cellType,isFirst,isLast);
        // A missing item becomes an empty JSONObject, so the opt calls below fall back to 0, empty
        // strings or null, and has checks answer false.
        final JSONObject _item = json.optJSONObject("item") == null?new JSONObject() :json.optJSONObject("item");
        JSONObject item = _item;
        TextView groupTime = (TextView) rootView.findViewById(R.id.text_group_time);
        View text_arrow  = rootView.findViewById(R.id.layout_bottom);
        View view_homeWork  = rootView.findViewById(R.id.view_homeWork);
        View layout_left  = rootView.findViewById(R.id.layout_left);

        int typeID = json.optInt("data_type");
        // The key check is on the nested item, but the value comes from the outer json's
        // groups_id; when item has no groups key the camera button gets an empty class id.
        final String classId = item.has("groups")? json.optString("groups_id") :"";

        //右下角打勾
        ViewGroup checkLayout = rootView.findViewById(R.id.layout_check);
        // All three status indicators start hidden on each bind, so only the branches below decide
        // which one shows.
        TextView statusText = rootView.findViewById(R.id.text_status);
        statusText.setVisibility(View.GONE);
        View finishStatus = rootView.findViewById(R.id.view_msg_finish);
        finishStatus.setVisibility(View.GONE);
        ImageView finish_image = rootView.findViewById(R.id.image_check);
        finish_image.setVisibility(View.GONE);

        // A type 3 row without an imgs key gets the camera prompt: camera button, pale pink
        // background, the left column and the no_add text in place of a time. No progress ring or
        // status text is set up in this branch.
        if (!item.has("imgs") &&
                 typeID == 3) {
            layout_left.setVisibility(View.VISIBLE);
            View button = rootView.findViewById(R.id.btn_camera);
            button.setVisibility(View.VISIBLE);
            checkLayout.setVisibility(View.GONE);
            view_homeWork.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            contentView.setBackgroundColor(DiaryCellFactory.COLOR_PALE_PINK);
            text_arrow.setBackgroundColor(Color.WHITE);
            groupTime.setVisibility(View.VISIBLE);
            groupTime.setText(context.getString(R.string.no_add));
            // Requires parentFragment to be an AgendaFragment; any other fragment type makes the
            // cast throw.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("===<> " +parentFragment);
                    System.out.println("===<classId> " +classId);
                    ((AgendaFragment)parentFragment).startGroupCamera(classId);
                }
            });
        }
        else {
            // Visibility set here by type is partly provisional, because checkLayout is hidden
            // again and the arrow reset before the type switch. Type 4 leaves layout_left as it
            // was, type 2 shows it, and the other types hide it.
            rootView.findViewById(R.id.btn_camera).setVisibility(View.GONE);
            rootView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
            if (typeID == 4) {
                checkLayout.setVisibility(View.GONE);
                rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            }
            else {
                checkLayout.setVisibility(View.VISIBLE);
                layout_left.setVisibility(View.GONE);

            }

            if (typeID == 2) {
                layout_left.setVisibility(View.VISIBLE);

            }
            RoundProgressBar progressBar = (RoundProgressBar)rootView.findViewById(R.id.progress_ad);
            TextView checkSchool = (TextView)rootView.findViewById(R.id.text_check);
            TextView totalNumText = (TextView)rootView.findViewById(R.id.text_count);
            ImageView top_right = (ImageView)rootView.findViewById(R.id.top_type_img);
            top_right.setVisibility(View.GONE);

            // Type 3 rows with images show a heading made of the item_title_3 string and
            // groups.name_en (empty when groups is missing), plus the formatted time and the logo.
            if (typeID == 3) {
                TextView textView = (TextView)rootView.findViewById(R.id.text_group_name);
                String group_name = "";
                if (item.optJSONObject("groups") != null) {
                    group_name = item.optJSONObject("groups").optString("name_en");
                }
                layout_left.setVisibility(View.VISIBLE);
                textView.setText(context.getString(R.string.item_title_3) + group_name);
                textView.setVisibility(View.VISIBLE);
                groupTime.setText(DialogUtils.formatTime(json.optString("time")));
                groupTime.setVisibility(View.VISIBLE);
                View logo = rootView.findViewById(R.id.image_logo);
                logo.setVisibility(View.VISIBLE);
            }

            // Reads the same data_type key as typeID, so both hold the same value.
            final int msgType = json.optInt("data_type");
            int jsonSendNum = item.optInt("send_num");
            int jsonRead_num;
            final boolean replied;
            // Only type 1 notices with notice_type 1 count replies; all others count reads. For
            // example, reply_num 5 of send_num 5 picks the reply icon, and 4 of 5 picks the
            // unreply icon.
            if (msgType == 1 && item.optInt("notice_type") == 1) {
                replied = true;
                jsonRead_num = item.optInt("reply_num");
                checkSchool.setText(context.getString(R.string.replied));
                if (jsonRead_num == jsonSendNum) {
                    top_right.setImageResource(R.drawable.icon_agenda_cell_reply);
                }
                else {
                    top_right.setImageResource(R.drawable.icon_agenda_cell_unreply);
                }
            }
            else {
                replied = false;
                jsonRead_num = item.optInt("read_num");
                if (typeID == 3) {
                    checkSchool.setText(context.getString(R.string.checked));
                }
                else {
                    checkSchool.setText(context.getString(R.string.checked));
                }

                if (jsonRead_num == jsonSendNum) {
                    top_right.setImageResource(R.drawable.icon_agenda_cell_check);
                }else {
                    top_right.setImageResource(R.drawable.icon_agenda_cell_uncheck);
                }
            }
            final int dataType = typeID;
            // Opens NoticeListActivity. replyNum carries reply_num or read_num to match the count
            // shown in the ring, and groups_id is read from item's group_id key. The row json is
            // stored with setChannel on the shared RequestParams instance before the activity
            // starts.
            View.OnClickListener onClickListener =  new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,NoticeListActivity.class);
                    intent.putExtra("dataType",dataType);
                    intent.putExtra("dataId",item.optInt("id"));
                    intent.putExtra("isReplied",replied);
                    intent.putExtra("sendNum",item.optInt("send_num"));
                    intent.putExtra("groups_id",item.optInt("group_id"));

                    if (replied) {
                        intent.putExtra("replyNum",item.optInt("reply_num"));
                    }
                    else {
                        intent.putExtra("replyNum",item.optInt("read_num"));
                    }
                    RequestParams.getInstance(context).setChannel(json);
                    context.startActivity(intent);
                }
            };
            progressBar.setOnClickListener(onClickListener);
            totalNumText.setText(String.format(context.getString(R.string.percent_people),jsonRead_num,jsonSendNum));
            progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
            TextView draftText = (TextView)rootView.findViewById(R.id.view_draft);
            draftText.setVisibility(View.GONE);


            // Float division is truncated to an int: 3 read of 8 gives 37.5, so 37 and pink; 4 of
            // 8 gives exactly 50 and cyan. With send_num 0, 0/0 is NaN and casts to 0, while any
            // reads give Infinity, which casts to Integer.MAX_VALUE.
            int percent = (int) ((float)jsonRead_num / (float)jsonSendNum * 100);
            if (percent < 50 ) {
                progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                totalNumText.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
            }
            else {
                progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                totalNumText.setTextColor(DiaryCellFactory.COLOR_CYAN);
            }
            progressBar.setProgress(percent);


            // The sender object is kept for the own-message check in the type 2 and 5 case; it is
            // null when item has no send_user.
            JSONObject content_extra = item.optJSONObject("send_user");

            // Hidden again whatever the checks above chose. Only the switch brings it back: for
            // type 3, for type 1 with sender 1 that is not a draft, and for own type 2 or 5
            // messages.
            checkLayout.setVisibility(View.GONE);


            // Default status before the switch: a read type 2 row gets the check stamp, a read
            // type 5 row the check image, and every other row the accept text. The switch may hide
            // or replace any of these.
            if (msgType == 2 && json.optInt("is_read") == 1) {
                finishStatus.setBackgroundResource(R.drawable.status_check_stamp);
                finishStatus.setVisibility(View.VISIBLE);

            }
            else if (msgType == 5 && json.optInt("is_read") == 1){
                finish_image.setImageResource(R.drawable.status_check);
                finish_image.setVisibility(View.VISIBLE);

            }
            else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(context.getString(R.string.accept));

            }
            // Arrow and school link are cleared so each case starts alike and sets them only when
            // needed.
            rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.text_link_school)).setText("");
            // Types other than 1, 2, 3, 5 and 9 skip the switch and keep the default status.
            switch (msgType) {
                case 1:
                    statusText.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.GONE);
                    finish_image.setVisibility(View.GONE);
                    rootView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layout_left).setVisibility(View.VISIBLE);
                    // Approval notices show only a colored label in the draft view and no arrow.
                    // approval_status 0, 2 and 3 pick the notice_approval_wait, _disagree and
                    // _timeout strings with their own colors; any other value, such as 1, leaves
                    // the text empty and the label hidden.
                    if (item.optInt("isApproval",0) == 1) {
                        rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);

                        String text = "";
                        String color = "";
                        switch (item.optInt("approval_status",0)) {
                            case 0:
                                text = context.getString(R.string.notice_approval_wait);
                                color = "#CC86DB";
                                break;
                            case 2:
                                text = context.getString(R.string.notice_approval_disagree);
                                color = "#F36292";
                                break;
                            case 3:
                                text = context.getString(R.string.notice_approval_timeout);
                                color = "#DC7308";
                                break;
                        }
                        if (TextUtils.isEmpty(text)) {
                            draftText.setVisibility(View.GONE);
                        }
                        else {
                            draftText.setVisibility(View.VISIBLE);
                            draftText.setText(text);
                            draftText.setTextColor(Color.parseColor(color));
                            Drawable bg = DrawableUtils.createRoundDrawable(context,50,0, Color.parseColor(color),2);
                            draftText.setBackground(bg);
                        }
                        // Returns before the rest of this case and before the status text tap
                        // handler below is attached.
                        return;
                    }
                    else if (item.optString("is_relation").equalsIgnoreCase("1")) {
                        ((TextView)rootView.findViewById(R.id.text_link_school)).setText(context.getString(R.string.link_school));
                    }
                    item.optJSONObject("user");

                    // When sender is not 1, reply notices (notice_type 1) get the reply stamp for
                    // student_status 2, 3 or 4 and the no-reply text otherwise. Other notices get
                    // the no-read text only for student_status 0, and the check image for any
                    // other value.
                    if (item.optInt("sender") != 1) {
                        if (item.optInt("notice_type") == 1) {//需要回复
                            String text = context.getString(R.string.agenda_cell_no_reply);
                            if (item.optInt("student_status") == 2 || item.optInt("student_status") == 3 || item.optInt("student_status") == 4) {
                                statusText.setVisibility(View.GONE);
                                finishStatus.setBackgroundResource(R.drawable.status_reply_stamp);
                                finishStatus.setVisibility(View.VISIBLE);
                            }
                            else {
                                statusText.setText(text);
                                statusText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            String text = context.getString(R.string.agenda_cell_no_read);
                            if (item.optInt("student_status") == 0) {//未读
                                statusText.setText(text);
                                statusText.setVisibility(View.VISIBLE);
                            }
                            else {
                                statusText.setVisibility(View.GONE);
                                finish_image.setImageResource(R.drawable.status_check);
                                finish_image.setVisibility(View.VISIBLE);
                            }
                        }

                        // INVISIBLE rather than GONE keeps the text's space but shows nothing; a
                        // reply stamp chosen above stays visible.
                        if (item.optInt("disable_reply") == 1) {
                            if (item.optInt("notice_type") == 1) {
                                statusText.setVisibility(View.INVISIBLE);
                            }
                        }
                        checkLayout.setVisibility(View.GONE);
                        rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);

                    }
                    else {
                        rootView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                        checkLayout.setVisibility(View.VISIBLE);

                    }
                    // Status "0" marks a draft and overrides this case: the draft label replaces
                    // the arrow, check layout, school link and status text. A stamp or check image
                    // set above is left as it is.
                    if (item.optString("status").equalsIgnoreCase("0")) {
                        draftText.setText(context.getString(R.string.draft));
                        draftText.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
                        checkLayout.setVisibility(View.GONE);
                        ((TextView)rootView.findViewById(R.id.text_link_school)).setText("");
                        statusText.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                case 5:
                    if (item.optString("is_relation").equalsIgnoreCase("1")) {
                        ((TextView)rootView.findViewById(R.id.text_link_school)).setText(context.getString(R.string.link_school));
                    }
                    // With is_read 2, important messages keep the accept text for a tap, and the
                    // others are marked read during bind. For example, a type 2 row with important
                    // 0 calls markRead, which sets is_read to 1, so the next bind of that json
                    // takes the check stamp branch above.
                    if (json.optInt("is_read") == 2) {
                        if (item.optInt("important") == 1) {
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(context.getString(R.string.accept));
                        }
                        else {
                            statusText.setVisibility(View.GONE);
                            markRead(json);
                        }
                    }
                    else if (msgType == 5) {
                        finishStatus.setVisibility(View.VISIBLE);
                    }
                    // the sender's own message
                    if (content_extra != null && content_extra.optString("id").equalsIgnoreCase("" + RequestParams.getInstance(context).getUserId())) {
                        // An own message drops the status and stamp set above in favor of the
                        // check layout and arrow, whatever is_read holds.
                        statusText.setVisibility(View.GONE);
                        finishStatus.setVisibility(View.GONE);
                        checkLayout.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                    }
                    if (msgType == 5) {
                        layout_left.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    statusText.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                    break;
                // Type 9 rows end with no status indicator showing.
                case 9:
                    statusText.setVisibility(View.GONE);
                    break;
            }
        }

        // Final copies for capture by the listener, which replaces any earlier one on this view.
        final int typeValue = typeID;
        final JSONObject detailItem = item;
        final ImageView checkImageRef = finish_image;
        final TextView statusTextRef = statusText;

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("===c   " + json.toString());
                // Dispatches on data_type: type 1 opens the detail screen, types 2 and 5 mark the
                // message read, type 6 sets confirm, and all other types, including 3, 4 and 9, do
                // nothing.
                switch (typeValue) {
                    case 1: {
                        // The intent has no extras; the only row data set before launch is json
                        // stored through setChannel.
                        RequestParams.getInstance(context).setChannel(json);
                        Intent intent = new Intent(context,NoticeDetailActivity.class);
                        context.startActivity(intent);
                        break;
                    }
                    case 2:
                    case 5:
                    {
                        // The request uses the outer json's id. is_read 1 is written to both item
                        // and json, so a later bind of the same object shows the read state. If a
                        // put throws, the stamp is skipped, but the text is still hidden and the
                        // event is still posted.
                        RequestParams.getInstance(context).startTask(RequestParams.buildRequestMap(json.optString("id")),null);
                        try {
                            detailItem.put("is_read", 1);
                            json.put("is_read", 1);
                            finishStatus.setBackgroundResource(R.drawable.status_check_stamp);
                            finishStatus.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        statusTextRef.setVisibility(View.GONE);
                        EventBus.getDefault().post(new EventMessage<JSONObject>((EventType.Event_AgendaMsgRead),json));
                        break;
                    }
                    case 6: {
                        // Type 6 writes confirm 3 only into the nested item and shows the check
                        // image instead of the stamp before posting the same read event.
                        RequestParams.getInstance(context).startTask(RequestParams.buildRequestMap(json.optString("id")),null);
                        try {
                            detailItem.put("confirm", 3);
                            checkImageRef.setImageResource(R.drawable.status_check);
                            checkImageRef.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        statusTextRef.setVisibility(View.GONE);
                        EventBus.getDefault().post(new EventMessage<JSONObject>((EventType.Event_AgendaMsgRead),json));

                        break;
                    }
                    default: {

                        break;
                    }
                }
            }
        });
    }

    /**
     * Tells the server the message was read, and keeps the row's data read for the next bind.
     */
    private void markRead(JSONObject json) {
        RequestParams.getInstance(context).startTask(RequestParams.buildRequestMap(json.optString("id")), null);
        try {
            // Only the outer json is updated, not item, and unlike the tap path no read event is
            // posted.
            json.put("is_read", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
