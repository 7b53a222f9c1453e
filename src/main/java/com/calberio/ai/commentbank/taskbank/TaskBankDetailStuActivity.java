/*
 * Loads one task's detail by the "id" intent extra and shows it in a refreshable list. The list
 * concatenates a header adapter holding the detail object with a content adapter holding its child
 * tasks, plus a footer with a photo grid. All server replies come back through onResult2 and are
 * dispatched by task type: a detail reply triggers renderDetail, and a progress reply confirms and
 * closes the screen. The update button either submits progress directly or first goes through
 * CosDSUploadActivity, whose result feeds submitProgress. Photos and videos come from
 * PictureSelector and are appended to the grid by handleSelectedMedia. canEdit gates editing and
 * reads taskDetail, which is set only once the detail request has answered.
 */
package com.calberio.ai.commentbank.taskbank;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.adapter.TaskBankContentListAdapter;
import com.calberio.ai.commentbank.adapter.TaskBankDetailStuHeadAdapter;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.FullyGridLayoutManager;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.view.ShapeTextView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.MediaUtils;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;

public class TaskBankDetailStuActivity extends BaseActivity {

    /**
     * Request code that matches the upload activity's result in onActivityResult.
     */
    private final int requestCode = 102;

    private YCRefreshView refreshView;

    private String taskId;
    private boolean isTeacherView;
    /**
     * The latest detail reply. renderDetail, canEdit and the update button all read it.
     */
    private JSONObject taskDetail;
    private TextView taskStatusText;
    private TextView taskTimeText;
    private ShapeTextView updateText;

    private TaskBankDetailStuHeadAdapter headAdapter;
    private TaskBankContentListAdapter contentAdapter;
    private RecyclerView photoRecycler;
    /**
     * Upper bound on grid items. It is enforced both by the adapter's max count and by the room
     * check in handleSelectedMedia.
     */
    private int maxPhotoCount =8;
    private int spanCount = 4;
    private MediaGridAdapter photoAdapter;
    /**
     * Holds the media list whose URLs submitProgress sends. renderDetail and onActivityResult
     * reassign it, while picked media are appended to the adapter's own data list.
     */
    private ArrayList<MediaBean> mediaList;

