/*
 * A screen for adding a new subtype to an activity: the user picks an image by camera or gallery,
 * crops it, types a name and submits. onCreate parses the activityData extra and binds the titles
 * and click handlers. A chosen image is downscaled and placed in the crop layout, and confirming
 * the crop fills the bitmap field on a background thread. onRightTextClick checks the image and
 * name, rejects names already in subcates, and sends a Base64 PNG with the activity code.
 * onResult2 then either re-enables submitting on failure or closes with RESULT_OK shortly after
 * success.
 */
package com.calberio.ai.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;
import com.utils.widget.CropImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class AddActivityType extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only when a crop is confirmed. Submitting requires it to be non-null.
     */
    private Bitmap bitmap;
    /**
     * Parsed from the activityData extra. It stays null if the extra is absent or is not valid
     * JSON, in which case no views are bound and the duplicate-name check is skipped.
     */
    private JSONObject activityData;
    private String activityCode;

    protected void bindActivityData(JSONObject dataObject) {
        if (dataObject == null) {
            return;
        }
        TextView titleText = (TextView) findViewById(R.id.navbar_top_title);
        titleText.setText(this.getString(R.string.add_activity_title));
        TextView addText = (TextView) findViewById(R.id.navbar_top_right_text);
        addText.setText(this.getString(R.string.add_activity_add));
        addText.setTextColor(Color.parseColor("#478EE2"));
        TextView typeText = (TextView) findViewById(R.id.type_text);
        typeText.setText(dataObject.optString("name"));
        // Click handlers are attached only here, so without activityData the image and crop
        // buttons do not respond.
        findViewById(R.id.pic_select).setOnClickListener(this);
        findViewById(R.id.check_off_btn).setOnClickListener(this);
        findViewById(R.id.check_on_btn).setOnClickListener(this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object dataObj) {
        super.onResult2(taskType, dataObj);
        // The loading dialog shown at submit is removed for every result, successful or not.
        removeDialog(DIALOG_LOADING_FINISHABLE);
        // A null or Error result re-enables the submit text so the user can retry. Success leaves
        // it disabled while the screen closes.
        if (dataObj == null || dataObj instanceof Error) {
            findViewById(R.id.navbar_top_right_text).setEnabled(true);
        }
        if (dataObj == null) return;
        if (dataObj instanceof Error) {
            Error error = (Error) dataObj;
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (taskType) {
            case TaskType_DiaryCategoryCreate: {
                Toast.makeText(this, AddActivityType.this.getString(R.string.add_activity_create_success), Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                // Finishing is delayed by 800 ms so the success toast is visible before the screen
                // closes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 800);
            }
            break;
        }
    }

    private PictureDialog pictureDialog;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pic_select: {
                // The picture dialog is created on the first tap and reused on later taps.
                if (pictureDialog == null) {
                    pictureDialog = new PictureDialog(this);
                    pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                        @Override
                        public void onItemClick(int viewId) {
                            if (viewId == R.id.dialog_item1) {
                                openCamera();
                            } else if (viewId == R.id.dialog_item2) {
                                openGallery();
                            } else if (viewId == R.id.dialog_item3) {
                                pictureDialog.closeDialog();
                            }
                        }
                    });
                }
                pictureDialog.showDialog();
            }
            break;
            case R.id.check_off_btn: {
                // Cancelling the crop only returns to the form. bitmap keeps any image cropped
                // earlier.
                findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.crop_layout).setVisibility(View.GONE);
            }
            break;
            case R.id.check_on_btn: {
                findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.crop_layout).setVisibility(View.GONE);
                // The crop is computed off the UI thread, and the preview is updated through
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = ((CropImageView) findViewById(R.id.cropView)).getCropImage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.pic_select)).setImageBitmap(bitmap);
                            }
                        });
                    }
                }).start();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_activity_type);
        // Without the extra, the layout is shown unbound and activityCode stays null.
        if (this.getIntent().hasExtra("activityData")) {
            try {
                activityData = new JSONObject(this.getIntent().getStringExtra("activityData"));
                activityCode = activityData.optString("code"); //activityData对应活动code
                bindActivityData(activityData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onRightTextClick(View view) {
        if (bitmap == null) {
            Toast.makeText(this, AddActivityType.this.getString(R.string.add_activity_tip_image), Toast.LENGTH_SHORT).show();
            return;
        }
        String typeName = ((EditText) findViewById(R.id.activity_text)).getText().toString();
        // Comparing with the empty string rejects only a fully empty name; a name of spaces
        // passes.
        if (typeName.equalsIgnoreCase("")) {
            Toast.makeText(this, AddActivityType.this.getString(R.string.add_activity_tip_input), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray subCateList = null;
        if (activityData != null) {
            subCateList = activityData.optJSONArray("subcates");
        }
        // The match ignores case: with an existing subcate named Run, typing run is rejected.
        if (subCateList != null && subCateList.length() > 0) {
            boolean hasType = false;
            for (int i = 0; i < subCateList.length(); i++) {
                JSONObject cateObj = subCateList.optJSONObject(i);
                if (cateObj != null) {
                    if (cateObj.optString("name").equalsIgnoreCase(typeName)) {
                        hasType = true;
                        break;
                    }
                }
            }
            if (hasType) {
                Toast.makeText(this, AddActivityType.this.getString(R.string.add_activity_exist_activity), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The crop is encoded as PNG, which ignores the quality argument. Base64.DEFAULT then
        // wraps the output with line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        String imageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        if (imageBase64 != null && imageBase64.length() > 0) {
            // The submit text is disabled before the task starts, so repeat taps are blocked until
            // onResult2 re-enables it on failure.
            findViewById(R.id.navbar_top_right_text).setEnabled(false);
            showLoading(DIALOG_LOADING_FINISHABLE);
            RequestParams.getInstance(this).startTask(RequestParams.activityCreateParams(activityCode, typeName, imageBase64), AddActivityType.this);
        }
    }


    private void openCamera() {
        // The camera result goes through the same handler as the gallery result. Cancelling does
        // nothing.
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage()).setLanguage(PictureSelectorHelper.getLayoutMode(context)).forResult(new OnResultCallbackListener<LocalMedia>() {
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
        // Opens the system gallery for a single image.
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofImage()).setSelectionMode(SelectModeConfig.SINGLE).forSystemResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                handleSelectedMedia(result);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void handleSelectedMedia(ArrayList<LocalMedia> result) {
        // Only the first selected item is used, and only when its mime type is an image.
        if (result == null || result.isEmpty()) {
            return;
        }
        LocalMedia media = result.get(0);
        if (PictureMimeType.isHasImage(media.getMimeType())) {
            loadBitmap(media.getRealPath());
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes pixels
     * with a power-of-two sample size.
     */
    private void loadBitmap(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        Bitmap newBitmap = null;
        try {
            File file = new File(path);
            BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            // Halve the size until both sides fit within 900px
            int sampleSize = 0;
            // For a 3000x2000 image, a shift of 1 gives 1500x1000, still over 900. A shift of 2
            // gives 750x500, so sampleSize is 2 and inSampleSize becomes 4.
            while (options.outWidth >> sampleSize > 900 ||
                    options.outHeight >> sampleSize > 900) {
                sampleSize++;
            }
            // The file is opened again because the bounds pass consumed the first stream.
            fileInputStream = new BufferedInputStream(new FileInputStream(file));
            options.inSampleSize = (int) Math.pow(2.0D, (double) sampleSize);
            options.inJustDecodeBounds = false;
            newBitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            Matrix matrix = new Matrix();
            // The identity matrix keeps the decoded size and orientation.
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When a bitmap was decoded, the form is hidden and the crop view is shown with the
        // bitmap, inset by 128dp converted to pixels.
        if (newBitmap != null) {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
            findViewById(R.id.crop_layout).setVisibility(View.VISIBLE);
            CropImageView cropImageView = (CropImageView) findViewById(R.id.cropView);
            int padding = DensityUtils.dip2px(this, 128.0F);
            cropImageView.setBitmap(newBitmap, padding);
        }
    }
}
