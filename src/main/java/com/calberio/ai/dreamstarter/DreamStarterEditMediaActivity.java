/*
 * Shows a four-column grid of media items that the user can add to from the camera or the system
 * gallery, edit, and then submit. onCreate reads the starting list from the intent, builds the
 * views and the adapter, enters normal mode, and may open a picker straight away depending on
 * startType. Picked LocalMedia results become MediaBean items that are appended up to
 * maxSelectNum. Entering the delete, sort, collect or cover mode first snapshots the list into
 * backupMediaList; back restores that snapshot, while confirm keeps the edits. Submitting needs at
 * least one image and a selected item, and any missing description routes the list through the
 * upload activity before it is returned to the caller or passed on to
 * DreamStarterAddDynamicActivity.
 */
package com.calberio.ai.dreamstarter;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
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
import com.model.EventMessage;
import com.model.EventType;
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class DreamStarterEditMediaActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private LinearLayout editLayout;
    private TextView deleteView;
    private TextView sortView;
    private TextView collectView;
    private TextView coverView;
    private TextView tipsView;
    private TextView nextView;
    private RecyclerView recyclerView;
    private MediaGridAdapter mediaAdapter;
    private List<MediaBean> mediaList;
    private CommonBottomMenuDialog bottomMenuDialog;
    /**
     * Set true by handleStartType only when the activity was opened straight into a picker, so
     * that cancelling the camera closes it. appendSelectedMedia clears it once media arrives, so
     * later cancels leave the activity open.
     */
    private boolean finishOnCancel;
    /**
     * Read from the intent. It decides whether the final list goes back through setResult or is
     * passed on to DreamStarterAddDynamicActivity, both in submitMedia and in onActivityResult.
     */
    private boolean isEdit;
    /**
     * Used to start CosDSUploadActivity and matched again in onActivityResult.
     */
    private final int REQUEST_CODE_COS_UPLOAD = 102;

    /**
     * currentMode holds one of these values. setEditMode, confirmEdit, the back handlers and the
     * drag callback all branch on it.
     */
    private final int MODE_NORMAL = 0;
    private final int MODE_DELETE = 1;
    private final int MODE_SORT = 2;
    private final int MODE_COLLECT = 3;
    private final int MODE_COVER = 4;
    private int currentMode;

    /**
     * Handed to the adapter as its max count, and used both to trim picks in appendSelectedMedia
     * and to choose single or multiple selection in the gallery.
     */
    private int maxSelectNum = 21;
    private int maxMediaCount = 21;
    /**
     * Limits camera recordings and gallery video picks alike.
     */
    private int maxVideoDurationSecond = 600;

    /**
     * Holds copies made by backupMediaList when a non-normal mode is entered. Back puts this list
     * into the adapter in place of the edited one.
     */
    private ArrayList<MediaBean> backupMediaList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: mediaList must exist before initRecyclerView wraps it in the adapter,
        // and the views must be found before setEditMode writes to them. handleStartType runs last
        // because a picker result writes into the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_start_edit_media);
        initMediaList();
        initView();
        initRecyclerView();
        setEditMode(MODE_NORMAL);
        handleStartType();
    }

    /**
     * First fills in any missing width or height, then converts the picks to MediaBean items on
     * the UI thread and appends them to the adapter's list.
     */
    private void appendSelectedMedia(ArrayList<LocalMedia> medias) {
        // Once any result arrives, a later cancel should not close the screen, so auto-finish is
        // switched off here.
        finishOnCancel = false;
        for (LocalMedia media : medias) {
            // Only items that report a zero width or height are probed, and the probe is chosen by
            // mime type. An item that is neither image nor video keeps its zero size and is
            // skipped below.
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
        // The adapter's list and notifyDataSetChanged are changed inside a Runnable posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> list = new ArrayList<MediaBean>();
                for (int i = 0; i < medias.size(); i++) {
                    LocalMedia media = medias.get(i);
                    // Picks that are neither video nor image never enter the grid.
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                        continue;
                    }
                    // Type 2 means video and 1 means image. ensureCoverSelected and submitMedia
                    // only treat type 1 as an image.
                    int mediaType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setLocalMedia(media);
                    mediaBean.setMediaType(mediaType);
                    mediaBean.setFileName(media.getFileName());
                    mediaBean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                    list.add(mediaBean);
                }
                // The system gallery takes no count cap, so picks beyond the free slots are dropped.
                int room = Math.max(maxSelectNum - mediaAdapter.getData().size(), 0);
                mediaAdapter.getData().addAll(list.size() > room ? list.subList(0, room) : list);
                // New images may give the list its first selectable item, so the default selection
                // is checked again after the append.
                ensureCoverSelected(mediaAdapter.getData());
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initMediaList() {
        // The extra may be absent, and an empty list takes its place so the adapter never wraps
        // null.
        mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // Marks a default selection before the adapter is built, so the first draw already shows
        // it.
        ensureCoverSelected(mediaList);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        // The column count is shared with the spacing decoration so the gaps match the grid.
        int columns = 4;
        FullyGridLayoutManager layoutManager = new FullyGridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columns, DensityUtil.dip2px(this, 8), false));

        // The adapter wraps mediaList. Every later getData call and edit in this class works on
        // the list the adapter holds.
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        recyclerView.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                // The viewer receives the whole current list with the tapped index, opened with
                // isEdit set.
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                DreamStarterEditMediaActivity.this.overridePendingTransition(R.anim.activity_open_alpha,
                        R.anim.activity_close_alpha);
            }

            @Override
            public void onAddClick() {
                showMediaMenuDialog();

            }
        });
        // The helper is a field initialised at declaration, so it already exists here. Its drag
        // only starts in sort mode.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void launchCameraImage() {
        // Opens the camera for a photo. A result is appended, and a cancel closes the activity
        // only when finishOnCancel is set.
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage()).
                setLanguage(PictureSelectorHelper.getLayoutMode(context)).forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                });
    }

    /**
     * The grid keeps only what is left of maxSelectNum from the picks. With 5 items already held, at
     * most 16 more are added.
     */
    private void launchGalleryPicker() {
        // The second setSelectionMode call overrides the first. Multiple selection is allowed
        // while more than one slot is free; for example, with 20 of 21 held, single selection is
        // used.
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofAll())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .setSelectMaxDurationSecond(maxVideoDurationSecond)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void launchCameraVideo() {
        // Records video up to maxVideoDurationSecond. A cancel closes the activity only when it
        // was opened straight into this camera.
        PictureSelector.create(this).openCamera(SelectMimeType.ofVideo())
                .setRecordVideoMaxSecond(maxVideoDurationSecond)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {
                        if (finishOnCancel) {
                            finish();
                        }
                    }
                });
    }

    /**
     * If no item is selected, marks the first image as selected with number 1. For example, in
     * [video, image, image] with nothing selected, index 1 is chosen. A list holding only videos
     * stays unselected, and a null or empty list is left alone.
     */
    private void ensureCoverSelected(List<MediaBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        boolean hasSelect = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected()) {
                hasSelect = true;
            }
        }
        if (!hasSelect) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getMediaType() == 1) {
                    list.get(i).setSelected(true);
                    list.get(i).setNumber(1);
                    break;
                }
            }
        }
    }

    /**
     * Every non-normal mode hides the edit bar, sets the title, tip and confirm button, snapshots
     * the list, and then passes a mode value to the adapter and redraws it. Normal mode restores
     * the bar and takes no snapshot.
     */
    private void setEditMode(int mode) {
        currentMode = mode;
        switch (mode) {
            case MODE_DELETE:
                titleView.setText(R.string.delete);
                editLayout.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(R.string.ds_desc_delete);
                nextView.setText(R.string.ds_confirm_delete);
                nextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F36292"), 50));
                // The snapshot is taken before any change in this mode, so back can return to the
                // list exactly as it was on entry.
                backupMediaList();
                mediaAdapter.setMode(MODE_DELETE);
                mediaAdapter.notifyDataSetChanged();
                break;
            case MODE_SORT:
                titleView.setText(R.string.ds_sort);
                editLayout.setVisibility(View.GONE);
                tipsView.setVisibility(View.GONE);
                nextView.setText(R.string.ds_confirm_sort);
                nextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 50));
                backupMediaList();
                mediaAdapter.setMode(MODE_COVER);
                mediaAdapter.notifyDataSetChanged();
                break;
            case MODE_COLLECT:
                titleView.setText(R.string.ds_collect);
                editLayout.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(R.string.ds_desc_collect);
                nextView.setText(R.string.ds_confirm_collect);
                nextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 50));
                backupMediaList();
                mediaAdapter.setMode(MODE_SORT);
                mediaAdapter.notifyDataSetChanged();
                break;
            case MODE_COVER:
                titleView.setText(R.string.ds_cover_edit);
                editLayout.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(R.string.ds_desc_cover);
                nextView.setText(R.string.ds_confirm_edit);
                nextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 50));
                backupMediaList();
                mediaAdapter.setMode(MODE_COLLECT);
                mediaAdapter.notifyDataSetChanged();
                break;
            default:
                // Any value not matched above, MODE_NORMAL included, ends up as normal mode.
                currentMode = MODE_NORMAL;
                titleView.setText(R.string.ds_media_edit);
                editLayout.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.GONE);
                nextView.setText(R.string.ds_next);
                nextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 50));
                mediaAdapter.setMode(MODE_NORMAL);
                mediaAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The dialog is built once and reused. Its listener launches the chosen picker and then
     * dismisses the dialog.
     */
    private void showMediaMenuDialog() {
        if (bottomMenuDialog == null) {
            bottomMenuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_select_pic);
            bottomMenuDialog.setItemSelectListener((itemId) -> {
                if (itemId == R.id.dialog_picture) {
                    launchGalleryPicker();
                } else if (itemId == R.id.dialog_camera) {
                    launchCameraImage();
                } else if (itemId == R.id.dialog_video) {
                    launchCameraVideo();
                }
                bottomMenuDialog.dismiss();
            });
        }
        bottomMenuDialog.show();
    }

    /**
     * Missing or 0 opens no picker. 1 opens the camera for a photo, 2 the camera for video, and 3
     * the gallery. Any other non-zero value sets finishOnCancel but opens nothing.
     */
    private void handleStartType() {
        int startType = getIntent().getIntExtra("startType", 0);
        if (startType == 0) {
            finishOnCancel = false;
            return;
        }
        finishOnCancel = true;
        switch (startType) {
            case 1:
                launchCameraImage();
                break;
            case 2:
                launchCameraVideo();
                break;
            case 3:
                launchGalleryPicker();
                break;
        }
    }

    /**
     * Checks run in order: an empty list, then no image, then no selected item. Only after these
     * does the description check decide between the upload activity and finishing directly.
     */
    private void submitMedia() {
        ArrayList<MediaBean> list = mediaAdapter.getData();
        // A null or empty grid shows a notice and stops.
        if (list == null || list.size() == 0) {
            openNoticeLink(getString(R.string.ds_tips5));
            return;
        }
        // 遍历所有媒体检查描述
        boolean unDes = false;
        boolean hasPic = false;
        boolean hasSelected = false;
        for (int i = 0; i < list.size(); i++) {
            MediaBean bean = list.get(i);
            if (TextUtils.isEmpty(bean.getDescription())) {
                unDes = true;
            }
            if (bean.getMediaType() == 1) {
                hasPic = true;
            }
            if (bean.isSelected()) {
                hasSelected = true;
            }
        }
        // The missing-image and missing-selection cases show the same notice.
        if (!hasPic) {
            openNoticeLink(getString(R.string.ds_tips6));
            return;
        }
        if (!hasSelected) {
            openNoticeLink(getString(R.string.ds_tips6));
            return;
        }
        // A single item without a description sends the whole list to CosDSUploadActivity. The
        // result is handled in onActivityResult, which this activity does not finish before.
        if (unDes) {

            Intent intent = new Intent(context, CosDSUploadActivity.class);
            intent.putExtra("mediaList", list);
            startActivityForResult(intent, REQUEST_CODE_COS_UPLOAD);
            overridePendingTransition(R.anim.activity_open_alpha,
                    R.anim.activity_close_alpha);
        } else {

            // With every description present, the list goes back to the caller when editing, or on
            // to DreamStarterAddDynamicActivity with pageType 1, and this screen closes in both
            // cases.
            if (isEdit) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("mediaList", list);
                setResult(RESULT_OK, intent);
            } else {
                Intent intent = new Intent(context, DreamStarterAddDynamicActivity.class);
                intent.putExtra("pageType", 1);
                intent.putParcelableArrayListExtra("mediaList", list);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        if (currentMode == MODE_NORMAL) {
            finish();
        } else {
            mediaAdapter.setData(backupMediaList);
            setEditMode(MODE_NORMAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful upload continues. The list returned by the upload activity, not the
        // local one, is forwarded along the same two routes used in submitMedia.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_COS_UPLOAD) {
            if (isEdit) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("mediaList", data.getParcelableArrayListExtra("mediaList"));
                setResult(RESULT_OK, intent);
            } else {
                Intent intent = new Intent(context, DreamStarterAddDynamicActivity.class);
                intent.putExtra("pageType", 1);
                intent.putParcelableArrayListExtra("mediaList", data.getParcelableArrayListExtra("mediaList"));
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_DS_Collect_Edit: {
                JSONObject obj = (JSONObject) event.data;
                List<MediaBean> mediaList = mediaAdapter.getData();
                if (mediaList != null) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        MediaBean bean = mediaList.get(i);
                        if (bean.getLocalMedia() == null) {
                            if (bean.getId().equals(obj.optString("id"))) {
                                bean.setCollected(obj.optInt("isCollect") == 1);
                            }
                        } else {
                            if (bean.getLocalMedia().getPath().equals(obj.optString("path"))) {
                                bean.setCollected(obj.optInt("isCollect") == 1);
                            }
                        }
                    }
                }
                mediaAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The hardware back key is acted on only at key down and is then consumed by returning
        // true. It mirrors onBtnBackClick, so the default back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (currentMode == MODE_NORMAL) {
                finish();
            } else {
                mediaAdapter.setData(backupMediaList);
                setEditMode(MODE_NORMAL);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // The four edit buttons switch modes, and next_tv goes through confirmEdit, whose effect
        // depends on the current mode.
        switch (v.getId()) {
            case R.id.delete_tv:
                setEditMode(MODE_DELETE);
                break;
            case R.id.sort_tv:
                setEditMode(MODE_SORT);
                break;
            case R.id.collect_tv:
                setEditMode(MODE_COLLECT);
                break;
            case R.id.cover_tv:
                setEditMode(MODE_COVER);
                break;
            case R.id.next_tv:
                confirmEdit();
                break;
        }
    }

    private void initView() {
        titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.ds_media_edit);
        editLayout = findViewById(R.id.edit_layout);
        deleteView = findViewById(R.id.delete_tv);
        deleteView.setOnClickListener(this);
        sortView = findViewById(R.id.sort_tv);
        sortView.setOnClickListener(this);
        collectView = findViewById(R.id.collect_tv);
        collectView.setOnClickListener(this);
        coverView = findViewById(R.id.cover_tv);
        coverView.setOnClickListener(this);
        tipsView = findViewById(R.id.tips_tv);
        nextView = findViewById(R.id.next_tv);
        nextView.setOnClickListener(this);
    }

    /**
     * In delete mode, items flagged deleted are dropped and the selection numbers are recomputed.
     * Normal mode submits. Every other mode returns to normal and keeps its edits.
     */
    public void confirmEdit() {
        if (currentMode == MODE_DELETE) {
            List<MediaBean> list = new ArrayList<>();
            for (int j = 0; j < mediaAdapter.getData().size(); j++) {
                if (!mediaAdapter.getData().get(j).isDeleted()) {
                    list.add(mediaAdapter.getData().get(j));
                }
            }
            // The same list object is cleared and refilled, so the adapter keeps the list it holds
            // instead of being given a new one.
            mediaAdapter.getData().clear();
            mediaAdapter.getData().addAll(list);
            mediaAdapter.refreshSelectedNumbers();
        }
        if (currentMode == MODE_NORMAL) {
            submitMedia();
        } else {
            setEditMode(MODE_NORMAL);
        }
    }

    /**
     * Builds a new MediaBean for each item and copies the fields one by one, so toggles made on
     * the adapter's beans during a mode do not reach the snapshot. The LocalMedia reference is
     * shared rather than copied. An empty grid leaves an empty snapshot.
     */
    public void backupMediaList() {
        backupMediaList.clear();
        if (mediaAdapter.getData() != null && mediaAdapter.getData().size() > 0) {
            for (int i = 0; i < mediaAdapter.getData().size(); i++) {
                MediaBean bean = new MediaBean();
                MediaBean bean1 = mediaAdapter.getData().get(i);
                bean.setId(bean1.getId());
                bean.setDescription(bean1.getDescription());
                bean.setFileName(bean1.getFileName());
                bean.setUrl(bean1.getUrl());
                bean.setCover(bean1.isCover());
                bean.setSort(bean1.getSort());
                bean.setCoverImg(bean1.getCoverImg());
                bean.setMediaType(bean1.getMediaType());
                bean.setCollected(bean1.isCollected());
                bean.setDeleted(bean1.isDeleted());
                bean.setSelected(bean1.isSelected());
                bean.setNumber(bean1.getNumber());
                bean.setLocalMedia(bean1.getLocalMedia());
                bean.setIndex(bean1.getIndex());
                bean.setDuration(bean1.getDuration());
                backupMediaList.add(bean);
            }
        }
    }

    /**
     * Allows dragging in all four directions with no swipe. Dragging only starts on long press
     * while currentMode is MODE_SORT.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Holders whose view type is not 1 are reset to full opacity whenever their movement
            // flags are read.
            if (viewHolder.getItemViewType() != 1) {
                viewHolder.itemView.setAlpha(1.0f);
            }
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
            return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return currentMode == MODE_SORT;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            try {
                int fromPosition = viewHolder.getAbsoluteAdapterPosition(); //得到拖动ViewHolder的position
                int toPosition = target.getAbsoluteAdapterPosition(); //拖拽到目标位置
                // A drop onto a view-type-1 target moves nothing, yet the method still reports the
                // move as handled.
                if (target.getItemViewType() != 1) {
                    if (fromPosition < toPosition) {
                        //分别把中间所有的item的位置进行交换
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(mediaAdapter.getData(), i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(mediaAdapter.getData(), i, i - 1);
                        }
                    }
                    // Reported after the swaps, so the adapter's data already matches the animated
                    // move.
                    mediaAdapter.notifyItemMoved(fromPosition, toPosition);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True is returned even when the move was skipped or threw.
            return true;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // When a drag ends, non-type-1 holders get full opacity back before the default
            // cleanup runs.
            if (viewHolder.getItemViewType() != 1) {
                viewHolder.itemView.setAlpha(1.0f);
            }
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    });
}
