/*
 * Lets the user pick files or gallery images, uploads them one at a time to Tencent Cloud Object
 * Storage using temporary credentials, and hands the uploaded entries back to the caller. onCreate
 * reads the selection limit and picker type from the launching intent and requests a token.
 * onResult2 then builds the COS client through initCredentials and opens the matching picker, so
 * no picker can start before credentials exist. Both pickers fill the shared files array and call
 * uploadCurrentFile at index 0. Its success and failure callbacks advance currentIndex on the UI
 * thread until onUploadsComplete runs, and confirmExit returns results as a JSON string in the
 * "data" extra.
 */
package com.calberio.ai.cos;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.util.ImageLoaderEngine;
import com.calberio.ai.photoalbum.ImageCompressEngine;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.RequestParams;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLTask;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.ToastUtils;
import com.utils.UriUtils;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from its superclasses the loading and message dialog helpers and the onResult2 callback
 * it overrides.
 */
public class CosUploadActivity extends BaseActivity {

    /**
     * onActivityResult processes a result only when it has this code, RESULT_OK and non-null data;
     * any other result finishes the activity.
     */
    private final static int REQUEST_CODE_PICK = 100;

    /**
     * Intent extra that chooses the picker; a missing value falls back to TYPE_FILE.
     */
    public final static String SELECTOR_TYPE_KEY = "selector_type";

    /**
     * onResult2 opens the system document chooser for this value.
     */
    public final static int TYPE_FILE = 0;

    /**
     * onResult2 opens the gallery for this value; a value other than TYPE_FILE or TYPE_IMAGE opens
     * no picker at all.
     */
    public final static int TYPE_IMAGE = 1;

    /**
     * Filled by initCredentials from the token response; they feed CosCredentialProvider and the
     * upload target.
     */
    private String secretId;
    private String secretKey;
    private String sessionToken;
    private String bucket;
    private String region;
    /**
     * Prefix of every object key, combined with uploadTime and the file name.
     */
    private String uploadPath;
    private long expiredTime;
    /**
     * Compared against File.length(), so it is a byte count; only the document chooser path checks
     * it.
     */
    private long maxSize;
    private String maxSizeText;

    private ListView listView;

    private int maxNumber;

    /**
     * Read from the "canNum" extra with a default of 0; with 0, any chooser result has more URIs
     * than allowed and the activity finishes.
     */
    private int maxSelectNum;

    /**
     * Renders the files array, so entry changes appear only after notifyDataSetChanged.
     */
    private BaseAdapter adapter;

    /**
     * Built together in initCredentials; cosService is released in onDestroy.
     */
    private CosXmlServiceConfig serviceConfig;
    private CosXmlService cosService;
    private CosCredentialProvider credentialProvider;
    private TransferManager transferManager;

    /**
     * Index into files of the entry being uploaded; callbacks read it, so only one upload is in
     * flight at a time.
     */
    private int currentIndex;
    /**
     * Each entry holds name, path and size, then gains "progress" during upload and "desc" on
     * error; a non-empty desc marks the entry as failed and skipped.
     */
    private JSONArray files;
    /**
     * Entries that finished uploading, each with object key, name, size and access URL, returned
     * to the caller.
     */
    private JSONArray results;

    /**
     * True from selection until onUploadsComplete; while set, confirmExit asks before leaving.
     */
    private boolean hasSelection;

    /**
     * Millisecond timestamp in the current object key; the success callback rebuilds the key from
     * it, and it changes only when the next upload starts.
     */
    private long uploadTime;

