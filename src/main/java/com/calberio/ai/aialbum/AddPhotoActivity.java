/*
 * Builds a list of photos and videos from the camera, video recorder or system gallery, lets the
 * user choose a target album, and saves the media into that album. The adapter's data list is the
 * shared state: picker results reach addLocalMedia, which fills in missing dimensions and appends
 * MediaBeans on the UI thread up to maxSelectNum. The add button calls submitMedia, which opens
 * CosDSUploadActivity for a result. Its returned list goes through onActivityResult into
 * uploadMedia, which sends the save request. onResult2 shows a success dialog, then posts an album
 * event and finishes. albumId comes from the launching intent or from AlbumListActivity.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.FullyGridLayoutManager;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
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
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPhotoActivity extends BaseActivity implements View.OnClickListener {

    private TextView albumSelectText;
    private TextView addText;
    private RecyclerView recyclerView;
    private MediaGridAdapter mediaAdapter;
    private List<MediaBean> mediaList;
    private CommonBottomMenuDialog menuDialog;
    /**
     * Request code for AlbumListActivity; onActivityResult compares it with uploadRequestCode
     * (102), so the two must stay different to route results correctly.
     */
    private final int albumRequestCode = 110;
    private String albumName;
    private String albumId;

    private final int uploadRequestCode = 102;
    /**
     * Cap on items in the grid, given to the adapter, used by addLocalMedia to stop appending, and
     * used by pickFromGallery to decide between single and multiple selection.
     */
    private int maxSelectNum = 50;
    private int pageSize = 20;
    /**
     * Limit in seconds, used both as the longest gallery video allowed and as the recording limit
     * for the camera.
     */
    private int maxVideoDurationSecond = 600;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);
        // Extras must be read first, because initView shows albumName and initRecyclerView hands
        // mediaList to the adapter.
        readIntentExtras();
        initView();
        initRecyclerView();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        mediaList = intent.getParcelableArrayListExtra("mediaList");
        // A missing extra falls back to an empty list so the adapter always gets a non-null list.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        albumName =  intent.getStringExtra("name");
        // albumId can stay null here; submitMedia refuses to continue until an album id exists,
        // and choosing an album in AlbumListActivity replaces it.
        albumId = intent.getStringExtra("ablumId");
    }


    private void initView() {
        TextView title = findViewById(R.id.title_left_tv);
        title.setText(R.string.album_save_photo);
        findViewById(R.id.back_btn).setOnClickListener(this);
        albumSelectText = findViewById(R.id.album_select_tv);
        addText = findViewById(R.id.add_tv);
        albumSelectText.setOnClickListener(this);
        addText.setOnClickListener(this);

        int radius = DensityUtils.dp2px(context, 2);
        int four = DensityUtils.dp2px(context, 4);
        int stokeWidth = DensityUtils.dp2px(context, 1);
        DrawableUtils.createStrokeSelector(context, four, Color.WHITE, Color.parseColor("#F2F2F2"),stokeWidth);
        StateListDrawable albumDrawable = DrawableUtils.createStrokeSelector(context, radius, Color.parseColor("#F5F7F8"), Color.parseColor("#F2F2F2"),stokeWidth);
        StateListDrawable addDrawable = DrawableUtils.createSolidSelector(context, Color.parseColor("#00B3F5"), DensityUtils.dp2px(context, 48));
        findViewById(R.id.one_layout).setBackground(DrawableUtils.createStrokeSelector(context, four, Color.WHITE, Color.parseColor("#F2F2F2"),stokeWidth));
        findViewById(R.id.two_layout).setBackground(DrawableUtils.createStrokeSelector(context, four, Color.WHITE, Color.parseColor("#F2F2F2"),stokeWidth));
        albumSelectText.setBackground(albumDrawable);
        addText.setBackground(addDrawable);
        albumSelectText.setText(albumName);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        FullyGridLayoutManager manager = new FullyGridLayoutManager(AddPhotoActivity.this,
                3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations stops the grid from cross-fading items on each
        // notifyDataSetChanged; the cast assumes the default animator is a SimpleItemAnimator.
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The spacing decoration's column count of 3 matches the layout manager's span count; the
        // two must change together.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3,
                DensityUtil.dip2px(AddPhotoActivity.this, 8), false));
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        mediaAdapter.setMode(6);
        recyclerView.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The viewer gets the current list and tapped position, but it is started with
                // startActivity, so nothing it does returns to this screen.
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha,R.anim.activity_close_alpha);
            }

            @Override
            public void onAddClick() {
                showSelectDialog();
            }
        });

    }

    private void uploadMedia(ArrayList<MediaBean> items){
        // Null or empty input returns before the loading dialog is shown, so no dialog is left
        // waiting for a response that never comes.
        if (items == null || items.size() == 0) {
            return;
        }
        JSONArray mediaArray = new JSONArray();
        try {
            for (int i = 0; i < items.size(); i++) {
                MediaBean item = items.get(i);
                int fileType = item.getFileType();
                JSONObject mediaObj = new JSONObject();
                mediaObj.put("fileType", fileType);
                mediaObj.put("fileName", item.getFileName());
                // 1: image, 2: video
                if (fileType == 1) {
                    // Images send their uploaded id as fileUrl, while videos send the cover URL as
                    // fileUrl plus the uploaded id and the formatted duration; other fileType
                    // values get only type and name.
                    mediaObj.put("fileUrl",  item.getUploadedId());
                } else if (fileType == 2) {
                    mediaObj.put("fileUrl",  item.getCoverUrl());
                    mediaObj.put("videoId",  item.getUploadedId());
                    mediaObj.put("videoDuration", item.getDuration());

                }
                mediaArray.put(mediaObj);
            }
        } catch (Exception e) {
            // A JSON failure stops the loop, but the request is still sent with the objects added
            // before the failure.
            e.printStackTrace();
        }
        String list = mediaArray.toString();
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createAlbumFileSaveParams(albumId, list);
        // This activity is the callback, so the response arrives in onResult2, which removes the
        // loading dialog.
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void takePhoto() {
        // Captures a single image; cancelling does nothing and leaves the grid unchanged.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        addLocalMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void pickFromGallery() {
        // With AlbumSettings.showHint set, every media type is offered, otherwise only images. The
        // second setSelectionMode overrides the first. For example, with 49 items there is 50 − 49
        // = 1 slot left, so the mode is single; at 50 items it is also single, and addLocalMedia
        // then drops the result.
        PictureSelector.create(context)
                .openSystemGallery(AlbumSettings.showHint ? SelectMimeType.ofAll() : SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .setSelectMaxDurationSecond(maxVideoDurationSecond)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        addLocalMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void recordVideo() {
        // Records one video, capped at maxVideoDurationSecond, with a thumbnail listener so the
        // item gets a cover.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofVideo())
                .setRecordVideoMaxSecond(maxVideoDurationSecond)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        addLocalMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    //弹出选择菜单
    private void showSelectDialog() {
        // The dialog is built once and reused, so the video entry's visibility reflects
        // AlbumSettings.showHint only at first creation.
        if (menuDialog == null) {
            menuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_select_pic);
            if (!AlbumSettings.showHint) {
                menuDialog.getDialog().findViewById(R.id.dialog_video).setVisibility(View.GONE);
            } else {
                menuDialog.getDialog().findViewById(R.id.dialog_video).setVisibility(
                        View.VISIBLE);
            }
            menuDialog.setItemSelectListener(viewId -> {
                if (viewId == R.id.dialog_camera) {
                    takePhoto();
                } else if (viewId == R.id.dialog_video) {
                    recordVideo();
                } else if (viewId == R.id.dialog_picture) {
                    pickFromGallery();
                }
                // The menu closes after any tap reported by the listener, including taps on views
                // other than the three handled entries.
                menuDialog.dismiss();
            });
        }
        menuDialog.show();
    }

    private void addLocalMedia(final ArrayList<LocalMedia> list){
        // Runs on the caller's thread and probes the file only when width or height is 0; items
        // that are neither image nor video keep their zero size.
        for (LocalMedia media : list) {
            if (media.getWidth() == 0 || media.getHeight() == 0) {
                if (PictureMimeType.isHasImage(media.getMimeType())) {
                    MediaExtraInfo imageSize = MediaUtils.getImageSize(context, media.getPath());
                    media.setWidth(imageSize.getWidth());
                    media.setHeight(imageSize.getHeight());
                } else if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    MediaExtraInfo videoSize = MediaUtils.getVideoSize(context, media.getPath());
                    media.setWidth(videoSize.getWidth());
                    media.setHeight(videoSize.getHeight());
                }
            }
        }
        // Appending to the adapter's list and notifying it must happen on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> cacheList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // Counts pending items as well as existing ones. For example, with 48 existing
                    // items and 5 returned, 2 are added and the other 3 are dropped.
                    if (mediaAdapter.getData().size() + cacheList.size() >= maxSelectNum) {
                        break;
                    }
                    LocalMedia media = list.get(i);
                    if (!PictureMimeType.isHasVideo(media.getMimeType())
                            && !PictureMimeType.isHasImage(media.getMimeType())) {
                        // Media that are neither image nor video are skipped and do not count
                        // toward the cap.
                        continue;
                    }
                    // The value 2 for video and 1 for image is stored as fileType, matching the
                    // 1/2 branches in uploadMedia.
                    int spanSize = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                    MediaBean bean = new MediaBean();
                    bean.setLocalMedia(media);
                    bean.setFileType(spanSize);
                    bean.setFileName(media.getFileName());
                    // The duration is stored as a formatted string, and uploadMedia sends it as
                    // videoDuration.
                    bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                    cacheList.add(bean);
                }
                mediaAdapter.getData().addAll(cacheList);
                // A full refresh is used because the appended items can be any number at the end
                // of the list.
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    private void submitMedia(){
        ArrayList<MediaBean> items = mediaAdapter.getData();
        // The album check comes first, so with no album and no items the album message is the one
        // shown.
        if (TextUtils.isEmpty(albumId)) {
            openNoticeLink(getString(R.string.album_tips5));
            return;
        }
        if (items == null || items.size() == 0) {
            openNoticeLink(getString(R.string.ds_tips5));
            return;
        }
        Intent intent = new Intent(context, CosDSUploadActivity.class);
        // The upload screen gets the whole list and is expected to return the uploaded list under
        // the same "mediaList" key, which onActivityResult reads.
        intent.putExtra("mediaList", items);
        intent.putExtra("isAlbum", true);
        startActivityForResult(intent,uploadRequestCode);
        overridePendingTransition(R.anim.activity_open_alpha,R.anim.activity_close_alpha);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        // The loading dialog is removed for every result, including errors and non-JSON objects.
        removeDialog(DIALOG_LOADING);
        // An Error result is shown as a notice and ends handling; any result that is not a
        // JSONObject is ignored without a message.
        if (obj instanceof Error) {
            Error error = (Error) obj;
            String errorMsg = error.getMessage();
            openNoticeLink(errorMsg);
            return;
        }
        JSONObject result = null;
        if (obj instanceof JSONObject) {
            result = (JSONObject)obj;
        }
        if (result == null) {
            return;
        }
        switch (taskType) {
            // Only the album save task is handled; other task types fall through without action.
            case TaskType_Album_File_Save:
                String msg = getString(R.string.album_upload_success);
                showMessageDialog(msg, new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        // The event carries the grid's item count and the album id, and is posted
                        // only after the user confirms the dialog, just before the screen
                        // finishes.
                        JSONObject eventObj = new JSONObject();
                        try {
                            eventObj.put("size", mediaAdapter.getData().size());
                            eventObj.put("albumId", albumId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Add_Photo, eventObj));
                        AddPhotoActivity.this.finish();
                    }
                }, null);
                break;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are used only on RESULT_OK, and data is read without a null check in both
        // branches.
        if (resultCode == RESULT_OK) {
            if (requestCode == albumRequestCode) {
                // Choosing an album replaces albumId and the label; the albumName field keeps its
                // original value.
                albumId = data.getStringExtra("id");
                albumSelectText.setText(data.getStringExtra("name"));
            }

            if (requestCode == uploadRequestCode) {
                // The list returned by the upload screen, not the adapter's list, becomes the
                // payload of the save request.
                uploadMedia(data.getParcelableArrayListExtra("mediaList"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.album_select_tv) {
            Intent intent = new Intent(AddPhotoActivity.this, AlbumListActivity.class);
            // The album list is opened for a result, so its selection comes back through
            // onActivityResult under albumRequestCode.
            startActivityForResult(intent, albumRequestCode);
        } else if (id == R.id.add_tv) {
            submitMedia();
        }
    }
}
