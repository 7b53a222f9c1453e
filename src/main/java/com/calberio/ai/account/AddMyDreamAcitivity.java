/*
 * Lets the user set a dream name and picture, in two modes chosen by the "selectPic" boolean
 * extra. In edit mode, the picture button starts this same activity in picker mode with request
 * code 1033. The picker mode shows a grid of preset images from the stored base data, and offers
 * camera or gallery capture through a dialog. A preset tap returns its URL directly. A captured
 * image is first sent to Base64UploadActivity, and the path it returns is handed back as "picUrl".
 * The edit instance keeps that value in dreamImage and sends it with the name when the user saves.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.ImageCropEngine;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMyDreamAcitivity extends BaseActivity {
    GridView gridView;
    BaseAdapter gridAdapter;
    /**
     * Preset image URLs read from "dreamheads" in the stored base data; when no base data exists
     * it stays null and the grid reports zero cells.
     */
    JSONArray dreamHeads;

    PictureDialog pictureDialog;

    /**
     * Chosen picture URL or path. Null means nothing has been chosen yet, and onRightTextClick
     * refuses to save in that case.
     */
    String dreamImage;

    /**
     * Single-element list handed to Base64UploadActivity, replaced on return by the list that
     * activity sends back.
     */
    ArrayList<MediaBean> mediaList;

    /**
     * Captures a photo with the crop engine attached and routes the result through the same
     * handleSelectedMedia path as the gallery; cancelling does nothing.
     */
    private void openCameraPicker() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .setCropEngine(new ImageCropEngine())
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

    /**
     * Ends picker mode and returns the URL under "picUrl" to the instance that started it with
     * request code 1033, where onActivityResult reads it.
     */
    private void finishWithPicUrl(String picUrl) {
        Intent intent = new Intent();
        intent.putExtra("picUrl", picUrl);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the system gallery for a single cropped image; the result takes the same route as a
     * camera capture.
     */
    private void openGalleryPicker() {
        PictureSelector.create(this).
                openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setCropEngine(new ImageCropEngine())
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

    /**
     * The dialog is built once and then reused. Its listener maps the first two items to the
     * camera and gallery pickers, and the third item only dismisses the dialog.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(AddMyDreamAcitivity.this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int resId) {
                    if (resId == R.id.dialog_item1) {
                        openCameraPicker();
                    } else if (resId == R.id.dialog_item2) {
                        openGalleryPicker();
                    } else if (resId == R.id.dialog_item3) {
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }

    /**
     * Asks Base64UploadActivity to crop ("is_cut") and upload the media under the data key "src";
     * the answer returns to onActivityResult under its REQUEST_CODE.
     */
    private void openCropActivity() {
        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("mediaList", mediaList);
        intent.putExtra("is_cut", true);
        intent.putExtra("data_key_name", "src");
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    private void handleSelectedMedia(ArrayList<LocalMedia> selectList) {
        // An empty result, or a first item that is not an image, leaves the screen unchanged; any
        // items after the first are ignored.
        if (!selectList.isEmpty()) {
            LocalMedia localMedia = selectList.get(0);
            // only images are passed on to the crop/upload screen
            if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
                mediaList = new ArrayList<>();
                MediaBean item = new MediaBean();
                // Media type 1 marks the entry as an image for the upload screen.
                item.setMediaType(1);
                item.setLocalMedia(localMedia);
                mediaList.add(item);
                openCropActivity();
            }
        }
    }

    private void initEditViews() {
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.top_navbar).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.navbar_top_right_text)).setText(getString(R.string.save));
        ((TextView) findViewById(R.id.navbar_top_right_text)).setTextColor(Color.WHITE);
        // Starts this same class in picker mode; its answer comes back through request code 1033.
        findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMyDreamAcitivity.this, AddMyDreamAcitivity.class);
                intent.putExtra("selectPic", true);
                startActivityForResult(intent, 1033);
            }
        });

        JSONObject dreamObj = null;
        // If parsing throws, the error is logged and dreamObj stays null, so the form starts
        // empty.
        try {
            dreamObj = new JSONObject(getIntent().getStringExtra("dreamObj"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dreamObj != null) {
            ImageView dreamPic = findViewById(R.id.selectPic);
            // An empty "dream_img" leaves dreamImage null, so saving still demands a picture;
            // otherwise the placeholder is cleared before the remote image loads.
            if (!dreamObj.optString("dream_img").equalsIgnoreCase("")) {
                dreamImage = dreamObj.optString("dream_img");
                dreamPic.setImageResource(0);
                ImageLoader2.loadImage(dreamObj.optString("dream_img"), dreamPic, 2);
            }
            ((EditText) findViewById(R.id.dream_name_et)).setText(dreamObj.optString("dream_name"));
        }
    }

    /**
     * Sets up picker mode: it loads the preset list, wires the camera/gallery button and builds
     * the grid adapter.
     */
    public void initPicSelectViews() {
        JSONObject baseData = new AppPreferenceStore().getBaseData(this);
        if (baseData != null) {
            dreamHeads = baseData.optJSONArray("dreamheads");
        }

        findViewById(R.id.picSelectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });

        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.profile_dream_title));
        gridView = (GridView) findViewById(R.id.gridView);
        gridAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (dreamHeads == null) return 0;
                return dreamHeads.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Each call builds a fresh 80 dp square ImageView instead of reusing the recycled
                // view; tapping it finishes with that cell's URL.
                String imageUrl = dreamHeads.optString(i);
                ImageView imageView = new ImageView(AddMyDreamAcitivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                if (imageUrl != null) {
                    int size = DensityUtils.dpToPx(AddMyDreamAcitivity.this, 80.0F);
                    AbsListView.LayoutParams imgParams = new AbsListView.LayoutParams(size, size);
                    imageView.setLayoutParams(imgParams);
                    ImageLoader2.loadImage(imageUrl, imageView);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithPicUrl(imageUrl);
                        }
                    });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
                return imageView;
            }
        };
        gridView.setAdapter(gridAdapter);
    }

    /**
     * The loading dialog is removed before anything else. A null result ends handling, and an
     * Error shows its message. A successful save shows a toast and, 500 ms later, closes with
     * RESULT_OK.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING);

        if (obj == null) {
            return;
        } else if (obj instanceof Error) {
            Error err = (Error) obj;
            showMessageDialog(err.getMessage(), null, null);
            return;
        } else if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
        }

        switch (taskType) {
            case TaskType_UserSaveStudentDream: {
                Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 500);
            }
        }
    }

    /**
     * Only RESULT_OK answers are handled. Code 1033 (edit mode) updates dreamImage and the preview
     * from "picUrl". The upload code (picker mode) takes the first returned item's path and passes
     * it on through finishWithPicUrl.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1033) {

                if (data != null) {
                    if (data.hasExtra("picUrl")) {
                        dreamImage = data.getStringExtra("picUrl");
                        ImageLoader2.loadImage(dreamImage, (ImageView) findViewById(R.id.selectPic), 2);
                    }
                }
            } else if (requestCode == Base64UploadActivity.REQUEST_CODE) {
                mediaList = data.getParcelableArrayListExtra("mediaList");
                if (mediaList != null && !mediaList.isEmpty()) {
                    dreamImage = mediaList.get(0).getPath();
                    finishWithPicUrl(dreamImage);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picker mode is chosen only when the caller sets "selectPic"; any other launch shows the
        // edit form.
        if (getIntent().getBooleanExtra("selectPic", false)) {
            setContentView(R.layout.activity_dream_pic_select);
            initPicSelectViews();
        } else {
            setContentView(R.layout.activity_add_dream);
            setTopPaddingHeight(Color.parseColor("#4A90E2"));
            initEditViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The picture is checked before the name, so with neither set only the picture toast appears.
     * A name of "  " trims to "" and triggers the name toast. The request uses the current user
     * id, and its result arrives in onResult2.
     */
    public void onRightTextClick(View view) {
        if (dreamImage == null) {
            Toast.makeText(this, getString(R.string.dream_pic_select), Toast.LENGTH_SHORT).show();
            return;
        }

        String dreamName = ((EditText) findViewById(R.id.dream_name_et)).getText().toString().trim();

        if (dreamName.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.dream_name_input), Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(DIALOG_LOADING);
        String stdId = RequestParams.getInstance(this).getUserId();
        HashMap<String, Object> params = RequestParams.saveStudentDreamParams(stdId, dreamName, dreamImage);
        RequestParams.getInstance(this).startTask(params, this);
    }

}