    private int selectorType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cos_upload);
        setTopViewVisible(false);
        setBottomViewVisible(false);

        // Default 0 when the extra is absent.
        maxSelectNum = getIntent().getIntExtra("canNum", 0);
        maxNumber = getIntent().getIntExtra("maxNum", 0);
        selectorType = getIntent().getIntExtra(SELECTOR_TYPE_KEY, TYPE_FILE);
        initView();
        // The picker is not opened here; it waits for the token result in onResult2.
        requestTmpToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cosService != null) {
            cosService.release();
        }
    }

    // Requests temporary COS credentials
    private void requestTmpToken() {
        // The loading dialog is removed in onResult2 once the request answers.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.cosTmpTokenParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void openGallery() {

        // SINGLE mode for a limit of 1 or less, MULTIPLE above 1.
        int maxNum = maxSelectNum;
        int selectionMode = SelectModeConfig.SINGLE;
        if (maxSelectNum > 1) {
            selectionMode = SelectModeConfig.MULTIPLE;
        }
        int finalSelectionMode = selectionMode;
        // Images only, with the camera tile shown; results are delivered to the listener below.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(PictureSelectorHelper.createPictureStyle(context))
                .setInjectLayoutResourceListener(PictureSelectorHelper.createInjectLayoutListener(this))
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .setImageEngine(ImageLoaderEngine.createEngine())
                .setCompressEngine(new ImageCompressEngine())
                .setMaxSelectNum(maxNum)
                .setSelectedData(null)
                .setSelectionMode(finalSelectionMode)
                .isDisplayCamera(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {

                        // Switches to the UI thread because the adapter and views are touched
                        // here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A compressed copy is preferred, with size and name read from the
                                // file on disk; otherwise the media path is resolved to a file
                                // path and the library's size and name are used. No type or size
                                // check is done on this path.
                                files = new JSONArray();
                                try {
                                    for(int i = 0; i < result.size(); i++) {
                                        LocalMedia file = result.get(i);
                                        JSONObject json = new JSONObject();
                                        String path = null;
                                        long size = 0;
                                        String name = null;
                                        if(TextUtils.isEmpty(file.getCompressPath())) {
                                            path = UriUtils.getFilePath(context, Uri.parse(file.getPath()));
                                            size = file.getSize();
                                            name = file.getFileName();
                                        } else {
                                            path = file.getCompressPath();
                                            File fileTemp = new File(path);
                                            size = fileTemp.length();
                                            name = fileTemp.getName();
                                        }
                                        json.put("name", name);
                                        json.put("path", path);
                                        json.put("size", size);
                                        files.put(json);
                                    }
                                } catch (Exception e) {
                                    // A JSON failure stops the loop, keeping only entries added
                                    // before it.
                                    e.printStackTrace();
                                }
                                // Same start sequence as the document chooser: show the list
                                // overlay, reset index and results, then upload the first entry.
                                adapter.setData(files);
                                findViewById(R.id.match_layout).setVisibility(View.VISIBLE);
                                hasSelection = true;
                                currentIndex = 0;
                                results = new JSONArray();
                                uploadCurrentFile();
                            }
                        });

                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the gallery finishes without setting a result.
                        finish();
                    }
                });

    }

    private void openFilePicker() {
        // EXTRA_MIME_TYPES limits the chooser to JPEG, PNG, Word, Excel and PDF; multiple
        // selection is allowed and results return through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("file/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/jpeg",
                "image/png",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/pdf"
        });
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooser = Intent.createChooser(intent,"File Chooser");
        startActivityForResult(chooser, REQUEST_CODE_PICK);
    }

    private void updateProgress(long complete, long target) {
        // Posted to the UI thread because adapter notifications must run there.
        runOnUiThread(() -> {
            try {
                JSONObject json = files.optJSONObject(currentIndex);
                // Integer percent of the current entry, e.g. 512 of 2048 bytes gives 25.
                json.put("progress", (int)((complete * 100) / target));
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void initCredentials(JSONObject json) {
        // A null response leaves transferManager null, so uploadCurrentFile returns without
        // uploading.
        if(json != null) {
            secretId = json.optString("tmpSecretId");
            secretKey = json.optString("tmpSecretKey");
            sessionToken = json.optString("sessionToken");
            bucket = json.optString("bucket");
            region = json.optString("region");
            uploadPath = json.optString("path");
            expiredTime = json.optLong("expiredTime");
            maxSize = json.optLong("maxSize");
            // Human-readable limit used in the oversize error text.
            maxSizeText = FileUtil.formatFileSize(maxSize);

            credentialProvider = new CosCredentialProvider(
                    secretId,
                    secretKey,
                    sessionToken,
                    expiredTime
            );


            try {
                // HTTPS client for the token's region; if building fails the exception is only
                // printed and transferManager stays null.
                serviceConfig = new CosXmlServiceConfig.Builder().setRegion(region).isHttps(true).builder();
                cosService = new CosXmlService(this, serviceConfig, credentialProvider);
                transferManager = new TransferManager(cosService, new TransferConfig.Builder().build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Uploads the file at currentIndex; entries that already carry a desc (error) are skipped
    private void uploadCurrentFile() {
        // No credentials, no upload; nothing further runs.
        if(transferManager == null) {
            return;
        }
        JSONObject json = files.optJSONObject(currentIndex);
        if(json == null) {
            return;
        }
        // Already-failed entries are skipped by recursing to the next index, or finishing when
        // this was the last; the depth is bounded by the number of entries.
        if(!TextUtils.isEmpty(json.optString("desc"))) {
            if(currentIndex + 1 < files.length()) {
                currentIndex += 1;
                uploadCurrentFile();
            } else {
                onUploadsComplete();
            }
            return;
        }
        String path = json.optString("path");
        File file = new File(path);
        FileInputStream fis = null;
        uploadTime = System.currentTimeMillis();
        // Object key is prefix, time and file name, e.g. prefix "u/", time 1234 and "a.pdf" give
        // "u/1234_a.pdf".
        String targetPath = uploadPath + uploadTime + "_" + file.getName();

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // String.valueOf turns a null message into "null", so desc is always non-empty and the
            // recursive call below takes the skip branch and moves on.
            e.printStackTrace();
            try {
                json.put("desc", String.valueOf(e.getMessage()));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            uploadCurrentFile();
            return;
        }
        // Streams the open file to the bucket under the computed key.
        COSXMLTask task = transferManager.upload(bucket, targetPath, fis);
        task.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long l, long l1) {
                updateProgress(l, l1);
            }
        });
        task.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                // The upload task result carries the access URL; the request id is logged for
                // tracing.
                COSXMLUploadTask.COSXMLUploadTaskResult result =
                        (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                Logger.debug(result.getHeader("x-cos-request-id"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against a missing results array before appending.
                        if(results == null) {
                            results = new JSONArray();
                        }
                        try {
                            JSONObject temp = files.optJSONObject(currentIndex);
                            JSONObject json = new JSONObject();
                            // Records the key using the same uploadTime, which is unchanged
                            // because the next upload has not started yet.
                            json.put("path", uploadPath + uploadTime + "_" + temp.optString("name"));
                            json.put("name", temp.optString("name"));
                            // Size is stored as a string here, unlike the long kept in files.
                            json.put("size", temp.optString("size"));
                            json.put("url", result.accessUrl);
                            results.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Advances to the next entry, or ends the batch after the last one.
                        if (currentIndex + 1 < files.length()) {
                            currentIndex += 1;
                            uploadCurrentFile();
                        } else {
                            onUploadsComplete();
                        }
                    }
                });

            }

            @Override
            public void onFail(CosXmlRequest cosXmlRequest, @Nullable CosXmlClientException e, @Nullable CosXmlServiceException e1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The client exception is used when present; otherwise the service
                        // exception supplies code and message.
                        Logger.debug(cosXmlRequest.getRequestHeaders().toString());
                        if(e != null) {
                            e.printStackTrace();
                            try {
                                files.optJSONObject(currentIndex).put("desc", e.errorCode + " " + e.getMessage());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            e1.printStackTrace();
                            try {
                                files.optJSONObject(currentIndex).put("desc", e1.getErrorCode() + " " + e1.getMessage());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The stored desc makes the row show the error and makes onUploadsComplete
                        // report a failure; the batch still continues.
                        adapter.notifyDataSetChanged();
                        if (currentIndex + 1 < files.length()) {
                            currentIndex += 1;
                            uploadCurrentFile();
                        } else {
                            onUploadsComplete();
                        }
                    }
                });

            }
        });

        // State changes are not acted on; progress and result listeners drive the flow.
        task.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState transferState) {

            }
        });
    }

    private void initView() {
        // Closing goes through confirmExit so results and the cancel prompt are handled
        // consistently.
        findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        // The overlay stays hidden until a selection starts uploading.
        findViewById(R.id.match_layout).setVisibility(View.GONE);
        // Empty click listeners make the overlay and card clickable, so taps are consumed instead
        // of reaching views beneath.
        findViewById(R.id.match_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        findViewById(R.id.content_layout).setBackground(
                DrawableUtils.createSolidBackground(Color.WHITE, DrawableUtils.createCornerDrawable(context, 5, DrawableUtils.CornerPosition.ALL))
        );
        findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Shown by onUploadsComplete when any entry failed, letting the user read errors before
        // leaving.
        findViewById(R.id.confirm_btn).setBackground(
                DrawableUtils.createSolidBackground(Color.WHITE, DrawableUtils.createCornerDrawable(context, 5, DrawableUtils.CornerPosition.BOTTOM_ALL))
        );
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses the recycled row when one is given.
                if(view == null) {
                    view = LayoutInflater.from(CosUploadActivity.this.context).inflate(R.layout.item_cos_file, null);
                }
                JSONObject json = dataArray.optJSONObject(position);

                ImageView ivTag = view.findViewById(R.id.image_iv);
                TextView tvName = view.findViewById(R.id.name_tv);
                ProgressBar pbProgress = view.findViewById(R.id.progress_bar);
                TextView tvProgress = view.findViewById(R.id.progress_tv);
                TextView tvSize = view.findViewById(R.id.size_tv);
                TextView tvDesc = view.findViewById(R.id.desc_tv);

                tvName.setText(json.optString("name"));
                tvSize.setText(FileUtil.formatFileSize(json.optLong("size")));

                // Without a "progress" key the bar reads 0 and the text is empty; otherwise the
                // text shows, e.g., "25%".
                pbProgress.setProgress(json.optInt("progress"));
                if(TextUtils.isEmpty(json.optString("progress"))) {
                    tvProgress.setText("");
                } else {
                    tvProgress.setText(json.optString("progress") + "%");
                }
                // An error replaces the progress bar and percent with the desc text.
                if(!TextUtils.isEmpty(json.optString("desc"))) {
                    tvDesc.setVisibility(View.VISIBLE);
                    tvDesc.setText(json.optString("desc"));
                    pbProgress.setVisibility(View.GONE);
                    tvProgress.setVisibility(View.GONE);
                } else {
                    tvDesc.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.VISIBLE);
                    tvProgress.setVisibility(View.VISIBLE);
                }

                return view;
            }
        });

    }
    public void confirmExit() {
        // While uploads are pending, leaving needs confirmation; on confirm, results gathered so
        // far are still returned.
        if(hasSelection) {
            showMessageDialog(getString(R.string.notice_upload_cancel_tip), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    if(results != null && results.length() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("data", results.toString());
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {

                }
            });
        } else {
            // Without results no result is set, so the caller receives Android's default
            // RESULT_CANCELED.
            if(results != null && results.length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("data", results.toString());
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }

    }

    public void onUploadsComplete() {
        // Cleared first so the confirmExit below finishes at once instead of prompting.
        hasSelection = false;
        boolean hasError = false;
        if(files != null) {
            for(int i = 0; i < files.length(); i++) {
                JSONObject json = files.optJSONObject(i);
                if(!TextUtils.isEmpty(json.optString("desc"))) {
                    hasError = true;
                }
            }
        }
        // All succeeded: return immediately; otherwise keep the list open with the confirm button
        // visible.
        if(!hasError) {
            confirmExit();
        } else {
            findViewById(R.id.confirm_btn).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Case-insensitive substring match anywhere in the name, e.g. "Report.DOCX" matches ".doc" and
     * "a.xlsx" matches ".xls".
     */
    public boolean isAllowedFileType(String path) {
        String p = path.toLowerCase();

        if(p.contains(".png")) {
            return true;
        }
        if(p.contains(".jpg")) {
            return true;
        }
        if(p.contains(".jpeg")) {
            return true;
        }
        if(p.contains(".doc")) {
            return true;
        }
        if(p.contains(".pdf")) {
            return true;
        }
        if(p.contains(".xls")) {
            return true;
        }

        return false;
    }

    /**
     * Same substring test as isAllowedFileType, limited to PNG and JPEG names.
     */
    public boolean isImageFile(String path) {
        String p = path.toLowerCase();

        if(p.contains(".png")) {
            return true;
        }
        if(p.contains(".jpg")) {
            return true;
        }
        if(p.contains(".jpeg")) {
            return true;
        }

        return false;
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The dialog from requestTmpToken is removed for every result.
        removeDialog(DIALOG_LOADING);

        if (result != null) {
            // On an Error only a message is shown and no picker opens, so the screen stays without
            // a selection.
            if(result instanceof Error) {
                Error err = (Error) result;

                showMessageDialog(err.getMessage(), null, null);
            } else {
                JSONObject json = null;
                // A non-JSON result leaves json null, which initCredentials ignores.
                if(result instanceof JSONObject) {
                    json = (JSONObject) result;
                }
                switch (taskType) {
                    case TaskType_Cos_Tmp_Token:
                        initCredentials(json);
                        if(selectorType == TYPE_FILE) {
                            openFilePicker();
                        }
                        if(selectorType == TYPE_IMAGE) {
                            openGallery();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The back key-down routes to confirmExit and is consumed so the default handling does not
        // close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            confirmExit();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition on every exit path, since all of them call finish.
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PICK && data != null) {
            Uri[] uris = null;
            ClipData clipData = data.getClipData();
            // 处理多个文件
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri fileUri = clipData.getItemAt(i).getUri();
                    uris[i] = fileUri;
                }
            }

            // 处理单个文件
            String dataString = data.getDataString();
            // A non-null data string is used only when ClipData supplied no URIs.
            if (uris == null && dataString != null) {
                // Wraps the single data URI in an array so both cases share the code below.
                uris = new Uri[] {Uri.parse(dataString)};
            }
            if(uris != null && uris.length > 0) {
                // Too many files ends the screen with a toast naming the limit and no results.
                if(uris.length > maxSelectNum) {
                    ToastUtils.showToast(String.format(getString(R.string.notice_upload_error_tip3), ("" + maxSelectNum)));
                    finish();
                    return;
                }
                // The type check runs before the size check, e.g. with maxSize 1000 a 1500-byte
                // PDF gets the size error while a .txt file gets the type error at any size;
                // flagged entries stay listed but are skipped by uploadCurrentFile.
                files = new JSONArray();
                for(int i = 0; i < uris.length; i++) {
                    try {
                        JSONObject json = new JSONObject();
                        String path = UriUtils.getFilePath(this, uris[i]);
                        File file = new File(path);
                        json.put("path", path);
                        json.put("name", file.getName());
                        json.put("size", file.length());
                        if(!isAllowedFileType(file.getName())) {
                            json.put("desc", getString(R.string.notice_upload_error_tip2));
                        } else if(file.length() > maxSize) {
                            json.put("desc", String.format(getString(R.string.notice_upload_error_tip1), maxSizeText));
                        }
                        files.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.setData(files);
                findViewById(R.id.match_layout).setVisibility(View.VISIBLE);
                hasSelection = true;
                currentIndex = 0;
                results = new JSONArray();
                // Starts the sequential upload at the first entry.
                uploadCurrentFile();
            }
        } else {
            finish();
        }
    }
}
