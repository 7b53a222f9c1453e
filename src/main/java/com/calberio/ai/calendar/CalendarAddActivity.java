/*
 * Runs a form screen that creates a calendar entry or, when launched with an id extra, loads an
 * existing one and fills the form for editing. The entry has a name, subject, teachers,
 * recipients, and either an online meeting or an offline schedule. Each choice comes from a popup,
 * a bottom dialog, a date picker or a child activity, and is held in fields until save. Child
 * activity results arrive in onActivityResult and network replies in onResult2, and both write
 * into those same fields. saveCalendar checks the fields in a fixed order and sends one save
 * request whose shape depends on the online switch.
 */
package com.calberio.ai.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.message.SelectUserActivity;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.calberio.ai.widget.SwitchButton;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.DropDownPopup;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click interface so that a single onClick dispatches every tappable row, while
 * network replies come back through onResult2 from the base activity.
 */
public class CalendarAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the teacher picker and the schedule screen, matched in onActivityResult;
     * the recipient picker uses the literal 1010 instead.
     */
    private static final int REQUEST_CODE_TEACHER = 10001;
    private static final int REQUEST_CODE_LOCATION = 10002;

    /**
     * Corner radius passed to the drawable helper for background types 1 and 2 and the default
     * case; types 3 and 4 use 50 instead.
     */
    private int cornerRadius = 8;
    private TextView titleTv;
    private ImageView backBtn;
    private TextView rightTv;
    private LinearLayout nameItemLayout;
    private EditText nameEdit;
    private LinearLayout subjectItemLayout;
    private TextView subjectTv;
    private LinearLayout teacherItemLayout;
    private TextView teacherTv;
    private LinearLayout sendUserItemLayout;
    private TextView sendUserTv;
    private LinearLayout onlineSwitchLayout;
    private SwitchButton onlineSwitch;
    private LinearLayout onlineAboutLayout;
    private LinearLayout locationAboutLayout;
    private EditText onlinePasteEdit;
    private TextView onlineIdentifyTv;
    private LinearLayout meetingToolLayout;
    private TextView meetingToolTv;
    private LinearLayout startDateLayout;
    private TextView startDateTv;
    private LinearLayout endDateLayout;
    private TextView endDateTv;
    private LinearLayout meetingIdLayout;
    private EditText meetingIdEdit;
    private LinearLayout meetingPasswordLayout;
    private EditText meetingPasswordEdit;
    private LinearLayout meetingLinkLayout;
    private EditText meetingLinkEdit;
    private LinearLayout calendarTypeLayout;
    private TextView calendarTypeTv;
    private TextView calendarDescTv;

    /**
     * The adapter and subjectArray hold the same array, set together in setSubjects, so a clicked
     * grid position can index subjectArray directly.
     */
    private VodSingleAdapter subjectAdapter;
    private DropDownPopup subjectPopup;
    private JSONArray subjectArray;
    /**
     * Stays null until a subject is picked or loaded, and saveCalendar refuses to continue while
     * it is empty.
     */
    private String subjectId;
    /**
     * JSON array of teacher objects with at least an id, filled with the current user for a new
     * entry, from hostUserList when editing, or from the teacher picker.
     */
    private JSONArray teacherArray;
    /**
     * Comma-separated user ids with no trailing comma, for example "12,34"; the empty string means
     * no individual users were picked.
     */
    private String selectedUserIds = "";
    /**
     * JSON array text of the picked groups; the save check treats null, empty and "[]" all as
     * nothing picked.
     */
    private String selectedCodes;//选用户
    private String selectedSchoolIds;//选学校
    /**
     * Schedule JSON from the schedule screen, with repeatType and a generated "text" description
     * added; the offline save path requires it.
     */
    private String selectDateJson;
    /**
     * Zero means no tool chosen yet, because the dialog only ever assigns 1 to 4 or -1, and
     * saveCalendar rejects 0 when the meeting is online.
     */
    private int meetingType;//使用的线上会议工具 -1 - 其他 1- VooV 2- Zoom 3- Microsoft Teams 4- Google Meet
    /**
     * Chooses the description layout in setRepeatInfo and is sent with offline saves.
     */
    private int repeatType;//重复方式 1-单次，2-日期发生器，3-每周重复

    /**
     * Both stay null until picked or loaded; the pickers compare against them to keep start
     * strictly before end.
     */
    private Date startDate = null;
    private Date endDate = null;

    /**
     * Labels for the date picker columns, filled only for a Chinese locale in loadInitialData;
     * otherwise every column label stays empty, and seconds never get a label.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    /**
     * Needs initView to have found every view first, because it sets backgrounds on the found
     * fields directly; type 4 also puts a check icon to the left of the save text.
     */
    private void setItemBackgrounds() {
        rightTv.setBackground(createBackground(4));
        rightTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_white, 0, 0, 0);

        nameItemLayout.setBackground(createBackground(1));
        subjectItemLayout.setBackground(createBackground(1));
        teacherItemLayout.setBackground(createBackground(1));//选老师
        sendUserItemLayout.setBackground(createBackground(1));//选用户
        onlineSwitchLayout.setBackground(createBackground(2));
        //线上会议
        onlinePasteEdit.setBackground(createBackground(1));
        onlineIdentifyTv.setBackground(createBackground(3));
        meetingToolLayout.setBackground(createBackground(1));
        startDateLayout.setBackground(createBackground(1));
        endDateLayout.setBackground(createBackground(1));
        meetingIdLayout.setBackground(createBackground(1));
        meetingPasswordLayout.setBackground(createBackground(1));
        meetingLinkLayout.setBackground(createBackground(1));
        //线下
        calendarTypeLayout.setBackground(createBackground(1));
    }

    /**
     * Sets the picker unit labels, then either starts a new entry with the current user as the
     * only teacher or, when the intent has an id, requests the saved entry so fillCalendarData can
     * fill the form.
     */
    private void loadInitialData() {
        if (RequestParams.isChineseLocale(this)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }

        // An empty or missing id means a new entry.
        String id = getIntent().getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            try {
                String name = "";
                JSONObject data = RequestParams.getInstance(this).getCurrentUser();
                if (RequestParams.isChineseLocale(context)) {
                    name = data.optString("name_zh");
                } else {
                    // Outside a Chinese locale the English name is used unless it is blank, in
                    // which case the Chinese name is used; a Chinese locale always uses the
                    // Chinese name.
                    if (data.optString("name_en").equalsIgnoreCase("")) {
                        name = data.optString("name_zh");
                    } else {
                        name = data.optString("name_en");
                    }
                }
                // The default teacher has the same id and name keys that saveCalendar and the
                // teacher picker read.
                JSONObject teacher = new JSONObject();
                teacher.put("id", RequestParams.getInstance(this).getUserId());
                teacher.put("name", name);
                teacherArray = new JSONArray();
                teacherArray.put(teacher);
                teacherTv.setText(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestCalendarDetail(id);
        }
    }

    /**
     * Builds the subject bottom popup once; its grid stays empty until setSubjects receives the
     * subjects reply.
     */
    private void initSubjectPopup() {
        LinearLayout view = (LinearLayout) View.inflate(context, R.layout.dialog_vod_single, null);
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(R.string.calendar_subject);
        GridView gridView = view.findViewById(R.id.grid_view);
        subjectAdapter = new VodSingleAdapter(this);
        gridView.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemClickListener(new VodSingleAdapter.OnAdapterItemClickListener() {
            @Override
            public void onClick(int position) {
                // The popup closes before the subject is read, and its dismiss listener then
                // restores full window brightness.
                subjectPopup.dismiss();
                subjectId = subjectArray.optJSONObject(position).optString("id");
                subjectTv.setText(subjectArray.optJSONObject(position).optString("name"));
            }
        });

        // Full width and a fixed 600dp height, converted to pixels for the current screen density.
        subjectPopup = new DropDownPopup(view, LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 600));
        subjectPopup.setFocusable(true);
        subjectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subjectPopup.setOutsideTouchable(true);
        subjectPopup.setAnimationStyle(R.style.AnimBottom);
        // Undoes the dimming that showSubjectPopup applies, so the window returns to normal
        // however the popup is closed.
        subjectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params2 = getWindow().getAttributes();
                params2.alpha = 1f;
                getWindow().setAttributes(params2);
            }
        });
        // Only the first four radius values are set (10dp each), and the last four are zero.
        int r = DensityUtils.dp2px(context, 10);
        float[] r1 = new float[]{r, r, r, r, 0, 0, 0, 0};
        view.findViewById(R.id.top_layout).setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F1F5FA"), r1));
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subjectPopup.dismiss();
            }
        });
    }

    /**
     * Sends the pasted meeting invitation text to the server for parsing; the reply arrives as
     * TaskType_Calendar_Analysis_Meeting_Info and goes to fillMeetingInfo.
     */
    private void requestOnlineMeeting() {
        String content = onlinePasteEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            openNoticeLink(getString(R.string.calendar_tips16));
            return;
        }
        // The loading dialog is removed in onResult2 whatever the outcome.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createCalendarMeetingInfoParams(content);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Loads the subject list for the popup without showing a loading dialog; onResult2 passes the
     * data array to setSubjects.
     */
    private void requestSubjects() {
        HashMap<String, Object> params = RequestParams.schoolSubjectsParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Opens the shared recipient picker, passing on the school-link flag and title from this
     * activity's own intent and the school group id.
     */
    private void openSelectUser() {
        Intent intent = new Intent(this, SelectUserActivity.class);
        intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
        intent.putExtra("groups_id", RequestParams.getInstance(this).getSchoolGroupsId());
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("type", 1);
        intent.putExtra("identifyIndex", 0);
        intent.putExtra("isCalendar", true);
        // When either user ids or codes already exist, clean=false is passed so the picker
        // receives a flag tied to the existing selection; with nothing picked the extra is left
        // out entirely.
        if (selectedUserIds == null || selectedUserIds.equalsIgnoreCase("")) {
            if (!(selectedCodes == null || selectedCodes.equalsIgnoreCase(""))) {
                intent.putExtra("clean", false);
                System.out.println("===no clean");
            }
        } else {
            intent.putExtra("clean", false);
            System.out.println("===no clean");
        }
        // This request code is matched by the literal case in onActivityResult.
        startActivityForResult(intent, 1010);
    }

    /**
     * Sends the current teacher array as JSON text so the picker receives the existing choice; the
     * result comes back under REQUEST_CODE_TEACHER.
     */
    private void openSelectTeacher() {
        Intent intent = new Intent(context, CalendarSwitchTeacherActivity.class);
        if (teacherArray != null) {
            intent.putExtra("checkData", teacherArray.toString());
        }
        startActivityForResult(intent, REQUEST_CODE_TEACHER);
    }

    /**
     * Rebuilds selectedUserIds, selectedCodes and selectedSchoolIds from the picker result and
     * writes a short count summary into the recipient row.
     */
    private void handleSelectUserResult(Intent data) {
        Logger.info("=== userids: " + data.getIntegerArrayListExtra("userIds"));
        Logger.info("=== codes: " + data.getStringExtra("codes"));

        // Both are reset first so a picker result that omits users or codes clears the old choice
        // instead of keeping it.
        selectedUserIds = "";
        selectedCodes = "";
        ArrayList<String> userIds = data.getStringArrayListExtra("userIds");
        if (userIds == null) {
            userIds = new ArrayList<String>();
        }
        // Users picked through search live in the shared Selector singleton rather than the result
        // intent, so they are appended to the id list and added to the member count.
        JSONArray searchUserArr = Selector.getInstance().getSearchUser();
        int searchIds = data.getIntExtra("groupMemberSelect", 0);
        if (searchUserArr != null && searchUserArr.length() > 0) {
            for (int i = 0; i < searchUserArr.length(); i++) {
                JSONObject obj = searchUserArr.optJSONObject(i);
                if (obj != null) {
                    userIds.add(obj.optString("userid"));
                }
            }
            searchIds = searchIds + searchUserArr.length();
        }
        // Each id is followed by a comma and the last comma is then cut off: ["12","34"] gives
        // "12,34," and then "12,34".
        if (userIds.size() > 0) {
            selectedUserIds = "";
            for (String o : userIds) {
                selectedUserIds += o + ",";
            }
        }
        if (selectedUserIds != null && selectedUserIds.contains(",")) {
            selectedUserIds = selectedUserIds.substring(0, selectedUserIds.length() - 1);
        }

        // If the codes extra is missing or not valid JSON, codes stays null and selectedCodes
        // stays empty.
        JSONArray codes = null;
        try {
            codes = new JSONArray(data.getStringExtra("codes"));
            selectedCodes = codes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int gradeSize = 0;
        int classSize = 0;
        int groupSize = 0;
        String admin = "";
        // Counts group codes by type: 1 grade, 2 class, 3 group, and 4 sets the admin label once
        // however often it appears; other types are ignored.
        if (codes != null && codes.length() > 0) {
            for (int i = 0; i < codes.length(); i++) {
                JSONObject obj = codes.optJSONObject(i);
                if (obj != null) {
                    int type = obj.optInt("type");
                    switch (type) {
                        case 1:
                            gradeSize++;
                            break;
                        case 2:
                            classSize++;
                            break;
                        case 3:
                            groupSize++;
                            break;
                        case 4:
                            admin = getString(R.string.identify_admin);
                            break;
                    }
                }
            }
        }

        // School ids are read only when this activity was started with linkSchool set.
        ArrayList<String> schoolIds = null;
        if (getIntent().getBooleanExtra("linkSchool", false)) {
            schoolIds = data.getStringArrayListExtra("schoolIds");
            if (schoolIds != null && schoolIds.size() > 0) {
                selectedSchoolIds = "";
                for (String o : schoolIds) {
                    selectedSchoolIds += o + ",";
                }
            }
            System.out.println("------sd " + selectedSchoolIds);
        }
        // Any launch type other than 1 gives a single people count; type 1 lists each non-zero
        // count in a fixed order.
        int type = getIntent().getIntExtra("type", 1);

        // For 2 grades, 3 users and an admin code, the summary is 2 with the grade label, then 3
        // with the people label, then the admin label, each followed by a comma.
        String result = "";
        if (type != 1) {
            result = searchIds + getString(R.string.addnew_msg_select_people);
        } else {
            if (gradeSize != 0) {
                result = result + gradeSize + getString(R.string.addnew_msg_select_grade) + ",";
            }
            if (classSize != 0) {
                result = result + classSize + getString(R.string.addnew_msg_select_class) + ",";
            }
            if (groupSize != 0) {
                result = result + groupSize + getString(R.string.addnew_msg_select_group) + ",";
            }
            if (userIds.size() > 0) {
                result = result + userIds.size() + getString(R.string.addnew_msg_select_people) + ",";
            }
            if (schoolIds != null && schoolIds.size() > 0) {
                result = result + schoolIds.size() + getString(R.string.addnew_msg_select_school) + ",";
            }
            if (!"".equalsIgnoreCase(admin)) {
                result = result + admin + ",";
            }
        }
        // Drops the trailing comma left by the last appended part; an empty summary stays empty.
        if (result.endsWith(",")) {
            result = result.substring(0, result.lastIndexOf(","));
        }
        sendUserTv.setText(result);
    }

    /**
     * Hides the keyboard, then shows the subject popup at the bottom of the content layout.
     */
    private void showSubjectPopup() {
        CommonUtils.hideKeyboard(this);
        subjectPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // After 200 ms the window is dimmed to half alpha, but only if the popup is still showing,
        // so a quick dismissal does not leave the screen dimmed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!subjectPopup.isShowing()) {
                    return;
                }
                WindowManager.LayoutParams params2 = getWindow().getAttributes();
                params2.alpha = 0.5f;
                getWindow().setAttributes(params2);
            }
        }, 200);
    }


    /**
     * Finds every view before calling the setup methods below, since they all use these fields.
     */
    private void initView() {
        rightTv = findViewById(R.id.right_tv);
        titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.calendar_class_add);
        backBtn = findViewById(R.id.back_btn);
        nameItemLayout = findViewById(R.id.name_item_layout);
        nameEdit = findViewById(R.id.name_edit);
        subjectItemLayout = findViewById(R.id.suject_item_layout);
        subjectTv = findViewById(R.id.suject_tv);
        teacherItemLayout = findViewById(R.id.teacher_item_layout);
        teacherTv = findViewById(R.id.teacher_tv);
        sendUserItemLayout = findViewById(R.id.senduser_item_layout);
        sendUserTv = findViewById(R.id.senduser_tv);
        onlineSwitchLayout = findViewById(R.id.online_switch_layout);
        onlineSwitch = findViewById(R.id.online_switch);
        onlineAboutLayout = findViewById(R.id.online_about_layout);
        onlinePasteEdit = findViewById(R.id.online_paste_edit);
        onlineIdentifyTv = findViewById(R.id.online_identify_tv);
        meetingToolLayout = findViewById(R.id.meeting_tool_layout);
        meetingToolTv = findViewById(R.id.meeting_tool_tv);
        startDateLayout = findViewById(R.id.start_date_layout);
        startDateTv = findViewById(R.id.start_date_tv);
        endDateLayout = findViewById(R.id.end_date_layout);
        endDateTv = findViewById(R.id.end_date_tv);
        meetingIdLayout = findViewById(R.id.meeting_id_layout);
        meetingIdEdit = findViewById(R.id.meeting_id_edit);
        meetingPasswordLayout = findViewById(R.id.meeting_password_layout);
        meetingPasswordEdit = findViewById(R.id.meeting_password_edit);
        meetingLinkLayout = findViewById(R.id.meeting_link_layout);
        meetingLinkEdit = findViewById(R.id.meeting_link_edit);
        locationAboutLayout = findViewById(R.id.location_about_layout);
        calendarTypeLayout = findViewById(R.id.calendar_type_layout);
        calendarTypeTv = findViewById(R.id.calendar_type_tv);
        calendarDescTv = findViewById(R.id.calendar_desc_tv);

        // Backgrounds and listeners need the views above, and the closing toggle shows the section
        // that matches the switch's starting state.
        setItemBackgrounds();
        bindClickListeners();
        initSubjectPopup();
        toggleOnlineSection(onlineSwitch.isChecked());
    }

    //type - 1:白色背景背景，2：浅蓝色背景，3：浅蓝色圆角背景，4：蓝色按钮
    public Drawable createBackground(int type) {
        // Any type other than 1 to 4 falls through to a plain rounded drawable with the default
        // corner radius.
        Drawable background;
        switch (type) {
            case 1:
                background = DrawableUtils.createStrokeDrawable(this, cornerRadius, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
                break;
            case 2:
                background = DrawableUtils.createStrokeDrawable(this, cornerRadius, Color.parseColor("#EAF3FE"), Color.parseColor("#C2E2FF"), 3);
                break;
            case 3:
                background = DrawableUtils.createStrokeDrawable(this, 50, Color.parseColor("#EAF3FE"), Color.parseColor("#C2E2FF"), 3);
                break;
            case 4:
                background = DrawableUtils.createRoundDrawable(this, Color.parseColor("#1C84EC"), 50);
                break;
            default:
                background = DrawableUtils.createRoundDrawable(this, Color.WHITE, cornerRadius);
        }
        return background;
    }

    /**
     * Routes each tappable row to onClick; the name and meeting text fields are edited in place
     * and get no listener.
     */
    public void bindClickListeners() {
        backBtn.setOnClickListener(this);
        rightTv.setOnClickListener(this);
        subjectItemLayout.setOnClickListener(this);
        teacherItemLayout.setOnClickListener(this);
        sendUserItemLayout.setOnClickListener(this);//选用户
        onlineIdentifyTv.setOnClickListener(this);
        meetingToolLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        calendarTypeLayout.setOnClickListener(this);

        // Switching shows either the online meeting fields or the offline schedule row, never
        // both.
        onlineSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                toggleOnlineSection(isChecked);
            }
        });
    }

    /**
     * Passes the current schedule JSON, which is null before any choice, and expects the edited
     * JSON back under REQUEST_CODE_LOCATION.
     */
    public void openLocationSet() {
        Intent intent = new Intent(context, CalendarLocationSetActivity.class);
        intent.putExtra("selectDateJson", selectDateJson);
        startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    /**
     * The request id is read again from the launching intent's id extra; the reply arrives as
     * TaskType_Calendar_Get and goes to fillCalendarData.
     */
    public void requestCalendarDetail(String id) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createCalendarGetParams(getIntent().getStringExtra("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Checks name, subject, teachers and recipients in that order, stopping with a notice at the
     * first one missing, then adds either online meeting data or offline schedule data to a single
     * save request.
     */
    public void saveCalendar() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            openNoticeLink(getString(R.string.calendar_tips1));
            return;
        }
        if (TextUtils.isEmpty(subjectId)) {
            openNoticeLink(getString(R.string.calendar_tips2));
            return;
        }
        if (teacherArray == null || teacherArray.length() == 0) {
            openNoticeLink(getString(R.string.calendar_please_select_teacher));
            return;
        }
        // Recipients pass when either individual users or non-empty group codes exist; only when
        // both are missing is the notice shown.
        if (selectedUserIds == null || selectedUserIds.equalsIgnoreCase("")) {
            if (selectedCodes == null || selectedCodes.equalsIgnoreCase("") || selectedCodes.equalsIgnoreCase("[]")) {
                openNoticeLink(getResources().getString(R.string.addnew_msg_null_user));
                return;
            }
        }

        // The teacher ids are joined the same way as user ids: ids 7 and 9 give "7,9". The earlier
        // check makes sure at least one teacher exists before the last character is cut.
        String teacherIds = "";
        for (int i = 0; i < teacherArray.length(); i++) {
            JSONObject obj = teacherArray.optJSONObject(i);
            teacherIds += obj.optString("id") + ",";
        }
        teacherIds = teacherIds.substring(0, teacherIds.length() - 1);
        String selectObjectDes = sendUserTv.getText().toString();
        // A fixed type of 2 is sent with every save from this screen.
        int type = 2;
        // The shared fields are built first; each branch below then adds its own keys to the same
        // map.
        HashMap<String, Object> params = RequestParams.calendarSaveParams(name, subjectId, teacherIds, type, selectedCodes, selectedUserIds, selectObjectDes);
        if (onlineSwitch.isChecked()) {
            // Zero means no meeting tool was chosen; "other" is stored as -1 and passes.
            if (meetingType == 0) {
                openNoticeLink(getString(R.string.calendar_tips3));
                return;
            }
            if (startDate == null) {
                openNoticeLink(getString(R.string.calendar_tips8));
                return;
            }
            if (endDate == null) {
                openNoticeLink(getString(R.string.calendar_tips9));
                return;
            }
            String meetingId = meetingIdEdit.getText().toString();
            String meetingPassword = meetingPasswordEdit.getText().toString();
            String meetingLink = meetingLinkEdit.getText().toString();
            // Only the link is required, and the meeting id and password may be empty.
            if (TextUtils.isEmpty(meetingLink)) {
                openNoticeLink(getString(R.string.calendar_tips6));
                return;
            }
            // The meeting data travels twice: flat keys for the flag and type, and one JSON string
            // holding every meeting field.
            params.put("params_online", 1);
            params.put("params_meetingType", meetingType);
            JSONObject meeting = new JSONObject();
            try {
                meeting.put("meetingType", meetingType);
                meeting.put("meetingName", meetingToolTv.getText().toString());
                // The times are sent as the displayed text from the pickers or the server, not as
                // the stored Date objects.
                meeting.put("startTime", startDateTv.getText().toString());
                meeting.put("endTime", endDateTv.getText().toString());
                meeting.put("meetingId", meetingId);
                meeting.put("meetingPassword", meetingPassword);
                meeting.put("meetingUrl", meetingLink);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("params_meetingJson", meeting.toString());
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(params, this);
            return;
        }
        // Reached only when the switch is off; this path needs a schedule chosen on the schedule
        // screen.
        if (TextUtils.isEmpty(selectDateJson)) {
            openNoticeLink(getString(R.string.calendar_tips7));
            return;
        }
        params.put("params_online", 0);
        params.put("params_repeatType", repeatType);
        params.put("params_selectDateJson", selectDateJson);
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Shows the meeting tool bottom menu; each choice sets meetingType and the visible tool name.
     */
    public void showMeetingToolDialog() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, R.layout.dialog_cal_meeting_type);
        dialog.setItemSelectListener(new CommonBottomMenuDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                // The codes assigned here must match getMeetingTypeName, which turns a loaded code
                // back into the same label.
                switch (id) {
                    case R.id.dialog_voov:
                        meetingType = 1;
                        meetingToolTv.setText("VooV");
                        break;
                    case R.id.dialog_zoom:
                        meetingType = 2;
                        meetingToolTv.setText("Zoom");
                        break;
                    case R.id.dialog_microsoft:
                        meetingType = 3;
                        meetingToolTv.setText("Microsoft Teams");
                        break;
                    case R.id.dialog_google:
                        meetingType = 4;
                        meetingToolTv.setText("Google Meet");
                        break;
                    case R.id.dialog_other:
                        meetingType = -1;
                        meetingToolTv.setText(R.string.calendar_others);
                        break;
                    // Cancel only dismisses the dialog and leaves the current meetingType
                    // unchanged.
                    case R.id.dialog_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Fills the form from a loaded entry; a null object leaves the form as loadInitialData set it.
     */
    public void fillCalendarData(JSONObject obj) {
        if (obj != null) {
            // Clears the shared Selector singleton so search users from an earlier picker session
            // are not merged into this entry's recipients.
            Selector.getInstance().cleanSelect();
            nameEdit.setText(obj.optString("title"));
            subjectId = obj.optString("subjectId");
            subjectTv.setText(obj.optString("subjectName"));
            // A missing hostUserList leaves teacherArray null, so saving then asks for a teacher.
            teacherArray = obj.optJSONArray("hostUserList");
            String teacherString = "";
            if (teacherArray != null && teacherArray.length() > 0) {
                for (int i = 0; i < teacherArray.length(); i++) {
                    JSONObject de = teacherArray.optJSONObject(i);
                    teacherString = teacherString + de.optString("name") + ",";
                }
                if (!TextUtils.isEmpty(teacherString)) {
                    teacherString = teacherString.substring(0, teacherString.length() - 1);
                }
            }
            teacherTv.setText(teacherString);
            try {
                // Recipients are stored as a nested JSON string; if it cannot be parsed, the
                // earlier user and code values stay as they were.
                JSONObject object2 = new JSONObject(obj.optString("selectObjectJson"));
                selectedCodes = object2.optString("codes");
                selectedUserIds = object2.optString("userids");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUserTv.setText(obj.optString("selectObjectDes"));
            // The online flag decides which section's fields get filled, and the switch is set to
            // match.
            if (obj.optInt("online") == 1) {//线上
                onlineSwitch.setChecked(true);
                try {
                    JSONObject object = new JSONObject(obj.optString("meetingJson"));
                    meetingType = object.optInt("meetingType");
                    meetingToolTv.setText(getMeetingTypeName(meetingType));
                    // The Date fields are parsed from the same text that is displayed, so the
                    // pickers and saveCalendar see the loaded times.
                    startDate = CommonUtils.parseDateMinute(object.optString("startTime"));
                    startDateTv.setText(object.optString("startTime"));
                    endDate = CommonUtils.parseDateMinute(object.optString("endTime"));
                    endDateTv.setText(object.optString("endTime"));
                    meetingIdEdit.setText(object.optString("meetingId"));
                    meetingPasswordEdit.setText(object.optString("meetingPassword"));
                    meetingLinkEdit.setText(object.optString("meetingUrl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {//线下
                onlineSwitch.setChecked(false);
                // For offline entries the stored schedule JSON is kept as-is apart from
                // repeatType.
                selectDateJson = obj.optString("selectDateJson");
                repeatType = obj.optInt("repeatType");
                switch (repeatType) {
                    case 1:
                        calendarTypeTv.setText(R.string.calendar_one_time);
                        break;
                    case 2:
                        calendarTypeTv.setText(R.string.calendar_multi_day_event);
                        break;
                    case 3:
                        calendarTypeTv.setText(R.string.calendar_repeat_weekly);
                        break;
                }
                try {
                    JSONObject object = new JSONObject(selectDateJson);
                    // repeatType is copied into the schedule JSON so that reopening the schedule
                    // screen and saving again see the same shape that setRepeatInfo produces.
                    object.put("repeatType", repeatType);
                    selectDateJson = object.toString();
                    calendarDescTv.setVisibility(View.VISIBLE);
                    // Shows the description that setRepeatInfo stored under "text" when the entry
                    // was saved.
                    calendarDescTv.setText(object.optString("text"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps exactly one of the two sections visible; the hidden one uses GONE, so it takes no
     * layout space.
     */
    public void toggleOnlineSection(boolean online) {
        if (online) {
            onlineAboutLayout.setVisibility(View.VISIBLE);
            locationAboutLayout.setVisibility(View.GONE);
        } else {
            onlineAboutLayout.setVisibility(View.GONE);
            locationAboutLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the server's parse of a pasted invitation; a null reply changes nothing.
     */
    public void fillMeetingInfo(JSONObject obj) {
        if (obj == null) return;
        meetingToolTv.setText(obj.optString("meetingName"));
        meetingType = obj.optInt("meetingType");
        String start = obj.optString("startTime");
        // An empty start or end time clears both the Date and the label, so an old value cannot
        // survive a new paste.
        if (!TextUtils.isEmpty(start)) {
            startDate = CommonUtils.parseDateMinute(start);
            startDateTv.setText(start);
        } else {
            startDate = null;
            startDateTv.setText("");
        }
        String end = obj.optString("endTime");
        if (!TextUtils.isEmpty(end)) {
            endDate = CommonUtils.parseDateMinute(end);
            endDateTv.setText(end);
        } else {
            endDate = null;
            endDateTv.setText("");
        }
        meetingIdEdit.setText(obj.optString("meetingId"));
        meetingPasswordEdit.setText(obj.optString("meetingPassword"));
        meetingLinkEdit.setText(obj.optString("meetingUrl"));
    }

    /**
     * Maps a stored meeting code back to the label shown by the dialog; any unknown code,
     * including 0, gives an empty string.
     */
    public String getMeetingTypeName(int id) {
        String name = "";
        switch (id) {
            case 1:
                name = "VooV";
                break;
            case 2:
                name = "Zoom";
                break;
            case 3:
                name = "Microsoft Teams";
                break;
            case 4:
                name = "Google Meet";
                break;
            case -1:
                name = getString(R.string.calendar_others);
                break;
        }
        return name;
    }

    /**
     * Stores the schedule JSON returned by the schedule screen, builds a readable description from
     * it, and writes that description back into the JSON under "text".
     */
    public void setRepeatInfo(String result) {
        selectDateJson = result;
        try {
            JSONObject object = new JSONObject(selectDateJson);
            repeatType = object.optInt("repeatType");
            String intro = "";
            switch (repeatType) {
                case 1:
                    intro = getString(R.string.calendar_one_time);
                    break;
                case 2:
                    intro = getString(R.string.calendar_multi_day_event);
                    break;
                case 3:
                    intro = getString(R.string.calendar_repeat_weekly);
                    break;
            }
            calendarTypeTv.setText(intro);
            String des = "";
            // Single and multi-day schedules list their dates: two dates A and B give the mode
            // label, a newline, the date label, then "A、B" once the trailing separator is removed.
            if (repeatType == 1 || repeatType == 2) {
                String dateText = intro + "\n" + getString(R.string.calendar_date) + "：";
                JSONArray dates = object.optJSONArray("dates");
                for (int i = 0; i < dates.length(); i++) {
                    JSONObject obj = dates.optJSONObject(i);
                    dateText = dateText + obj.optString("date") + "、";
                }
                dateText = dateText.substring(0, dateText.length() - 1) + "\n";
                dateText = dateText + getString(R.string.calendar_time) + "：";
                // For timed events only the first date's start and end times are shown, written as
                // "start - end".
                int allDay = object.optInt("allDay");
                if (allDay == 1) {
                    dateText = dateText + getString(R.string.calendar_all_day);
                } else {
                    JSONObject obj = dates.optJSONObject(0);
                    dateText = dateText + obj.optString("startTime") + " - " + obj.optString("endTime");
                }
                des = dateText;
            } else {
                // Repeat type 3, or any other value, gets one line per weekday entry; the week
                // number indexes a localized weekday array.
                String dateText = intro + "\n";
                JSONArray weeks = object.optJSONArray("weeks");
                for (int i = 0; i < weeks.length(); i++) {
                    JSONObject obj = weeks.optJSONObject(i);
                    if (RequestParams.isChineseLocale(context)) {
                        String[] weekTexts = getResources().getStringArray(R.array.weeks);
                        dateText = dateText + getString(R.string.calendar_every) + weekTexts[obj.optInt("week")] + ":" + obj.optString("startTime") + " " + getString(R.string.calendar_to) + " " + obj.optString("endTime") + "\n";
                    } else {
                        String[] weekTexts = getResources().getStringArray(R.array.weeks2);
                        dateText = dateText + getString(R.string.calendar_every) + " " + weekTexts[obj.optInt("week")] + ":" + obj.optString("startTime") + " " + getString(R.string.calendar_to) + " " + obj.optString("endTime") + "\n";
                    }
                }
                dateText = dateText + getString(R.string.calendar_start_date) + ":" + object.optString("startDate") + "\n";
                // An empty end date shows the end-of-semester label in place of a date.
                if (TextUtils.isEmpty(object.optString("endDate"))) {
                    dateText = dateText + getString(R.string.calendar_repeat_until) + ":" + getString(R.string.calendar_end_semester);
                } else {
                    dateText = dateText + getString(R.string.calendar_repeat_until) + ":" + object.optString("endDate");
                }
                des = dateText;
            }
            calendarDescTv.setVisibility(View.VISIBLE);
            calendarDescTv.setText(des);
            // The description goes back into the JSON so that it is saved with the entry and shown
            // again by fillCalendarData on reload.
            object.put("text", des);
            selectDateJson = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array becomes empty so that the popup's item clicks never index a null subjectArray.
     */
    public void setSubjects(JSONArray array) {
        if (array == null) {
            array = new JSONArray();
        }
        subjectArray = array;
        subjectAdapter.setData(array);
    }

    /**
     * Parses the teacher picker's JSON array; if parsing fails, the previous teachers and label
     * are kept, because the assignment only runs on success.
     */
    public void setTeachers(String result) {
        try {
            teacherArray = new JSONArray(result);
            String teacherString = "";
            for (int i = 0; i < teacherArray.length(); i++) {
                JSONObject de = teacherArray.optJSONObject(i);
                teacherString = teacherString + de.optString("name") + "，";
            }
            // Cuts the trailing separator, and an empty list gives an empty label.
            teacherTv.setText(teacherString.isEmpty() ? "" : teacherString.substring(0, teacherString.length() - 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An end time can be picked only after a start time exists.
     */
    public void showEndDatePicker() {
        if (startDate == null) {
            ToastUtils.show(getString(R.string.meeting_start_time_tip));
            return;
        }
        CommonUtils.hideKeyboard(this);

        // The picker opens at the current end time, or at the current time when none has been set.
        Calendar s = Calendar.getInstance();
        if (endDate != null) {
            s.setTime(endDate);
        }

        // Rejects any end at or before the start, so an end equal to the start is refused.
        new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> {
            if (date.getTime() <= startDate.getTime()) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }
            // The picker's columns show year, month, day, hour and minute but hide seconds, so the
            // formatted text is also compared; matching the start text is treated as equal and
            // refused.
            if (startDateTv.getText().toString().equals(CommonUtils.formatDateTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }
            endDate = date;
            endDateTv.setText(CommonUtils.formatDateTime(date));
        }).setType(new boolean[]{true, true, true, true, true, false}).setDate(s).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build().show();
    }

    /**
     * Unlike the end picker this needs no earlier choice; the range check only applies once an end
     * exists.
     */
    public void showStartDatePicker() {
        CommonUtils.hideKeyboard(this);

        Calendar s = Calendar.getInstance();
        if (startDate != null) {
            s.setTime(startDate);
        }

        new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> {
            // A start at or after an existing end is refused, which keeps startDate before endDate
            // in either picking order.
            if (endDate != null) {
                if (date.getTime() >= endDate.getTime()) {
                    ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                    return;
                }
            }
            if (endDateTv.getText().toString().equals(CommonUtils.formatDateTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }
            startDate = date;
            startDateTv.setText(CommonUtils.formatDateTime(date));
        }).setType(new boolean[]{true, true, true, true, true, false}).setDate(s).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build().show();
    }

    /**
     * Handles replies from every request started here: errors show their message, and JSON replies
     * go to the matching form method for their task type.
     */
    @Override
    public void onResult2(ApiTask.TaskType task, Object data) {
        super.onResult2(task, data);
        // Removed for every reply, including the subject list that never showed a loading dialog.
        removeDialog(DIALOG_LOADING);
        if (data instanceof Error) {
            openNoticeLink(((Error) data).getMessage());
        } else {
            JSONObject json = null;
            if (data instanceof JSONObject) {
                json = (JSONObject) data;
            }
            // Anything that is neither an Error nor a JSONObject is ignored without notice.
            if (json != null) {
                switch (task) {
                    // A successful save closes the screen right away.
                    case TaskType_Calendar_Save:
                        ToastUtils.show(getString(R.string.calendar_added_success));
                        finish();
                        break;
                    case TaskType_School_Subjects:
                        setSubjects(json.optJSONArray("data"));
                        break;
                    case TaskType_Calendar_Analysis_Meeting_Info:
                        fillMeetingInfo(json);
                        break;
                    case TaskType_Calendar_Get:
                        fillCalendarData(json);
                        break;
                }
            }
        }
    }

    /**
     * Ignores cancelled results and results without data, so the form keeps its old values when a
     * picker is backed out of.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1010:                  // 选人
                    handleSelectUserResult(data);
                    break;
                case REQUEST_CODE_TEACHER:
                    setTeachers(data.getStringExtra("data"));
                    break;
                case REQUEST_CODE_LOCATION:
                    setRepeatInfo(data.getStringExtra("selectDateJson"));
                    break;
            }
        }
    }

    /**
     * Every listener set in bindClickListeners arrives here and is dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_tv:
                saveCalendar();
                break;
            case R.id.suject_item_layout:
                showSubjectPopup();
                break;
            case R.id.teacher_item_layout:
                openSelectTeacher();
                break;
            case R.id.senduser_item_layout:
                openSelectUser();
                break;
            case R.id.online_identify_tv:
                requestOnlineMeeting();
                break;
            case R.id.meeting_tool_layout:
                showMeetingToolDialog();
                break;
            case R.id.start_date_layout:
                showStartDatePicker();
                break;
            case R.id.end_date_layout:
                showEndDatePicker();
                break;
            case R.id.calendar_type_layout:
                openLocationSet();
                break;
        }
    }

    /**
     * Sets the layout and top padding colour first, since the later steps all look up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_add);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        // initView must run before loadInitialData, which writes to the teacher label; the subject
        // request goes last and fills the popup when its reply arrives.
        initView();
        loadInitialData();
        requestSubjects();
    }
}