    /**
     * Passed as both the gallery's maximum selectable duration and the video recorder's maximum
     * length, in seconds.
     */
    private int maxVideoSeconds = 600;
    private int maxFileSize = 10240;
    private View footView;
    private String userId;
    private CommonBottomMenuDialog menuDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskbank_detail_stu);
        readIntentExtras();
        initView();
        initFootView();
        initListView();
        refreshData();
    }

    /**
     * Besides the extras, this also binds the status text view. userId is used only when
     * isTeacherView is true.
     */
    private void readIntentExtras() {
        Intent ints = getIntent();
        taskId = ints.getStringExtra("id");
        userId = ints.getStringExtra("userId");
        isTeacherView = ints.getBooleanExtra("isTeaSee", false);
        taskStatusText = findViewById(R.id.task_status_tv);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        taskTimeText = findViewById(R.id.task_time_tv);
        updateText = findViewById(R.id.update_tv);
        // Does nothing unless canEdit allows it. With no media in the grid, progress is submitted
        // right away; otherwise the media first go through the upload activity, and
        // onActivityResult then submits.
        updateText.setOnClickListener(v -> {
            if (!canEdit()) return;
            if (photoAdapter.getData().isEmpty()){
                submitProgress();//提交当前任务进度
            }else {
                openUploadActivity();
            }
        });
    }

    private void initFootView() {
        // The footer is inflated by hand and hidden until the first detail reply arrives, so an
        // empty grid does not show while loading.
        footView = View.inflate(context, R.layout.layout_taskbank_detail_stu_foot, null);
        footView.setVisibility(View.GONE);
        photoRecycler = footView.findViewById(R.id.photo_recycler);

        FullyGridLayoutManager manager = new FullyGridLayoutManager(TaskBankDetailStuActivity.this, spanCount, GridLayoutManager.VERTICAL, false);
        photoRecycler.setLayoutManager(manager);
        RecyclerView.ItemAnimator itemAnimator = photoRecycler.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        photoRecycler.addItemDecoration(new GridSpacingItemDecoration(spanCount, DensityUtil.dip2px(this, 8), false));

        mediaList = new ArrayList<>();
        photoAdapter = new MediaGridAdapter(context, mediaList);
        photoAdapter.setMaxCount(maxPhotoCount);
        photoAdapter.setMode(6);
        photoRecycler.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                showSelectDialog();
            }

            @Override
            public void onItemClick(View v, int photoViewPosition) {
                // 预览
                Intent mViewIntent = new Intent(context, PhotoViewerActivity.class);
                // The preview receives the adapter's current data list together with the tapped
                // index.
                mViewIntent.putParcelableArrayListExtra("mediaList", photoAdapter.getData());
                mViewIntent.putExtra("position", photoViewPosition);
                mViewIntent.putExtra("isEdit", true);
                startActivity(mViewIntent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    private void initListView() {
        refreshView = findViewById(R.id.recyclerView);
        refreshView.setLayoutManager(new LinearLayoutManager(context));

        contentAdapter = new TaskBankContentListAdapter(context);
        headAdapter = new TaskBankDetailStuHeadAdapter(context);
        // The header adapter goes first, so the single detail row sits above the child task rows.
        // The footer is attached to the content adapter, so it appears after the last child task.
        ConcatAdapter concatAdapter = new ConcatAdapter(headAdapter, contentAdapter);
        refreshView.setAdapterWithProgress(concatAdapter);
        refreshView.setEmptyView(R.layout.layout_no_data);
        contentAdapter.addFooter(new FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup viewGroup) {
                return footView;
            }

            @Override
            public void onBindView(View view) {

            }
        });
    }

    private boolean canEdit(){
        // Editing needs all three conditions: updatePermission equal to 1, taskEndStatus equal to
        // 1, and not the teacher view.
        return taskDetail.optInt("updatePermission") == 1 && taskDetail.optInt("taskEndStatus") == 1 && !isTeacherView;
    }

    private void refreshData() {
        refreshView.setRefreshing(true);
        loadDetail();
    }

    private void loadDetail() {
        HashMap<String, Object> params = RequestParams.buildGrowthTaskDetailParams(taskId);
        // In the teacher view the request also names the user passed in the intent, so the detail
        // is fetched for that user.
        if (isTeacherView) {
            params.put("params_userId", userId);
        }
        // The reply arrives in onResult2 with type TaskType_Growth_Tasks_Detail.
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Sends every child task whose userTaskStatus is 2 as a JSON array of ids, plus mediaList as
     * an array of {"url": ...} objects. For example, children with statuses [2,1,2] and ids
     * [5,6,7] send "[5,7]".
     */
    private void submitProgress() {
        JSONArray finishedTaskIds = new JSONArray();
        List<JSONObject> items = contentAdapter.getAllData();
        if (items!=null){
            for (int i=0;i<items.size();i++){
                if (items.get(i).optInt("userTaskStatus") == 2){
                    finishedTaskIds.put(items.get(i).optInt("id"));
                }
            }
        }

        JSONArray pictures = new JSONArray();
        for (int i=0;i<mediaList.size();i++){
            // A JSONException while building one picture entry skips only that entry; the rest are
            // still sent.
            JSONObject object = new JSONObject();
            try {
                object.put("url", mediaList.get(i).getUrl());
                pictures.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = RequestParams.updateTaskProgressParams(taskId, finishedTaskIds.toString(), pictures.toString());
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Rebuilds everything from taskDetail. Each child task is tagged with isEditStyle and with
     * isEdit set from canEdit before both adapters are replaced, so the content rows know whether
     * they may be toggled.
     */
    private void renderDetail() {
        JSONArray tasks = taskDetail.optJSONArray("childrenTasks");
        ArrayList<JSONObject> childTasks = new ArrayList<>();
        if (tasks != null) {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject data = tasks.optJSONObject(i);
                try {
                    data.put("isEditStyle", true);
                    data.put("isEdit", canEdit());
                } catch (JSONException e) {
                    // A JSONException here is rethrown unchecked, so rendering stops rather than
                    // showing partly tagged rows.
                    throw new RuntimeException(e);
                }
                childTasks.add(data);
            }
        }
        contentAdapter.clear();
        contentAdapter.addAll(childTasks);

        ArrayList<JSONObject> taskDetails = new ArrayList<>();
        taskDetails.add(taskDetail);
        headAdapter.clear();
        headAdapter.addAll(taskDetails);

        taskStatusText.setVisibility(View.VISIBLE);
        // A taskStatus of 2 shows the achieved label and drawable; every other value shows the
        // not-achieved pair.
        if (taskDetail.optInt("taskStatus") == 2) {
            taskStatusText.setText("\u00b7 "+getString(R.string.cb_task_achieved));
            taskStatusText.setBackground(getDrawable(R.drawable.ic_taskbank_achieved));
        } else {
            taskStatusText.setText("\u00b7 "+getString(R.string.cb_task_not_achieved));
            taskStatusText.setBackground(getDrawable(R.drawable.ic_taskbank_not_achieved));
        }

        taskTimeText.setText(getString(R.string.cb_task_date, taskDetail.optString("startDate") + " - " + taskDetail.optString("endDate")));

        footView.setVisibility(View.VISIBLE);
        // When editable, the stored pictures are loaded as image items (type 1) into the grid with
        // the full maxPhotoCount limit, so the user can add more. If "pictureJsonArr" is absent,
        // the adapter keeps whatever data it already had.
        if (canEdit()) {
            JSONArray mediaArray = taskDetail.optJSONArray("pictureJsonArr");
            mediaList = new ArrayList<>();
            if (mediaArray != null) {
                for (int i = 0; i < mediaArray.length(); i++) {
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setType(1);
                    mediaBean.setUrl(mediaArray.optJSONObject(i).optString("url"));
                    mediaList.add(mediaBean);
                }
                photoAdapter.setMaxCount(maxPhotoCount);
                photoAdapter.setMode(6);
                photoAdapter.setData(mediaList);
            }
        }else {
            // When read-only, the grid's limit is set to exactly the stored picture count, and the
            // photo section is hidden when there are no pictures.
            JSONArray mediaArray = taskDetail.optJSONArray("pictureJsonArr");
            mediaList = new ArrayList<>();
            if (mediaArray != null && mediaArray.length()>0){
                footView.findViewById(R.id.photo_layout).setVisibility(View.VISIBLE);
                for (int i=0;i<mediaArray.length();i++){
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setType(1);
                    mediaBean.setUrl(mediaArray.optJSONObject(i).optString("url"));
                    mediaList.add(mediaBean);
                }
                photoAdapter.setMaxCount(mediaList.size());
                photoAdapter.setMode(0);
                photoAdapter.setData(mediaList);
            }else {
                footView.findViewById(R.id.photo_layout).setVisibility(View.GONE);
            }
        }


        // The button uses one colour when editable and a grey when not. In the teacher view it is
        // hidden entirely.
        if(canEdit()) {
            updateText.setVisibility(View.VISIBLE);
            updateText.getShapeDrawableBuilder()
                    .setSolidColor(Color.parseColor("#F38E26"))
                    .intoBackground();
        }else {
            updateText.getShapeDrawableBuilder()
                    .setSolidColor(Color.parseColor("#8E8E8E"))
                    .intoBackground();
            if (isTeacherView){
                updateText.setVisibility(View.GONE);
            }else {
                updateText.setVisibility(View.VISIBLE);
                // Without update permission, the label depends on BaseActivity's userType field,
                // with value 2 choosing commentbank_tip25. With permission but an ended-status
                // mismatch, the normal update label is shown on the grey button.
                if (taskDetail.optInt("updatePermission")==0){
                    if (userType == 2){
                        updateText.setText(R.string.commentbank_tip25);
                    }else {
                        updateText.setText(R.string.commentbank_tip28);
                    }
                }else {
                    updateText.setText(R.string.cb_update_progress);
                }
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // Loading indicators are cleared before anything else, so an error or an unparsed reply
        // still stops the spinner.
        refreshView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            // An Error result is shown in a message dialog and stops processing. Any result that
            // is not a JSONObject is ignored.
            if (result instanceof Error) {
                Error err = (Error) result;
                showMessageDialog(err.getMessage(), null, null);
                return;
            }

            JSONObject resultObj = null;
            if (result instanceof JSONObject) {
                resultObj = (JSONObject) result;
            }

            if (resultObj != null) {
                switch (type) {
                    case TaskType_Growth_Tasks_Detail:
                        taskDetail = resultObj;
                        renderDetail();
                        break;
                    case TaskType_Growth_Tasks_Update_Task_Progress:
                        // After a successful progress update, confirming the dialog posts a
                        // list-update event through EventBus and closes this screen.
                        showMessageDialog(getString(R.string.commentbank_tip26), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                EventBus.getDefault().post(new EventMessage(EventType.Event_TaskBank_List_Update, this.getClass()));
                                finish();
                            }
                        }, null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the upload activity's successful return is handled. Its "mediaList" replaces both
        // the field and the grid data before progress is submitted.
        if ((resultCode == RESULT_OK && requestCode == this.requestCode)) {
            ArrayList<MediaBean> resultList = data.getParcelableArrayListExtra("mediaList");
            mediaList = resultList;
            photoAdapter.setData(resultList);

            submitProgress();
        }
    }

    /**
     * First fills in a missing width or height for each picked item by measuring the file as an
     * image or a video. It then builds MediaBean items on the UI thread, with type 2 for video and
     * 1 for image.
     */
    private void handleSelectedMedia(ArrayList<LocalMedia> result) {
        for (LocalMedia media : result) {
            if (media.getWidth() == 0 || media.getHeight() == 0) {
                if (PictureMimeType.isHasImage(media.getMimeType())) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(context, media.getPath());
                    media.setWidth(imageExtraInfo.getWidth());
                    media.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(context, media.getPath());
                    media.setWidth(videoExtraInfo.getWidth());
                    media.setHeight(videoExtraInfo.getHeight());
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> list = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    LocalMedia media = result.get(i);
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                        return;
                    }
                    int type = (PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1);

                    MediaBean localMedia = new MediaBean();
                    localMedia.setLocalMedia(media);
                    localMedia.setType(type);
                    localMedia.setFileName(media.getFileName());
                    localMedia.setDuration(DateUtils.formatDurationTime(media.getDuration()));

                    list.add(localMedia);
                }

                // Appends, so earlier picks stay; items beyond maxPhotoCount are dropped.
                int room = Math.max(maxPhotoCount - photoAdapter.getData().size(), 0);
                // For example, with maxPhotoCount 8 and 6 items already in the grid, room is 2, so
                // a pick of 3 adds only the first 2.
                photoAdapter.getData().addAll(list.size() > room ? list.subList(0, room) : list);
                photoAdapter.notifyDataSetChanged();
            }
        });
    }

    private void openCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }

                });
    }

    private void openGallery() {
        // The second setSelectionMode call decides the mode: multiple selection only while more
        // than one slot is left, e.g. 8 − 7 = 1 slot gives single selection.
        PictureSelector.create(TaskBankDetailStuActivity.this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxPhotoCount - photoAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .setSelectMaxFileSize(maxFileSize)
                .setSelectMaxDurationSecond(maxVideoSeconds)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void openVideoCamera() {
        PictureSelector.create(TaskBankDetailStuActivity.this)
                .openCamera(SelectMimeType.ofVideo())
                .setRecordVideoMaxSecond(maxVideoSeconds)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void showSelectDialog() {
        // The dialog is built once and reused. Each menu choice opens its picker and then
        // dismisses the dialog.
        if (menuDialog == null) {
            menuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_commentbank_select_pic);
            menuDialog.setItemSelectListener(selectId -> {
                if (selectId == R.id.dialog_camera) {
                    openCamera();
                } else if (selectId == R.id.dialog_video) {
                    openVideoCamera();
                } else if (selectId == R.id.dialog_picture) {
                    openGallery();
                }
                menuDialog.dismiss();
            });
        }
        menuDialog.show();
    }

    private void openUploadActivity() {
        // The adapter's current data list goes to the upload activity, which returns its list
        // under the same "mediaList" key, matched by requestCode.
        ArrayList<MediaBean> list = photoAdapter.getData();
        Intent intent = new Intent(context, CosDSUploadActivity.class);
        intent.putExtra("mediaList", list);
        intent.putExtra("isAlbum", true);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }
}
