/*
 * Shows the account's master students, each with a switch for one permission chosen by the
 * pageType extra: sharing, IM, video barrage, daily comments, diary posting or diary replies.
 * Flipping a switch sends a change-permissions request in which only that permission's slot
 * carries a value, and queues the student id and value. Each response takes the oldest queued
 * pair. On success it writes the value into the matching student's JSON and saves the whole user
 * info object. The pageType also picks the title and the JSON key each row reads for its starting
 * switch state.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.SwitchButton;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.widget.BaseAdapter;

import java.util.ArrayDeque;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareImSwitchActivity extends BaseActivity {

    /**
     * Values passed as the pageType extra via createIntent; each one picks a title, a request
     * argument slot and a student JSON key.
     */
    public static final int TYPE_SHARE = 1;
    public static final int TYPE_IM = 2;
    public static final int TYPE_VOD_BARRAGE = 3;
    public static final int TYPE_DAILY_COMMENT = 4;
    public static final int TYPE_DIARY_ADD = 5;
    public static final int TYPE_DIARY_REPLY = 6;

    /**
     * Read once in onCreate with default 0, which matches no type, so such a screen sends no
     * requests and shows every switch off.
     */
    private int pageType;

    /**
     * Students kept by loadMasterStudents; the objects are the same ones held in classInfo's
     * students array, so edits here also change classInfo.
     */
    private JSONArray masterStudents;

    private ListView listView;
    private BaseAdapter adapter;

    /**
     * User info loaded from RequestParams; after a successful change it is saved back whole.
     */
    private JSONObject classInfo;

    /**
     * Toggles awaiting a reply are queued in send order; each permission response takes the oldest
     * into this student and value before applying it.
     */
    private String userId;
    private int switchValue;
    private final ArrayDeque<String> pendingUserIds = new ArrayDeque<>();
    private final ArrayDeque<Integer> pendingValues = new ArrayDeque<>();

    /**
     * Maps on to 1 and off to 2, and puts that value only in the argument slot for the current
     * pageType, leaving 0 in the rest. Example: on the IM page, turning a switch off sends
     * (userId, 2, 0, 0, 0, 0, 0).
     */
    private void updateSwitch(String userId, boolean isOn) {
        // These fields are overwritten when a reply is dequeued in onResult2; the queues, not
        // these fields, pair each reply with its request.
        this.userId = userId;
        int val = isOn ? 1 : 2;
        this.switchValue = val;
        HashMap<String, Object> massageParams = null;
        switch (pageType) {
            case TYPE_SHARE:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, 0, val, 0,0,0,0);
                break;
            case TYPE_VOD_BARRAGE:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, 0, 0, val,0,0,0);
                break;
            case TYPE_IM:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, val, 0, 0,0,0,0);
                break;
            case TYPE_DAILY_COMMENT:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, 0, 0, 0,val,0,0);
                break;
            case TYPE_DIARY_ADD:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, 0, 0, 0,0,val,0);
                break;
            case TYPE_DIARY_REPLY:
                massageParams = RequestParams.changeStudentPermissionsParams(userId, 0, 0, 0,0,0,val);
                break;
        }
        // The pair is queued before the task starts, so it is already waiting when the matching
        // response arrives.
        if (massageParams != null) {
            pendingUserIds.offer(userId);
            pendingValues.offer(val);
            RequestParams.getInstance(this.context).startTask(massageParams, this);
        }
    }

    private void initView() {
        TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
        switch (pageType) {
            case TYPE_SHARE:
                titleView.setText(R.string.account_share_swtich);
                break;
            case TYPE_IM:
                titleView.setText(R.string.account_im_switch);
                break;
            case TYPE_VOD_BARRAGE:
                titleView.setText(R.string.account_vod_barrage_switch);
                break;
            case TYPE_DAILY_COMMENT:
                titleView.setText(R.string.account_daily_comment_switch);
                break;
            case TYPE_DIARY_ADD:
                titleView.setText(R.string.account_diary_add_switch);
                break;
            case TYPE_DIARY_REPLY:
                titleView.setText(R.string.account_diary_reply_switch);
                break;
        }
        listView = this.findViewById(R.id.listView);
        // Each call inflates a fresh row with no recycling, so no earlier listener stays attached
        // to a reused switch.
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View ret = View.inflate(ShareImSwitchActivity.this.context, R.layout.listcell_function_user_list, null);
                final JSONObject student = masterStudents.optJSONObject(position);
                if (student != null) {
                    TextView schoolTv = (TextView) ret.findViewById(R.id.school);
                    TextView nameTv = (TextView) ret.findViewById(R.id.name);
                    ImageView header = (ImageView) ret.findViewById(R.id.user_header);

                    ImageLoader2.loadImage(student.optString("head_img"), header, ImageLoader2.STYLE_HEAD);

                    String txt;
                    // A Chinese locale shows name_zh; other locales prefer name_en and fall back
                    // to name_zh when it is empty. Both append " - " and the class short name.
                    if (RequestParams.isChineseLocale(ShareImSwitchActivity.this.context)) {
                        txt = student.optString("name_zh") + " - " + student.optString("class_shortname");
                    } else {
                        if (student.optString("name_en").equalsIgnoreCase("")) {
                            txt = student.optString("name_zh") + " - " + student.optString("class_shortname");
                        } else {
                            txt = student.optString("name_en") + " - " + student.optString("class_shortname");
                        }
                    }

                    nameTv.setTextColor(Color.parseColor("#2a2a2a"));
                    schoolTv.setText(student.optString("school_name"));
                    schoolTv.setVisibility(View.VISIBLE);
                    ret.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    nameTv.setText(txt);
                    SwitchButton switchview = (SwitchButton) ret.findViewById(R.id.switchview);
                    switchview.setVisibility(View.VISIBLE);
                    // Stays empty for an unknown pageType; optInt on a missing key gives 0, so the
                    // switch shows off.
                    String boolKey = "";
                    switch (pageType) {
                        case TYPE_SHARE:
                            boolKey = "shareOn";
                            break;
                        case TYPE_VOD_BARRAGE:
                            boolKey = "vodBarrageOn";
                            break;
                        case TYPE_IM:
                            boolKey = "imOn";
                            break;
                        case TYPE_DAILY_COMMENT:
                            boolKey = "dailyCommentOn";
                            break;
                        case TYPE_DIARY_ADD:
                            boolKey = "diaryAddOn";
                            break;
                        case TYPE_DIARY_REPLY:
                            boolKey = "diaryReplyOn";
                            break;
                    }
                    // Only 1 counts as on; 2, the value stored when switched off, and a missing
                    // key both show off. The listener is attached after this call, so restoring
                    // the state here sends no request.
                    switchview.setChecked(student.optInt(boolKey) == 1);
                    switchview.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                            updateSwitch(student.optString("userid"), isChecked);
                        }
                    });
                }
                return ret;
            }
        };
        listView.setAdapter(adapter);
        // Runs after the adapter exists because loadMasterStudents hands its result to
        // adapter.setData.
        loadMasterStudents();
    }

    /**
     * Builds the launch intent; the pageType given selects one of the TYPE_ constants above.
     */
    public static Intent createIntent(Context context, int pageType) {
        Intent intent = new Intent(context, ShareImSwitchActivity.class);
        intent.putExtra("pageType", pageType);
        return intent;
    }

    // 只保留主账号的学生
    private void loadMasterStudents() {
        // Starts empty on every call; a student is kept only when its "ismaster" string is "1",
        // and non-object entries are skipped.
        masterStudents = new JSONArray();
        classInfo = RequestParams.getInstance(context).loadUserInfo();
        JSONArray allStudents = new JSONArray();
        if (classInfo != null && classInfo.has("students")) {
            allStudents = classInfo.optJSONArray("students");
        }

        if (allStudents != null && allStudents.length() > 0) {
            for (int i = 0; i < allStudents.length(); i++) {
                JSONObject student = allStudents.optJSONObject(i);
                if (student != null && student.optString("ismaster").equalsIgnoreCase("1")) {
                    masterStudents.put(student);
                }
            }
        }
        adapter.setData(masterStudents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_im_switch);
        pageType = getIntent().getIntExtra("pageType", 0);
        initView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The pair is dequeued before the error check, so a failed request still consumes its own
        // entry and later replies stay matched with their toggles. Replies of other task types
        // leave the queues untouched.
        if (taskType == ApiTask.TaskType.TaskType_User_ChangeStudentPermissions && !pendingUserIds.isEmpty()) {
            userId = pendingUserIds.poll();
            switchValue = pendingValues.poll();
        }
        // An error shows its message and leaves the stored student JSON unchanged.
        if (result instanceof Error) {
            this.openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }
        if (object == null) {
            return;
        }

        switch (taskType) {
            case TaskType_User_ChangeStudentPermissions:
                // Each master student with the dequeued id gets the new value under the current
                // page's key, so the next row bind shows it.
                for (int i = 0; i < masterStudents.length(); i++) {
                    if (userId.equals(masterStudents.optJSONObject(i).optString("userid"))) {
                        try {
                            switch (pageType) {
                                case TYPE_SHARE:
                                    masterStudents.optJSONObject(i).put("shareOn", switchValue);
                                    break;
                                case TYPE_VOD_BARRAGE:
                                    masterStudents.optJSONObject(i).put("vodBarrageOn", switchValue);
                                    break;
                                case TYPE_IM:
                                    masterStudents.optJSONObject(i).put("imOn", switchValue);
                                    break;
                                case TYPE_DAILY_COMMENT:
                                    masterStudents.optJSONObject(i).put("dailyCommentOn", switchValue);
                                    break;
                                case TYPE_DIARY_ADD:
                                    masterStudents.optJSONObject(i).put("diaryAddOn", switchValue);
                                    break;
                                case TYPE_DIARY_REPLY:
                                    masterStudents.optJSONObject(i).put("diaryReplyOn", switchValue);
                                    break;
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
                // Because masterStudents shares its objects with classInfo, saving classInfo
                // stores the updated flag.
                RequestParams.getInstance(context).setUserInfo(classInfo);
                break;
        }
    }
}
