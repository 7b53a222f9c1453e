/*
 * Runs a screen that creates a new album or edits an existing one, collecting a name, an audience
 * type with its scope, a download switch, an optional scheduled time, a cover image and an
 * introduction. In edit mode it asks the server for the album and fills the form from the reply;
 * the type can then no longer be changed. The scope flows start from the type picker or the area
 * field and end in onActivityResult, which fills areaCodes, selectedUserIds and codesJson. The
 * cover flow runs from a bottom menu through a camera or gallery picker to an upload screen, whose
 * result sets coverUrl. submitAlbum reads all of these fields, and the server reply comes back
 * through onResult2 for both the save and the load requests.
 */
package com.calberio.ai.aialbum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.message.SelectUserActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.calberio.ai.widget.SwitchButton;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAlbumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the grade and class pickers and the upload screen; the user selector uses
     * the literal 1010 instead.
     */
    private static final int REQUEST_AREA_GRADE = 101;
    private static final int REQUEST_AREA_CLASS = 102;
    private static final int REQUEST_MEDIA_EDIT = 103;

    private TextView mTitleLeftTv;

    private TextView mNameLengthTv;
    private EditText mNameEdit;

    private TextView mTypeTv;
    private TextView mAreaTv;

    private SwitchButton mDownSwitch;

    private LinearLayout mTimingSendLayout;

    private SwitchButton mTimingSwitch;

    private LinearLayout mTimingLayout;
    private TextView mTimingTv;

    private ImageView mCoverImg;
    private TextView mIntroductionCount;
    private EditText mIntroductionEdit;

    private TextView mAddTv;

    /**
     * Set from the "isEdit" extra in loadArguments before initView reads it; when true,
     * mEditAlbumId holds the "id" field of the "album" JSON extra.
     */
    private boolean isEdit;
    private String mEditAlbumId;

    /**
     * Titles for the type picker, indexed by albumType minus one, so the array needs at least four
     * entries for types 1 to 4.
     */
    private String[] mTypeTitles;
    private ArrayList<MediaBean> beans;
    private String albumId, nameString, userIds, coverUrl;
    /**
     * 0 means no type chosen yet, which submitAlbum rejects; 1 needs no scope, 2 and 3 use
     * areaCodes, and 4 uses selectedUserIds together with codesJson.
     */
    private int albumType;
    private int typeId = 1, userLevel = 1,maxSize = 600;
    private boolean downloadAuth, scheduled;

    /**
     * Unit labels for the time picker; they stay empty unless the locale check in loadArguments
     * fills them, and second is never filled.
     */
    String year = "", month = "", day = "", hour = "", minute = "", second = "";

    /**
     * areaCodes holds a JSON array text of {id, type} objects for types 2 and 3, and submitAlbum
     * overwrites it with codesJson for type 4.
     */
    private String areaCodes, selectedUserIds = "", selectedSchoolIds,codesJson;
    private Date scheduleDate;
    private CommonBottomMenuDialog bottomMenuDialog;

    /**
     * Must run before initView, because initView reads isEdit and, in edit mode, calls
     * loadAlbumDetail with mEditAlbumId. If the album extra is not valid JSON, the exception is
     * only printed and mEditAlbumId stays null.
     */
    private void loadArguments() {
        if (RequestParams.isChineseLocale(this)) {
            year = "年";
            month = "月";
            day = "日";
            hour = "時";
            minute = "分";
        }

        mTypeTitles = AlbumSettings.selectedPaths;

        isEdit = getIntent().getBooleanExtra("isEdit", false);
        if (isEdit) {
            try {
                mEditAlbumId = new JSONObject(getIntent().getStringExtra("album")).optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a notice: name, then
     * type, then scope, then schedule, then cover. The scope fields sent are reset per type, so a
     * stale selection from another type is not sent. For type 1 both are emptied, for types 2 and
     * 3 only userIds is emptied, and type 4 sends its own pair.
     */
    private void submitAlbum() {

        nameString = mNameEdit.getText().toString();
        if (TextUtils.isEmpty(nameString)) {
            openNoticeLink(getString(R.string.album_tips1));
            return;
        }

        if (albumType == 0) {
            openNoticeLink(getString(R.string.album_tips2));
            return;
        }

        if (albumType == 1) {
            areaCodes = "";
            userIds = "";
        }

        if (albumType == 2 || albumType == 3) {
            if (TextUtils.isEmpty(areaCodes)) {
                openNoticeLink(getString(R.string.album_tips3));
                return;
            }

            userIds = "";
        }

        if (albumType == 4) {
            // Type 4 passes if either list has content; a codes text of "[]" counts as empty, the
            // same as null or "".
            if ((selectedUserIds == null || selectedUserIds.equalsIgnoreCase("")) && (codesJson == null || codesJson.equalsIgnoreCase("") || codesJson.equalsIgnoreCase("[]"))) {
                openNoticeLink(getString(R.string.album_tips3));
                return;
            }

            areaCodes = codesJson;
            userIds = selectedUserIds;
        }

        scheduled = mTimingSwitch.isChecked();
        String scheduleTime = "";
        if (scheduled) {
            if (scheduleDate != null) {
                // The time picker lets the user choose no seconds, so ":00" is appended as the
                // seconds part.
                scheduleTime = CommonUtils.formatDateTime(scheduleDate) + ":00";
            } else {
                openNoticeLink(getString(R.string.album_tips11));
                return;
            }
        }

        if (TextUtils.isEmpty(coverUrl)) {
            openNoticeLink(getString(R.string.album_tips4));
            return;
        }

        downloadAuth = mDownSwitch.isChecked();

        // The loading dialog opened here is removed at the top of onResult2.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.albumSaveParams(
                albumId, nameString, albumType, downloadAuth, coverUrl, areaCodes, userIds, scheduled, scheduleTime, mIntroductionEdit.getText().toString()
        );

        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Starts the album-get request for mEditAlbumId; its reply is handled under TaskType_Album_Get
     * in onResult2, which calls bindAlbumDetail.
     */
    private void loadAlbumDetail() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createAlbumGetParams(mEditAlbumId);
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * Takes a photo with the camera through the crop engine and hands the result to
     * loadSelectedMedia; cancelling leaves the current cover unchanged.
     */
    private void openCameraPicker() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .setCropEngine(new ImageCropEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        loadSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Same flow as openCameraPicker, but it picks a single image from the system gallery.
     */
    private void openGalleryPicker() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(new ImageCropEngine())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        loadSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Rebuilds beans from scratch on the UI thread, so each pick replaces the previous batch, and
     * then opens the upload screen with it. If every item is skipped, the upload screen still
     * opens with an empty list.
     */
    private void loadSelectedMedia(ArrayList<LocalMedia> medias) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                beans = new ArrayList<>();

                for (int i = 0; i < medias.size(); i++) {
                    LocalMedia media = medias.get(i);
                    // A file that is neither image nor video is left out of the batch.
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                        // 未知类型的文件
                        continue;
                    }

                    // 2 视频，1 图片
                    int type = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;

                    MediaBean bean = new MediaBean();
                    bean.setLocalMedia(media);
                    bean.setMediaType(type);
                    bean.setFileName(media.getFileName());
                    bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));

                    beans.add(bean);
                }

                openCosUpload();
            }
        });
    }

    /**
     * Opens the user selector for type 4 and passes through some extras from this screen's own
     * intent. Its result is read in parseUserResult through request code 1010.
     */
    private void openUserSelector() {

        Intent intent = new Intent(this, SelectUserActivity.class);

        intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
        intent.putExtra("groups_id", RequestParams.getInstance(this).getSchoolGroupsId());
        intent.putExtra("title", getIntent().getStringExtra("title"));
        intent.putExtra("type", 1);
        intent.putExtra("identifyIndex", 0);
        intent.putExtra("isCalendar", true);

        // The "clean" extra is set to false only when a prior selection exists, either user ids or
        // a non-empty codes text; on a first visit no "clean" extra is sent.
        if (selectedUserIds == null || selectedUserIds.equalsIgnoreCase("")){

            if (codesJson != null && !codesJson.equalsIgnoreCase("")){
                intent.putExtra("clean", false);
                System.out.println("===no clean");
            }

        }else{
            intent.putExtra("clean", false);
            System.out.println("===no clean");
        }

        startActivityForResult(intent, 1010);

    }

    /**
     * Fills the form from the album-get reply and restores the scope fields that submitAlbum
     * reads. If selectObjectJson fails to parse, selectObject stays null and the scope codes are
     * not restored. Any exception thrown here is caught by the caller in onResult2.
     */
    private void bindAlbumDetail(JSONObject detail) {
        mNameEdit.setText(detail.optString("name"));

        albumId = detail.optString("id");
        albumType = detail.optInt("type");
        JSONObject selectObject= null;
        try {
            selectObject = new JSONObject(detail.optString("selectObjectJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // mTypeTitles is indexed by albumType minus one; for example, type 3 shows mTypeTitles[2].
        switch (albumType) {
            case 1:
                // 全校
                mTypeTv.setText(mTypeTitles[0]);
                mAreaTv.setText(R.string.album_all_school);

                break;

            case 2:
                // 年级
                mTypeTv.setText(mTypeTitles[1]);
                mAreaTv.setText(detail.optString("selectObjectDes"));

                if (selectObject != null) {
                    // Stored as the array's JSON text, which is the same shape that
                    // parseAreaResult writes.
                    areaCodes = selectObject.optJSONArray("codes").toString();
                }
                break;

            case 3:
                // 班级
                mTypeTv.setText(mTypeTitles[2]);
                mAreaTv.setText(detail.optString("selectObjectDes"));
                if (selectObject != null) {
                    areaCodes = selectObject.optJSONArray("codes").toString();
                }

                break;

            case 4:
                // 自由选择
                mTypeTv.setText(mTypeTitles[3]);
                mAreaTv.setText(detail.optString("selectObjectDes"));
                // Here codesJson keeps the array's JSON text, brackets included, while
                // selectedUserIds is a comma-joined list as parseUserResult writes it.
                if (selectObject != null) {
                    codesJson = selectObject.optJSONArray("codes").toString();
                    JSONArray userIdArray = selectObject.optJSONArray("userids");
                    selectedUserIds = "";
                    for (int i = 0; i < userIdArray.length(); i++) {
                        selectedUserIds += (i > 0 ? "," : "") + userIdArray.optString(i);
                    }
                }
                break;

            case 0:
            default:
                mTypeTv.setText(mTypeTitles[0]);
                mAreaTv.setText("");
                break;
        }

        // The cover is loaded with the same center-crop and 4dp rounded-corner options that
        // onActivityResult uses for a freshly uploaded cover.
        mDownSwitch.setChecked(detail.optBoolean("downloadAuth"));

        coverUrl = detail.optString("cover");
        com.bumptech.glide.Glide.with(mCoverImg)
                .load(coverUrl)
                .centerCrop()
                .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(this, 4.0F))))
                .placeholder(R.color.chat_background_color)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(mCoverImg);

        // 是否开启定时发送
        mTimingSwitch.setChecked(detail.optBoolean("schedule"));
        mTimingTv.setText(detail.optString("scheduleTime"));
        // Kept as a Date so that showTimePicker opens at the saved time and submitAlbum can send
        // it again without a new pick.
        scheduleDate = CommonUtils.parseDateMinute(detail.optString("scheduleTime"));
        mIntroductionEdit.setText(detail.optString("introduction"));

    }

    /**
     * Opens the scope chooser that matches albumType. Types 2 and 3 both open SwitchAreaActivity,
     * with a "type" extra of 1 or 2 and separate request codes; type 4 opens the user selector;
     * types 0 and 1 open nothing.
     */
    private void openAreaSwitch() {
        switch (albumType) {
            case 2:
                Intent intentGrade = new Intent(this, SwitchAreaActivity.class);
                intentGrade.putExtra("type", 1);
                startActivityForResult(intentGrade, REQUEST_AREA_GRADE);
                break;

            case 3:
                Intent intentClass = new Intent(this, SwitchAreaActivity.class);
                intentClass.putExtra("type", 2);
                startActivityForResult(intentClass, REQUEST_AREA_CLASS);
                break;

            case 4:
                openUserSelector();
                break;

            default:

                break;

        }
    }

    /**
     * The menu is built once on first use and then reused. Its video entry is hidden so that only
     * camera and gallery remain, and the menu closes after any item is chosen.
     */
    private void showCoverMenu() {
        if (bottomMenuDialog == null) {

            bottomMenuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_select_pic);
            bottomMenuDialog.getDialog().findViewById(R.id.dialog_video).setVisibility(View.GONE);
            bottomMenuDialog.setItemSelectListener(id -> {
                if (id == R.id.dialog_camera) {
                    openCameraPicker();
                } else if (id == R.id.dialog_picture) {
                    openGalleryPicker();
                }

                bottomMenuDialog.dismiss();
            });

        }
        bottomMenuDialog.show();
    }

    /**
     * Maps the chosen row to albumType as index plus one; for example, picking the second row
     * gives type 2 and opens the grade chooser. Picking the type that is already set only updates
     * the title and keeps areaCodes. A different type clears areaCodes, resets the area label and
     * opens the matching chooser right away.
     */
    private void showTypePicker() {
        CommonUtils.hideKeyboard(this);
        com.bigkoo.pickerview.view.OptionsPickerView pv = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(context, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {

                mTypeTv.setText(mTypeTitles[options1]);
                if (albumType != (options1 + 1)) {
                    areaCodes = "";
                    albumType = (options1 + 1);

                    if (albumType == 1) {
                        mAreaTv.setText(R.string.album_all_school);
                    } else {
                        mAreaTv.setText(R.string.album_tips3);
                    }

                    openAreaSwitch();
                }
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < mTypeTitles.length; i++) {
            dataList.add(mTypeTitles[i]);
        }
        pv.setPicker(dataList);
        pv.show();
    }

    /**
     * Sends the current beans to the upload screen in album mode with cropping on; the uploaded
     * list comes back under REQUEST_MEDIA_EDIT.
     */
    private void openCosUpload() {
        Intent intent = new Intent(context, CosDSUploadActivity.class);
        intent.putExtra("mediaList", beans);
        intent.putExtra("isAlbum", true);
        intent.putExtra("isCut", true);
        startActivityForResult(intent, REQUEST_MEDIA_EDIT);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_album);

        loadArguments();

        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops focus from the name field each time the screen resumes.
        if (mNameEdit != null) {
            mNameEdit.clearFocus();
        }
    }

    private void initView() {
        mTitleLeftTv = findViewById(R.id.title_left_tv);

        mNameLengthTv = findViewById(R.id.album_name_length_tv);
        mNameEdit = findViewById(R.id.album_name_edit);

        mTypeTv = findViewById(R.id.album_type_tv);
        mAreaTv = findViewById(R.id.album_area_tv);

        mDownSwitch = findViewById(R.id.down_switch);

        mTimingSendLayout = findViewById(R.id.timing_send_layout);

        mTimingSwitch = findViewById(R.id.timing_switch);
        mTimingLayout = findViewById(R.id.timing_layout);
        mTimingTv = findViewById(R.id.timing_tv);

        mCoverImg = findViewById(R.id.cover_img);

        mIntroductionCount = findViewById(R.id.introduction_count_tv);
        // Starts the introduction counter at 0; the watcher below updates it with the current
        // length after each edit.
        mIntroductionCount.setText(getString(R.string.album_introduction_count, "0"));
        mIntroductionEdit = findViewById(R.id.introduction_edit);
        mIntroductionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                mIntroductionCount.setText(getString(R.string.album_introduction_count, "" + editable.length()));

            }
        });

        mAddTv = findViewById(R.id.add_tv);

        // 表层 灰色圆角
        int radius = DensityUtils.dp2px(context, 2.0F);
        int strokeWidth = DensityUtils.dp2px(context, 1.0F);
        StateListDrawable greyFieldBackground = DrawableUtils.createStrokeStateDrawable(context, radius,
                Color.parseColor("#F5F7F8"), Color.parseColor("#F2F2F2"), strokeWidth);

        // 蓝色圆角
        StateListDrawable blueButtonBackground = DrawableUtils.createSolidStateDrawable(context, Color.parseColor("#00B3F5"), DensityUtils.dp2px(context, 48.0F));
        DrawableUtils.createSolidStateDrawable(context, Color.parseColor("#F2F2F2"), DensityUtils.dp2px(context, 2.0F));
        findViewById(R.id.one_layout).setBackground(DrawableUtils.createStrokeStateDrawable(context, DensityUtils.dp2px(context, 4.0F),
                Color.WHITE, Color.parseColor("#F2F2F2"), strokeWidth));
        findViewById(R.id.two_layout).setBackground(DrawableUtils.createStrokeStateDrawable(context, DensityUtils.dp2px(context, 4.0F),
                Color.WHITE, Color.parseColor("#F2F2F2"), strokeWidth));
        findViewById(R.id.three_layout).setBackground(DrawableUtils.createStrokeStateDrawable(context, DensityUtils.dp2px(context, 4.0F),
                Color.WHITE, Color.parseColor("#F2F2F2"), strokeWidth));
        findViewById(R.id.four_layout).setBackground(DrawableUtils.createStrokeStateDrawable(context, DensityUtils.dp2px(context, 4.0F),
                Color.WHITE, Color.parseColor("#F2F2F2"), strokeWidth));
        mTimingSendLayout.setBackground(DrawableUtils.createStrokeStateDrawable(context, DensityUtils.dp2px(context, 4.0F),
                Color.WHITE, Color.parseColor("#F2F2F2"), strokeWidth));

        mTimingTv.setBackground(greyFieldBackground);
        mNameEdit.setBackground(greyFieldBackground);
        mTypeTv.setBackground(greyFieldBackground);
        mAreaTv.setBackground(greyFieldBackground);
        mAddTv.setBackground(blueButtonBackground);
        mIntroductionEdit.setBackground(DrawableUtils.createStrokeStateDrawable(context, radius,
                Color.parseColor("#F5F7F8"), Color.parseColor("#F2F2F2"), strokeWidth));

        findViewById(R.id.back_btn).setOnClickListener(this);

        mAreaTv.setOnClickListener(this);
        mCoverImg.setOnClickListener(this);
        mAddTv.setOnClickListener(this);
        mTimingTv.setOnClickListener(this);

        // In edit mode no click listener is attached to the type field, so the type stays as
        // loaded, and it is drawn in grey to show this. The album detail request also starts here.
        if (isEdit) {
            mTypeTv.setTextColor(Color.parseColor("#646464"));
            mTitleLeftTv.setText(R.string.album_edit);
            mAddTv.setText(R.string.album_edit_confirm);
            loadAlbumDetail();
        } else {
            mTypeTv.setOnClickListener(this);
            mTitleLeftTv.setText(R.string.album_add);
            mAddTv.setText(R.string.album_add_confirm);
        }

        // Only shows or hides the time row; submitAlbum reads the switch state itself when the
        // album is saved.
        mTimingSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                if (isChecked) {
                    mTimingLayout.setVisibility(View.VISIBLE);
                } else {
                    mTimingLayout.setVisibility(View.GONE);
                }

            }
        });

        bindNameCounter();

    }

    /**
     * Shows the name length over 50, for example "12/50". The watcher only displays the count and
     * does not cut the text.
     */
    public void bindNameCounter() {

        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNameLengthTv.setText(s.length() + "/50");
            }
        });

    }


    /**
     * Handles the replies to both requests this screen starts. An Error shows its message, and any
     * reply that is not a JSONObject is ignored.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
            return;
        }

        JSONObject json = null;
        if (object instanceof JSONObject) {
            json = (JSONObject) object;
        }

        if (json != null) {
            switch (type) {
                case TaskType_Album_Save:

                    // Copies the download switch into a shared AlbumSettings flag after a
                    // successful save.
                    AlbumSettings.cropEnabled = mDownSwitch.isChecked();

                    JSONObject addData = new JSONObject();

                    try {
                        addData.put("name", mNameEdit.getText().toString());
                        addData.put("type", albumType);
                        // "size" is 1 when albumId is empty, which is a new album because albumId
                        // is only set by bindAlbumDetail, and 0 for an edit.
                        addData.put("size", TextUtils.isEmpty(albumId) ? 1 : 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Add_Album, addData));

                    showMessageDialog(
                            isEdit ? getString(R.string.album_edit_success) : getString(R.string.album_add_success),
                            new MsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    if (isEdit) {
                                        // After an edit, the album detail screen is closed as well
                                        // as this one.
                                        CalberioApp.getInstance().finishActivityByClassName(AlbumDetailActivity.class.getName());
                                    }
                                    finish();
                                }
                            }, null);

                    break;

                case TaskType_Album_Get:

                    try {
                        bindAlbumDetail(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }

    }

    /**
     * Only successful results are handled. The grade and class choosers return the same JSON
     * shape, so both go through parseAreaResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_AREA_GRADE) {
                parseAreaResult(data.getStringExtra("data"));
            }

            if (requestCode == REQUEST_AREA_CLASS) {
                parseAreaResult(data.getStringExtra("data"));
            }

            if (requestCode == 1010) {
                parseUserResult(data);
            }

            if (requestCode == REQUEST_MEDIA_EDIT) {
                // Only the first uploaded item is used. Its local path is shown at once, and its
                // uploaded url becomes coverUrl, which submitAlbum sends.
                ArrayList<MediaBean> list = data.getParcelableArrayListExtra("mediaList");
                if (list != null && list.size() > 0) {

                    LocalMedia media = list.get(0).getLocalMedia();
                    com.bumptech.glide.Glide.with(mCoverImg)
                            .load(media.getAvailablePath())
                            .centerCrop()
                            .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(this, 4.0F))))
                            .placeholder(R.color.chat_background_color)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mCoverImg);

                    coverUrl = list.get(0).getUrl();

                }
            }

        }
    }

    /**
     * Turns the chooser's JSON array into the area label and into areaCodes, which keeps only each
     * entry's id and type as strings. If the text fails to parse, areaCodes keeps its old value.
     */
    public void parseAreaResult(String jsonString) {
        try {
            JSONArray array = new JSONArray(jsonString);

            JSONArray codes = new JSONArray();

            // With no entries the prompt is shown; with one entry, its name; with more, the first
            // name, the count and a grade or class word chosen by albumType. For example, three
            // grades starting with "A" show "A等3個年級".
            if (array.length() == 0) {
                mAreaTv.setText(R.string.album_tips3);
            } else if (array.length() == 1) {
                mAreaTv.setText(array.optJSONObject(0).optString("name"));
            } else if (array.length() > 1) {
                mAreaTv.setText(array.optJSONObject(0).optString("name") + "等" + array.length() + "個" + (albumType == 2 ? "年級" : "班級"));
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject cd = new JSONObject();
                cd.put("id", array.optJSONObject(i).optString("id"));
                cd.put("type", array.optJSONObject(i).optString("type"));
                codes.put(cd);
            }

            areaCodes = codes.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds selectedUserIds and codesJson from the selector's result and writes a summary into
     * the area field. Both fields are cleared first, so a failed codes parse leaves codesJson
     * empty.
     */
    private void parseUserResult(Intent data) {
        Logger.info("=== userids: " + data.getIntegerArrayListExtra("userIds"));
        Logger.info("=== codes: " + data.getStringExtra("codes"));

        selectedUserIds = "";
        codesJson = "";

        ArrayList<String> userIds = data.getStringArrayListExtra("userIds");

        if (userIds == null) {
            userIds = new ArrayList<>();
        }

        // Users found through search are kept in the Selector singleton; they are added to the
        // returned ids and to the single-person count.
        JSONArray searchUser = Selector.getInstance().getSearchUser();
        int singleUnitCount = data.getIntExtra("groupMemberSelect", 0);
        if (searchUser != null && searchUser.length() > 0) {
            for (int i = 0; i < searchUser.length(); i++) {
                JSONObject userObj = searchUser.optJSONObject(i);
                if (userObj != null) {
                    userIds.add(userObj.optString("userid"));
                }

            }

            singleUnitCount += searchUser.length();
        }

        if (userIds != null && userIds.size() > 0) {
            for (String user : userIds) {
                // Each id is followed by a comma, and the last comma is cut below; for example,
                // ids "7" and "9" give "7,9," and then "7,9".
                selectedUserIds += user + ",";
            }
        }

        if (selectedUserIds != null && selectedUserIds.contains(",")) {
            selectedUserIds = selectedUserIds.substring(0, selectedUserIds.length() - 1);
        }

        JSONArray codes = null;
        try {
            codes = new JSONArray(data.getStringExtra("codes"));
            codesJson = codes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int gradeType = 0, classType = 0, groupType = 0;
        String adminTitle = "";

        // Counts the codes by type 1, 2 and 3 for the summary; a type 4 code only adds the admin
        // title once, however many there are.
        if (codes != null && codes.length() > 0) {
            for (int i = 0; i < codes.length(); i++) {
                JSONObject cd = codes.optJSONObject(i);
                if (cd != null) {
                    int index = cd.optInt("type");
                    switch (index) {
                        case 1:
                            gradeType++;
                            break;

                        case 2:
                            classType++;
                            break;

                        case 3:
                            groupType++;
                            break;

                        case 4:
                            adminTitle = getString(R.string.identify_admin);
                            break;
                    }
                }
            }
        }

        ArrayList<String> schoolIds = null;

        if (getIntent().getBooleanExtra("linkSchool", false)) {
            schoolIds = data.getStringArrayListExtra("schoolIds");
            if (schoolIds != null && schoolIds.size() > 0) {
                selectedSchoolIds = "";
                for (String sch : schoolIds) {
                    selectedSchoolIds += sch + ",";
                }
            }

            System.out.println("------sd " + selectedSchoolIds);
        }

        String result = "";
        // This branch checks this screen's own launch intent, not the selector result. When its
        // "type" extra is not 1, only the combined person count is shown.
        if (getIntent().getIntExtra("type", 1) != 1) {
            result += singleUnitCount + getString(R.string.addnew_msg_select_people);

        } else {

            // Each non-zero count adds a part ending in a comma. For example, two type 1 codes,
            // one type 2 code and three users give "2<grade>,1<class>,3<people>," before the last
            // comma is removed below.
            if (gradeType != 0) {
                result += gradeType + getString(R.string.addnew_msg_select_grade) + ",";
            }

            if (classType != 0) {
                result += classType + getString(R.string.addnew_msg_select_class) + ",";
            }

            if (groupType != 0) {
                result += groupType + getString(R.string.addnew_msg_select_group) + ",";
            }

            if (userIds != null && userIds.size() > 0) {
                result += userIds.size() + getString(R.string.addnew_msg_select_people) + ",";
            }

            if (schoolIds != null && schoolIds.size() > 0) {
                result += schoolIds.size() + getString(R.string.addnew_msg_select_school) + ",";
            }

            if (!"".equalsIgnoreCase(adminTitle)) {
                result += adminTitle + ",";
            }

        }

        if (result.endsWith(",")) {
            result = result.substring(0, result.lastIndexOf(","));
        }

        mAreaTv.setText(result);

    }

    /**
     * Sends each clickable view to its handler; the type field reaches showTypePicker only when it
     * has a listener, which is outside edit mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_tv:
                submitAlbum();
                break;

            case R.id.album_area_tv:
                openAreaSwitch();
                break;

            case R.id.album_type_tv:
                showTypePicker();
                break;

            case R.id.back_btn:
                finish();
                break;

            case R.id.cover_img:
                showCoverMenu();
                break;

            case R.id.timing_tv:
                showTimePicker();
                break;
        }
    }

    /**
     * Opens a picker for year, month, day, hour and minute, starting at the saved time or now. A
     * time at or before the current moment is rejected with a notice and leaves scheduleDate
     * unchanged; a later time is stored and shown with ":00" seconds.
     */
    public void showTimePicker() {
        CommonUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance();
        if (scheduleDate != null) {
            selectedDate.setTime(scheduleDate);
        }

        new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (time, v) -> {
            long nowTime = new Date().getTime();
            if (time.getTime() <= nowTime) {
                openNoticeLink(getString(R.string.album_tips10));
                return;
            }

            scheduleDate = time;
            mTimingTv.setText(CommonUtils.formatDateTime(scheduleDate) + ":00");

        }).setType(new boolean[]{true, true, true, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(year, month, day, hour, minute, second)
                .build()
                .show();
    }

}
