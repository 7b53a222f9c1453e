/*
 * Lets the user write a comment on an activity and send it to the server, either picking a lesson
 * (add mode) or commenting on an existing dynamic (edit mode). onCreate must call loadIntentData
 * before initView, because initView reads the group, activity and dynamic JSON that loadIntentData
 * takes from LessonCache. The lesson box opens a picker that sets lessonId, and the send button
 * calls submitComment, which starts a request. The reply comes back in onResult2, which on success
 * posts an EventBus event, shows a dialog, then returns RESULT_OK and closes.
 */
package com.calberio.ai.dreamstarter;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动评论添加页
 *
 */
public class DreamStarterAddCommentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "pageType" intent extra, falling back to PAGE_TYPE_ADD; it decides which views
     * are shown and whether submitComment takes lessonId and dynamicId from dynamicInfo.
     */
    private int pageType;//1评论新增页   2动态评论页
    public static final int PAGE_TYPE_ADD = 1;
    public static final int PAGE_TYPE_EDIT = 2;

    /**
     * All three are filled from LessonCache in loadIntentData; initView and the other methods read
     * them directly, so they must be set before initView runs.
     */
    private JSONObject groupInfo = null;
    private JSONObject activityInfo = null;
    private JSONObject dynamicInfo = null;

    private TextView titleText;
    private TextView sendText;
    private TextView groupText;
    private TextView activityText;
    private TextView dynamicText;
    private TextView teacherNameText;
    private TextView lessonNameText;
    private LinearLayout lessonLayout;
    private TextView lessonTitleText;
    private TextView lessonText;
    private EditText contentEdit;

    /**
     * Starts as "0", the same id the picker's "all" entry carries, so sending in add mode without
     * picking a lesson submits lesson "0".
     */
    private String lessonId = "0";

    private void initView() {
        titleText = findViewById(R.id.title_tv);
        sendText = findViewById(R.id.send_tv);
        groupText = findViewById(R.id.group_tv);
        activityText = findViewById(R.id.activity_tv);
        dynamicText = findViewById(R.id.dynamic_tv);
        teacherNameText = findViewById(R.id.teacher_name_tv);
        lessonNameText = findViewById(R.id.lesson_name_tv);

        lessonLayout = findViewById(R.id.lesson_layout);
        lessonText = findViewById(R.id.lesson_tv);
        lessonTitleText = findViewById(R.id.lesson_title_tv);
        contentEdit = findViewById(R.id.content_edit);

        sendText.setVisibility(View.VISIBLE);
        sendText.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#2F9AF2"), 50));
        sendText.setOnClickListener(this);

        groupText.setText(groupInfo.optString("groupsName"));
        activityText.setText(activityInfo.optString("name"));
        titleText.setText(R.string.ds_comment_add);

        // Edit mode hides the lesson picker and shows the dynamic's content, teacher and lesson
        // name; add mode does the reverse and makes the lesson box clickable. The title is
        // ds_comment_add in both modes.
        if (pageType == PAGE_TYPE_EDIT) {
            lessonTitleText.setVisibility(View.GONE);
            lessonText.setVisibility(View.GONE);
            lessonLayout.setVisibility(View.GONE);
            dynamicText.setVisibility(View.VISIBLE);
            teacherNameText.setVisibility(View.VISIBLE);
            lessonNameText.setVisibility(View.VISIBLE);

            dynamicText.setText(dynamicInfo.optString("content"));
            teacherNameText.setText(dynamicInfo.optString("lessonUserName"));
            lessonNameText.setText(dynamicInfo.optString("lessonName"));
        } else {
            lessonTitleText.setVisibility(View.VISIBLE);
            lessonText.setVisibility(View.VISIBLE);
            lessonLayout.setVisibility(View.VISIBLE);
            dynamicText.setVisibility(View.GONE);
            teacherNameText.setVisibility(View.GONE);
            lessonNameText.setVisibility(View.GONE);
            lessonLayout.setBackground(DrawableUtils.createRoundRectStrokeDrawable(context, 8, Color.WHITE, Color.parseColor("#EDEDED"), 2));
            lessonLayout.setOnClickListener(this);
        }
    }

    private void loadIntentData() {
        pageType = getIntent().getIntExtra("pageType", PAGE_TYPE_ADD);
        groupInfo = LessonCache.getUserInfo();
        activityInfo = LessonCache.getLessonInfo();
        dynamicInfo = LessonCache.getCourseInfo();
    }

    /**
     * Empty text shows a notice and sends nothing. In edit mode lessonId and dynamicId are
     * overwritten from dynamicInfo, so any picker choice is ignored; in add mode dynamicId stays
     * empty.
     */
    private void submitComment() {
        String content = contentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            openNoticeLink(getString(R.string.ds_tips1));
            return;
        }
        String activityId = activityInfo.optString("id");
        String dynamicId = "";
        if (pageType == PAGE_TYPE_EDIT) {
            lessonId = dynamicInfo.optString("activityLessonId");
            dynamicId = dynamicInfo.optString("id");
        }
        // The loading dialog stays up until onResult2 removes it, whether the request succeeds or
        // fails.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createActivityCommentSaveParams(activityId, lessonId, dynamicId, content);
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Builds the picker rows from the activity's lessons, dropping those with lessonStatus 2, and
     * puts a synthetic "all" entry with id 0 at index 0. Picker indexes therefore map straight
     * onto lessons. For example, statuses [1, 2, 0] give [all, first, third], and choosing index 2
     * sets lessonId to the third lesson's id.
     */
    private void showLessonPicker() {
        List lessons = new ArrayList();
        JSONArray lessonList = activityInfo.optJSONArray("lessonList");
        JSONArray tempLessonList = new JSONArray();
        if (lessonList != null) {
            for (int i = 0; i < lessonList.length(); i++) {
                if (lessonList.optJSONObject(i).optInt("lessonStatus") != 2) {
                    tempLessonList.put(lessonList.optJSONObject(i));
                }
            }
        }
        // put can throw a checked JSONException; if it does, the stack trace is printed and the
        // list may lack the "all" entry.
        try {
            JSONObject allObj = new JSONObject();
            allObj.put("id", 0);
            allObj.put("lessonName", getString(R.string.eshop_all));
            lessons.add(allObj);
            for (int i = 0; i < tempLessonList.length(); i++) {
                lessons.add(tempLessonList.optJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OptionsPickerView pickerView = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(context, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject pickObj = (JSONObject) lessons.get(options1);
                // Entries with no startTime, such as the "all" entry, show only the name. Others
                // show "name：start - end" with a full-width colon, while the picker rows below use
                // an ASCII colon.
                if (TextUtils.isEmpty(pickObj.optString("startTime"))) {
                    lessonText.setText(pickObj.optString("lessonName"));
                } else {
                    lessonText.setText(pickObj.optString("lessonName") + "：" + pickObj.optString("startTime") + " - " + pickObj.optString("endTime"));
                }
                lessonId = pickObj.optString("id");
            }
        }).setCancelText(getString(R.string.cancel)).
                setSubmitText(getString(R.string.confirm)).build();
        // Labels are added in the same order as lessons, so the index the picker reports picks the
        // matching JSON object.
        List lessonNames = new ArrayList();
        for (int i = 0; i < lessons.size(); i++) {
            JSONObject lessonObj = (JSONObject) lessons.get(i);
            if (TextUtils.isEmpty(lessonObj.optString("startTime"))) {
                lessonNames.add(lessonObj.optString("lessonName"));
            } else {
                lessonNames.add(lessonObj.optString("lessonName") + ":" + lessonObj.optString("startTime") + " - " + lessonObj.optString("endTime"));
            }
        }
        pickerView.setPicker(lessonNames);
        pickerView.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_add_comment);
        loadIntentData();
        initView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object resultData) {
        super.onResult2(taskType, resultData);
        removeDialog(DIALOG_LOADING);
        // A failed request arrives as an Error whose message is shown. Results that are not JSON
        // are ignored.
        if (resultData instanceof Error) {
            openNoticeLink(((Error) resultData).getMessage());
            return;
        }
        JSONObject jsonObj = resultData instanceof JSONObject ? (JSONObject) resultData : null;
        if (jsonObj == null) return;
        switch (taskType) {
            case TaskType_DSLA_Activity_Comment_Save:
                // The event is posted before the dialog so that other screens listening for
                // Event_DS_Comment_Edit can refresh. RESULT_OK is set only when the user confirms
                // the dialog.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Comment_Edit, getClass()));
                showMessageDialog(getString(R.string.ds_release_success), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lesson_layout:
                showLessonPicker();
                break;
            case R.id.send_tv:
                submitComment();
                break;
        }
    }
}
