/*
 * Creates or edits a "dynamic": a text post tied to one lesson of an activity, with a horizontal
 * strip of media, saved either as published or as draft. onCreate runs loadIntentData, initView
 * and initRecycler in that order. loadIntentData fills mediaList before initRecycler hands it to
 * MediaGridAdapter: from the intent in add mode, or as an empty list in edit mode, where it also
 * starts a detail request. Server replies land in onResult2, where the detail fills the form and a
 * successful save posts an EventBus event and closes. The adapter's list is the working media set:
 * results from the media editor replace it, and collect-change events update it in place.
 */
package com.calberio.ai.dreamstarter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.dreamstarter.util.SpaceItemDecoration;
import com.calberio.ai.photoalbum.bean.MediaBean;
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

import com.utils.DensityUtils;

/**
 * 添加/编辑动态
 *
 */
public class DreamStarterAddDynamicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Handed to the adapter in initRecycler. It is later reassigned from the adapter's data in
     * saveDynamic and from the media editor's result in onActivityResult.
     */
    private ArrayList<MediaBean> mediaList;
    private RecyclerView recyclerView;
    private MediaGridAdapter mediaAdapter;
    /**
     * Request code for DreamStarterEditMediaActivity; onActivityResult only accepts results that
     * carry this code.
     */
    private final int mediaRequestCode = 101;

    private TextView activityText;
    private TextView groupText;
    private EditText contentEdit;
    private LinearLayout lessonLayout;
    private TextView lessonText;
    private TextView saveDraftText;
    private TextView savePublishText;

    /**
     * Loaded from LessonCache in loadIntentData. In edit mode, fillDynamicDetail replaces
     * dynamicInfo with the fetched detail, and saveDynamic then takes its id from that detail.
     */
    private JSONObject groupInfo = null;
    private JSONObject activityInfo = null;
    private JSONObject dynamicInfo = null;
    /**
     * Stays null until a lesson is known. Add mode presets it from LessonCache.getUnfinishedLesson
     * in initView, edit mode takes the detail's activityLessonId, and the picker overwrites it.
     * saveDynamic refuses to send while it is empty.
     */
    private String lessonId;
    /**
     * Set in onClick just before each saveDynamic call and sent unchanged in the save request.
     */
    private int saveStatus;//1发布  2草稿
    /**
     * This field is also the default passed to getIntExtra. An intent without "pageType" therefore
     * yields 0, which is not PAGE_TYPE_ADD and so takes the edit path in loadIntentData.
     */
    private int pageType;
    public static final int PAGE_TYPE_ADD = 1;
    public static final int PAGE_TYPE_EDIT = 2;

    /**
     * Checks run in a fixed order: a lesson must be chosen, at least one media item must exist,
     * then every item is turned into JSON, and at least one must be marked as cover. The loading
     * dialog appears only after all checks pass. For example, two images with only the second
     * marked as cover give isCover values 0 and 1, and the request is sent. With no cover,
     * ds_tips6 is shown and nothing is sent.
     */
    private void saveDynamic() {
        String content = contentEdit.getText().toString();
        mediaList = mediaAdapter.getData();
        if (TextUtils.isEmpty(lessonId)) {
            openNoticeLink(getString(R.string.ds_tips4));
            return;
        }
        if (mediaList == null || mediaList.size() == 0) {
            openNoticeLink(getString(R.string.ds_tips5));
            return;
        }
        String activityId = activityInfo.optString("id");
        JSONArray resourceArray = new JSONArray();
        JSONObject resourceObj = null;
        MediaBean mediaBean = null;
        boolean hasCover = false;
        for (int i = 0; i < mediaList.size(); i++) {
            mediaBean = mediaList.get(i);
            resourceObj = new JSONObject();
            try {
                resourceObj.put("id", mediaBean.getId());
                resourceObj.put("url", mediaBean.getUrl());
                int dataType = mediaBean.getDataType();
                mediaBean.getFile();
                resourceObj.put("dataType", dataType);
                if (mediaBean.isCover()) {
                    hasCover = true;
                }
                // Boolean flags are sent as 1 or 0. fillDynamicDetail reads them back by comparing
                // with 1.
                resourceObj.put("isCover", mediaBean.isCover() ? 1 : 0);
                resourceObj.put("isCollect", mediaBean.isCollect() ? 1 : 0);
                resourceObj.put("fileName", mediaBean.getFileName());
                resourceObj.put("sort", mediaBean.getSort());
                // Only items with dataType 2 carry duration and coverImg; other types omit both
                // keys.
                if (dataType == 2) {
                    resourceObj.put("duration", mediaBean.getDuration());
                    resourceObj.put("coverImg", mediaBean.getCoverImg());
                }
                resourceArray.put(resourceObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!hasCover) {
            openNoticeLink(getString(R.string.ds_tips6));
            return;
        }
        String resourcesDtos = resourceArray.toString();
        showLoading(DIALOG_LOADING);
        // Stays empty in add mode. In edit mode it is the id of the current dynamicInfo.
        String dynamicId = "";
        if (pageType == PAGE_TYPE_EDIT) {
            dynamicId = dynamicInfo.optString("id");
        }
        HashMap<String, Object> params = RequestParams.dslaActivityDynamicSaveParams(dynamicId, activityId, lessonId, saveStatus, content, resourcesDtos);
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Uses the id of the cached dynamicInfo. The reply is handled in fillDynamicDetail, which uses
     * contentEdit and mediaAdapter, so it depends on the reply arriving after onCreate has
     * finished initView and initRecycler.
     */
    private void loadDynamicDetail() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dslaActivityDynamicDetailParams(dynamicInfo.optString("id"));
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Appends each server resource as a MediaBean to mediaList, which loadIntentData left empty in
     * edit mode, then pushes the list to the adapter. The lesson label is found by comparing ids
     * as strings against the activity's lessonList. Unlike the picker, this does not skip
     * lessonStatus 2, and if nothing matches the label is left unchanged.
     */
    private void fillDynamicDetail(JSONObject dataJson) {
        this.dynamicInfo = dataJson;
        contentEdit.setText(dataJson.optString("content"));
        JSONArray resourceArray = dataJson.optJSONArray("resourcesDtos");
        JSONObject resourceObj = null;
        MediaBean mediaBean = null;
        if (resourceArray != null) {
            for (int i = 0; i < resourceArray.length(); i++) {
                resourceObj = resourceArray.optJSONObject(i);
                mediaBean = new MediaBean();
                mediaBean.setId(resourceObj.optString("id"));
                mediaBean.setUrl(resourceObj.optString("url"));
                mediaBean.setSort(resourceObj.optInt("sort"));
                mediaBean.setCover(resourceObj.optInt("isCover") == 1);
                mediaBean.setCollect(resourceObj.optInt("isCollect") == 1);
                mediaBean.setDataType(resourceObj.optInt("dataType"));
                mediaBean.setFileName(resourceObj.optString("fileName"));
                mediaBean.setDuration(resourceObj.optString("duration"));
                mediaBean.setCoverImg(resourceObj.optString("coverImg"));
                mediaList.add(mediaBean);
            }
        }
        mediaAdapter.setData(mediaList);
        lessonId = dataJson.optString("activityLessonId");
        JSONArray lessonList = activityInfo.optJSONArray("lessonList");
        JSONObject lessonObj = null;
        if (lessonList != null) {
            for (int j = 0; j < lessonList.length(); j++) {
                lessonObj = lessonList.optJSONObject(j);
                if (lessonObj.optString("id").equals(lessonId)) {
                    lessonText.setText(lessonObj.optString("lessonName") + ":" + lessonObj.optString("startTime") + " - " + lessonObj.optString("endTime"));
                }
            }
        }
    }

    /**
     * Uses the same lessonStatus 2 filter as the comment page, but adds no "all" entry, so a real
     * lesson id is always picked here. If no lesson remains, the method returns without showing
     * the picker, and lessonId keeps its previous value.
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
        for (int i = 0; i < tempLessonList.length(); i++) {
            lessons.add(tempLessonList.optJSONObject(i));
        }

        OptionsPickerView pickerView = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(context, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The picker index maps directly onto lessons, because lessonNames below is built
                // in the same order.
                JSONObject pickObj = (JSONObject) lessons.get(options1);
                lessonText.setText(pickObj.optString("lessonName") + ":" + pickObj.optString("startTime") + " - " + pickObj.optString("endTime"));
                lessonId = pickObj.optString("id");
            }
        }).setCancelText(getString(R.string.cancel)).
                setSubmitText(getString(R.string.confirm)).build();
        List lessonNames = new ArrayList();
        for (int i = 0; i < lessons.size(); i++) {
            JSONObject lessonObj = (JSONObject) lessons.get(i);
            lessonNames.add(lessonObj.optString("lessonName") + ":" + lessonObj.optString("startTime") + " - " + lessonObj.optString("endTime"));
        }
        if (lessonNames.size() == 0) return;
        pickerView.setPicker(lessonNames);
        pickerView.show();
    }

    /**
     * Applies the shared drawables and sets the group and activity names. In add mode it also
     * preselects LessonCache's unfinished lesson, both in the label (with a full-width colon) and
     * in lessonId, so a dynamic can be saved without opening the picker.
     */
    private void initView() {
        TextView titleText = findViewById(R.id.title_tv);
        titleText.setText(R.string.ds_dynamic_edit);

        activityText = findViewById(R.id.activity_tv);
        groupText = findViewById(R.id.group_tv);
        contentEdit = findViewById(R.id.content_edit);
        lessonLayout = findViewById(R.id.lesson_layout);
        lessonLayout.setOnClickListener(this);
        lessonText = findViewById(R.id.lesson_tv);

        saveDraftText = findViewById(R.id.save_draft_tv);
        saveDraftText.setOnClickListener(this);
        savePublishText = findViewById(R.id.save_publish_tv);
        savePublishText.setOnClickListener(this);

        lessonLayout.setBackground(DrawableUtils.createRoundRectStrokeDrawable(context, 8, Color.WHITE, Color.parseColor("#EDEDED"), 2));
        saveDraftText.setBackground(DrawableUtils.createRoundRectStrokeDrawable(context, 50, Color.parseColor("#FAFBFC"), Color.parseColor("#EDEDED"), 2));
        savePublishText.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#00B3F5"), 50));

        groupText.setText(groupInfo.optString("groupsName"));
        activityText.setText(activityInfo.optString("name"));

        JSONObject currentLessonObj = LessonCache.getUnfinishedLesson();
        if (pageType == PAGE_TYPE_ADD && currentLessonObj != null) {
            lessonText.setText(currentLessonObj.optString("lessonName") + "：" + currentLessonObj.optString("startTime") + " - " + currentLessonObj.optString("endTime"));
            lessonId = currentLessonObj.optString("id");
        }
    }

    private void loadIntentData() {
        groupInfo = LessonCache.getUserInfo();
        activityInfo = LessonCache.getLessonInfo();
        dynamicInfo = LessonCache.getCourseInfo();
        pageType = getIntent().getIntExtra("pageType", pageType);
        if (pageType == PAGE_TYPE_ADD) {
            // In add mode the media may arrive with the intent; a missing extra becomes an empty
            // list so the adapter and the size check in saveDynamic get a non-null list.
            mediaList = getIntent().getParcelableArrayListExtra("mediaList");
            if (mediaList == null) {
                mediaList = new ArrayList<>();
            }
        } else {
            mediaList = new ArrayList<>();
            loadDynamicDetail();
        }
    }

    /**
     * Sets up a horizontal strip with 8dp gaps and turns off change animations, so item updates
     * redraw without a cross-fade. The add tile opens DreamStarterEditMediaActivity with the
     * current list and waits for its result. Tapping an item opens PhotoViewerActivity at that
     * position, without waiting for a result.
     */
    private void initRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtils.dp2px(context, 8.0F)));
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMode(MediaGridAdapter.MODE_ADD_FIRST);
        recyclerView.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                Intent intent = new Intent(context, DreamStarterEditMediaActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("isEdit", true);
                startActivityForResult(intent, mediaRequestCode);
            }

            @Override
            public void onItemClick(View view, int i) {
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", i);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_add_dynamic);
        loadIntentData();
        initView();
        initRecycler();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object resultData) {
        super.onResult2(taskType, resultData);
        removeDialog(DIALOG_LOADING);
        if (resultData instanceof Error) {
            openNoticeLink(((Error) resultData).getMessage());
            return;
        }
        // Errors show their message and replies that are not JSON are ignored; both paths remove
        // the loading dialog first.
        JSONObject jsonObj = resultData instanceof JSONObject ? (JSONObject) resultData : null;
        if (jsonObj == null) return;
        switch (taskType) {
            case TaskType_DSLA_Activity_Dynamic_Save:
                // After a save, other screens are notified through Event_DS_Dynamic_Edit, and the
                // page finishes when the user confirms the dialog, without setting a result.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Dynamic_Edit, getClass()));
                showMessageDialog(getString(R.string.ds_release_success), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
                break;
            case TaskType_DSLA_Activity_Dynamic_Detail:
                fillDynamicDetail(jsonObj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The media editor returns the whole list, which replaces the adapter's data rather than
        // being merged into it.
        if (resultCode == RESULT_OK && requestCode == mediaRequestCode) {
            mediaList = data.getParcelableArrayListExtra("mediaList");
            mediaAdapter.setData(mediaList);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lesson_layout:
                showLessonPicker();
                break;
            // The draft and publish buttons share saveDynamic and differ only in the saveStatus
            // they set first.
            case R.id.save_draft_tv:
                saveStatus = 2;
                saveDynamic();
                break;
            case R.id.save_publish_tv:
                saveStatus = 1;
                saveDynamic();
                break;
        }
    }

    /**
     * Applies collect-state changes to matching media while DreamStarterEditMediaActivity is not
     * open. Items without a local file are matched by server id, and local ones by file path. An
     * isCollect of 1 marks the item as collected, and the whole list is then redrawn.
     */
    @Override
    public void onEventMainThread(EventMessage dataMsg) {
        super.onEventMainThread(dataMsg);
        switch (dataMsg.type) {
            case Event_DS_Collect_Edit:
                if (CalberioApp.getInstance().isActivityOpen(DreamStarterEditMediaActivity.class)) {
                    return;
                }
                JSONObject data = (JSONObject) dataMsg.data;
                // This local list shadows the mediaList field and is the adapter's own data, so
                // the changes show up in the grid.
                List<MediaBean> mediaList = mediaAdapter.getData();
                if (mediaList != null) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        MediaBean mediaBean = mediaList.get(i);
                        if (mediaBean.getFile() == null) {
                            if (mediaBean.getId().equals(data.optString("id"))) {
                                mediaBean.setCollect(data.optInt("isCollect") == 1);
                            }
                        } else {
                            if (mediaBean.getFile().getPath().equals(data.optString("path"))) {
                                mediaBean.setCollect(data.optInt("isCollect") == 1);
                            }
                        }
                    }
                    mediaAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }
}
