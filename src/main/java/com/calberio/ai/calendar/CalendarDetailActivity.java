/*
 * Shows one calendar event's details, fetched by the id and date passed in the launching intent,
 * and lets the user act on it. onCreate reads those extras, wires the views in initView, then
 * loadDetail starts the detail request. Every request passes this activity as its callback, and
 * results arrive in onResult2, which stores the detail JSON and calls bindDetail to fill the
 * views, or closes the screen after a status change or a delete. The canManage and canAdd flags
 * set in bindDetail decide which header, menu entries and send button appear. Sending a push
 * message reloads the detail, and each bind marks the listed messages read.
 */
package com.calberio.ai.calendar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.community.widget.NoScrollListView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.KeyboardObserver;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarDetailActivity extends BaseActivity {

    private TextView titleView;
    private TextView calTitleView;

    /**
     * Event id and date from the launching intent's "id" and "date" extras; both go into the
     * detail request, and the date also forms the title for users who cannot manage.
     */
    private String eventId;
    private String eventDate;

    private TextView dateView;
    private TextView selectUserView;
    private LinearLayout hostLayout;
    private TextView typeView;
    private TextView subjectView;
    private TextView statusView;
    private TextView repeatTypeView;
    private TextView selectDateView;
    private ImageView copyImage;
    private TextView progressView;
    private TextView sendPushView;
    private NoScrollListView messageListView;
    LinearLayout rightLayout;

    /**
     * Set from the detail's "manage" field by bindDetail: canManage gates the send button and the
     * pause and delete menu entries, canAdd gates the copy entry, and either one shows the
     * header's right layout.
     */
    private boolean canManage;
    private boolean canAdd;
    /**
     * isOnline and isActive mirror the detail's "online" and "status" fields equalling 1; isActive
     * is read later by toggleStatus and by the status toast, so it holds the value from the last
     * bind.
     */
    private boolean isOnline;
    private boolean isActive;
    /**
     * Last detail response; null until the first detail result arrives, and bindDetail returns
     * early while it is.
     */
    private JSONObject detail;
    private BaseAdapter messageAdapter;
    /**
     * Kept as a field so the keyboard listener in initView can dismiss the dialog when the
     * keyboard hides.
     */
    private CalendarSendPushDialog inputDialog;

    /**
     * Static entry so that DeleteConfirmListener, in its own file, can reach the private
     * deleteEvent.
     */
    static void confirmDelete(CalendarDetailActivity activity) {
        activity.deleteEvent();
    }

    private void readIntentExtras() {
        this.eventId = getIntent().getStringExtra("id");
        this.eventDate = getIntent().getStringExtra("date");
    }

    private void initListView() {
        messageListView = findViewById(R.id.listView);
        messageAdapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view state below, including the dot's visibility, is
                // set on each call rather than only when the row is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(CalendarDetailActivity.this.context).inflate(R.layout.item_cal_message_tip, null);
                }
                JSONObject obj = dataArray.optJSONObject(position);
                TextView titleTv = convertView.findViewById(R.id.title_tv);
                TextView contentTv = convertView.findViewById(R.id.content_tv);
                View dotView = convertView.findViewById(R.id.dot_view);
                dotView.setBackground(DrawableUtils.createRoundDrawable(CalendarDetailActivity.this.context, Color.parseColor("#1C84EC"), 6));

                // The row title fills the calendar_send_by format with the send time first and the
                // sender's name second.
                titleTv.setText(String.format(getString(R.string.calendar_send_by), obj.optString("datetime"), obj.optString("sendUserName")));
                contentTv.setText(obj.optString("content"));
                // The dot is shown only when a "user" object is present and unread; otherwise it
                // is hidden.
                if (obj.optJSONObject("user") != null) {
                    if (obj.optJSONObject("user").optBoolean("isRead")) {
                        dotView.setVisibility(View.GONE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }
                } else {
                    dotView.setVisibility(View.GONE);
                }
                return convertView;
            }
        };
        messageListView.setAdapter(messageAdapter);
    }

    /**
     * The result lands in onResult2; a successful delete shows a toast and closes the activity.
     */
    private void deleteEvent() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createCalendarDeleteParams(eventId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void sendMessage(String content) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.calendarMessageSaveParams(content, eventId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Starts no loading dialog of its own; ids is a JSON array string such as "[12,15]".
     */
    private void markMessagesRead(String ids) {
        HashMap<String, Object> params = RequestParams.buildUpdateMsgReadStatusParams(ids);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends the opposite of the current state: 0 when isActive, 1 otherwise, matching a "status"
     * of 1 meaning active in bindDetail.
     */
    private void toggleStatus() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.calendarUpdateStatusParams(eventId, isActive ? 0 : 1);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void bindDetail() {
        if (this.detail == null) {
            return;
        }

        // A plain boolean "manage" sets canManage first; when "manage" is an object instead, its
        // "view" and "add" flags override it. canAdd is only ever set from the object form.
        this.canManage = this.detail.optBoolean("manage");

        JSONObject manageObj = this.detail.optJSONObject("manage");
        if (manageObj != null) {
            this.canManage = manageObj.optBoolean("view");
            this.canAdd = manageObj.optBoolean("add");
        }

        if (this.canManage || this.canAdd) {
            rightLayout.setVisibility(View.VISIBLE);
        } else {
            rightLayout.setVisibility(View.GONE);
        }

        if (this.canManage) {
            titleView.setText(R.string.calendar_event_manage);
        } else {
            titleView.setText(this.eventDate + " " + getString(R.string.calendar_event));
        }

        findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
        isOnline = this.detail.optInt("online") == 1;
        isActive = this.detail.optInt("status") == 1;
        calTitleView.setText(this.detail.optString("title"));
        selectUserView.setText(this.detail.optString("selectObjectDes"));

        // Screen width in pixels, split evenly among the host cards below.
        int screenW = getWindowManager().getDefaultDisplay().getWidth();

        // Cleared first because bindDetail runs again after each sent message; without this the
        // host cards would pile up.
        hostLayout.removeAllViews();
        JSONArray hosts = this.detail.optJSONArray("hostUserList");
        if (hosts != null) {
            for (int i = 0; i < hosts.length(); i++) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.layout_cal_detail_host, null);
                // Each card gets an equal share of the screen minus 32dp; for example, a 1080px
                // screen with 3 hosts and a 32dp offset of 96px gives cards 360 - 96 = 264px wide.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenW / hosts.length() - DensityUtils.dp2px(context, 32.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(params);
                ImageView userImage = itemView.findViewById(R.id.head_img);
                TextView usernameTv = itemView.findViewById(R.id.name_tv);
                JSONObject obj = hosts.optJSONObject(i);
                ImageLoader2.loadImage(obj.optString("headImg"), userImage, ImageLoader2.STYLE_HEAD);
                usernameTv.setText(obj.optString("name"));
                hostLayout.addView(itemView);
            }
        }

        subjectView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E5E9EE"), 50));
        subjectView.setText(this.detail.optString("subjectName"));

        if (isOnline) {
            typeView.setText(R.string.calendar_online_class);
            typeView.setTextColor(Color.parseColor("#FF7F28"));
            typeView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FFF2EA"), 50));
        } else {
            typeView.setText(R.string.calendar_face);
            typeView.setTextColor(Color.parseColor("#7EB900"));
            typeView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F5FCE8"), 50));
        }

        if (isActive) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#CCCCCC"), 50));
        }

        // Managers see a summary by repeat type: 1 shows the all-day label or the start-end times,
        // 2 and 3 show fixed labels, and any other value leaves dateView's text as it was.
        if (this.canManage) {
            switch (this.detail.optInt("repeatType")) {
                case 1:
                    if (this.detail.optInt("allDay") == 1) {
                        dateView.setText(R.string.calendar_all_day);
                    } else {
                        dateView.setText(this.detail.optString("startTime") + "-" + this.detail.optString("endTime"));
                    }
                    break;
                case 2:
                    dateView.setText(R.string.calendar_multi_day);
                    break;
                case 3:
                    dateView.setText(R.string.calendar_repeating);
                    break;
            }
        } else {
            // Other users see the start-end range for online events and for timed offline ones,
            // and the all-day label only for all-day offline ones.
            if (isOnline) {
                dateView.setText(this.detail.optString("startTime") + "-" + this.detail.optString("endTime"));
            } else {
                if (this.detail.optInt("allDay") == 1) {
                    dateView.setText(R.string.calendar_all_day);
                } else {
                    dateView.setText(this.detail.optString("startTime") + "-" + this.detail.optString("endTime"));
                }
            }
        }

        if (isOnline) {
            repeatTypeView.setText(R.string.calendar_class_meeting);
            copyImage.setVisibility(View.VISIBLE);
            // An online event without a "meeting" object shows no meeting text; the click handler
            // turns a missing one into a toast.
            JSONObject meeting = this.detail.optJSONObject("meeting");
            selectDateView.setText(meeting != null ? meeting.optString("text") : "");
            progressView.setVisibility(View.VISIBLE);

            // -1 shows the not-started label and 2 the ended label, both grey; 0 and 1 show the
            // blue enter button; any other value hides the view. The click handler below checks
            // the same 0 and 1, so only the enter state opens a link.
            int progress = this.detail.optInt("progress");
            switch (progress) {
                case -1: {
                    progressView.setText(R.string.calendar_no_start);
                    progressView.setTextColor(Color.parseColor("#646464"));
                    progressView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EDF0F5"), 50));
                    break;
                }
                case 0:
                case 1:
                    progressView.setText(R.string.calendar_enter_online_class);
                    progressView.setTextColor(Color.WHITE);
                    progressView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 50));
                    break;
                case 2: {
                    progressView.setText(R.string.calendar_ended);
                    progressView.setTextColor(Color.parseColor("#646464"));
                    progressView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EDF0F5"), 50));
                    break;
                }
                default:
                    progressView.setVisibility(View.GONE);
                    break;
            }

            // Replaces any listener from an earlier bind, and the captured progress is this bind's
            // value. The meeting URL opens in whichever app handles ACTION_VIEW, and any
            // exception, such as no app handling it, shows a toast.
            progressView.setOnClickListener(v -> {
                if (progress == 1 || progress == 0) { //进行中
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(this.detail.optJSONObject("meeting").optString("meetingUrl"));
                        intent.setData(uri);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.show("無效地址");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            repeatTypeView.setText(R.string.calendar_event_detail);
            copyImage.setVisibility(View.GONE);
            selectDateView.setText(this.detail.optString("selectDateText"));
            progressView.setVisibility(View.GONE);
        }

        JSONArray messages = this.detail.optJSONArray("messageList");
        if (messages != null && messages.length() > 0) {
            messageListView.setVisibility(View.VISIBLE);

            // Every bind sends all listed message ids to markMessagesRead, including binds that
            // follow a reload.
            messageAdapter.setData(messages);

            //批量更新推送消息记录
            JSONArray ids = new JSONArray();
            // Builds an array such as [3,7] from each message's "id"; a message without an id
            // contributes 0.
            for (int i = 0; i < messages.length(); i++) {
                ids.put(messages.optJSONObject(i).optInt("id"));
            }
            markMessagesRead(ids.toString());
        } else {
            messageListView.setVisibility(View.GONE);
        }

        // The send button is shown only when canManage; rightLayout stays shown when canAdd
        // allows the copy action.
        if (this.canManage) {
            rightLayout.setVisibility(View.VISIBLE);
            sendPushView.setVisibility(View.VISIBLE);
        } else {
            rightLayout.setVisibility(this.canAdd ? View.VISIBLE : View.GONE);
            sendPushView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the header menu: the stop entry reads pause or start from isActive, copy is hidden
     * without canAdd, and stop and delete are hidden without canManage.
     */
    private void showManageMenu() {
        CommonBottomMenuDialog dlg = new CommonBottomMenuDialog(this, R.layout.dialog_cal_manage);
        TextView stopTx = dlg.getDialog().findViewById(R.id.dialog_stop);
        if (isActive) {
            stopTx.setText(R.string.calendar_pause_event);
        } else {
            stopTx.setText(R.string.calendar_start_event);
        }
        if (!this.canAdd) {
            dlg.getDialog().findViewById(R.id.dialog_copy).setVisibility(View.GONE);
        }
        if (!this.canManage) {
            dlg.getDialog().findViewById(R.id.dialog_stop).setVisibility(View.GONE);
            dlg.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }
        dlg.setItemSelectListener(view -> {
            switch (view) {
                case R.id.dialog_copy:
                    // Copy opens CalendarAddActivity and passes this event's id under the "id"
                    // extra.
                    Intent intent = new Intent(context, CalendarAddActivity.class);
                    intent.putExtra("id", eventId);
                    startActivity(intent);
                    break;
                case R.id.dialog_stop:
                    toggleStatus();
                    break;
                case R.id.dialog_delete:
                    // Delete is not immediate: the confirmation dialog's DeleteConfirmListener
                    // calls confirmDelete, which starts deleteEvent, while CancelListener does
                    // nothing.
                    showMessageDialog(getString(R.string.calendar_tips18), new DeleteConfirmListener(this), new CancelListener(this));
                    break;
                case R.id.dialog_cancel:
                    dlg.dismiss();
                    break;
            }
        });
        dlg.show();
    }

    private void showSendPushDialog() {
        // A new dialog is created on each call and stored in inputDialog, replacing the earlier
        // one for the keyboard listener.
        inputDialog = new CalendarSendPushDialog(this);
        inputDialog.setSendClickListener(view -> {
            // Blank input shows a tip and keeps the dialog open; otherwise the message is sent and
            // the dialog closes, and the save result triggers loadDetail.
            if (TextUtils.isEmpty(inputDialog.getInputText())) {
                ToastUtils.show(getString(R.string.calendar_tips17));
                return;
            }
            sendMessage(inputDialog.getInputText());
            inputDialog.dismiss();
        });
        inputDialog.show();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        titleView = (TextView) findViewById(R.id.title_tv);
        rightLayout = (LinearLayout) findViewById(R.id.right_layout);
        rightLayout.setOnClickListener(v -> showManageMenu());

        calTitleView = findViewById(R.id.cal_title_tv);
        dateView = findViewById(R.id.date_tv);
        hostLayout = findViewById(R.id.teacher_layout);
        selectUserView = findViewById(R.id.select_user_tv);
        typeView = findViewById(R.id.type_tv);
        subjectView = findViewById(R.id.subject_tv);
        statusView = findViewById(R.id.status_tv);
        repeatTypeView = findViewById(R.id.repeat_type_tv);
        selectDateView = findViewById(R.id.select_date_tv);
        copyImage = findViewById(R.id.copy_img);
        // Copies whatever selectDateView shows, which for online events is the meeting text; empty
        // text copies nothing and shows no toast.
        copyImage.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            String content = selectDateView.getText().toString();
            if (cm != null && !TextUtils.isEmpty(content)) {
                ClipData mClipData = ClipData.newPlainText("message", content);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                ToastUtils.show(getResources().getString(R.string.copy_success_tip));
            }
        });

        sendPushView = findViewById(R.id.send_push_tv);
        sendPushView.setOnClickListener(v -> showSendPushDialog());

        initListView();

        progressView = findViewById(R.id.progress_tv);

        findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#C2E2FF"), 8));
        selectDateView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EDF0F5"), 8));
        messageListView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EDF0F5"), 8));

        //添加键盘监听
        KeyboardObserver keyboardObserver = new KeyboardObserver(findViewById(R.id.content_layout));
        // Hiding the keyboard also closes the send dialog if it is showing; keyboard-shown events
        // are ignored.
        keyboardObserver.setOnKeyboardListener(new KeyboardObserver.OnKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                if (inputDialog != null && inputDialog.isShowing()) {
                    inputDialog.dismiss();
                }
            }

            @Override
            public void onKeyboardShown(int changedHeight) {

            }
        });
    }

    /**
     * Called from onCreate and again after a message is saved; each result re-binds the whole
     * screen.
     */
    public void loadDetail() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createCalendarDetailParams(eventId, eventDate);
        RequestParams.getInstance(context).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // The loading dialog is removed for every result, whether or not its request showed one.
        removeDialog(DIALOG_LOADING);
        // An Error result opens a notice link with its message and stops; any result that is not a
        // JSONObject is dropped.
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
            return;
        }

        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }

        if (jsonObject == null) {
            return;
        }

        // Task types not listed here are ignored.
        switch (taskType) {
            case TaskType_Calendar_Detail:
                detail = jsonObject;
                bindDetail();
                break;
            case TaskType_Calendar_Messsage_Save:
                loadDetail();
                break;
            case TaskType_Calendar_Update_Status:
                // isActive still holds the state from before the toggle, since no reload happens,
                // so an active event reports a pause; the activity then closes.
                ToastUtils.show(getString(isActive ? R.string.calendar_pause_event_success : R.string.calendar_start_event_success));
                finish();
                break;
            case TaskType_Calendar_Delete:
                ToastUtils.show(getString(R.string.calendar_cancel_event_success));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_detail);

        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        // Extras must be read before loadDetail uses them, and initView must bind the views before
        // any result reaches bindDetail.
        readIntentExtras();

        initView();
        loadDetail();

        trackEvent("", "", "enter_calendar_view", "");
    }
}
