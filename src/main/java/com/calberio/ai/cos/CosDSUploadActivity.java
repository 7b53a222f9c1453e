/*
 * Uploads a list of picked photos and videos to Tencent Cloud Object Storage, then returns the
 * list to the caller with each item's remote location filled in. onCreate requests a temporary
 * storage token, and the reply in onResult2 builds the COS service and transfer manager.
 * startUploading then walks mediaList one item at a time through uploadCurrentMedia and
 * moveToNextMedia, with currentIndex as the shared cursor that completion callbacks read. Images
 * go straight to the bucket; a video first sends its thumbnail, then asks the server for an upload
 * signature whose reply drives TXUGCPublish. After the last item, validateMediaBeforeUpload offers
 * a retry of items without an upload path, or tryExit hands mediaList back with RESULT_OK.
 */
package com.calberio.ai.cos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.entity.LocalMedia;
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
import com.utils.videoupload.TXUGCPublish;
import com.utils.videoupload.TXUGCPublishTypeDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * dsla file upload
 */
public class CosDSUploadActivity extends BaseActivity {

    /**
     * Built from the temporary token in applyTmpToken and passed to CosXmlService, so it exists
     * only after the token reply has arrived.
     */
    private CosCredentialProvider credentials;

    /**
     * Filled from the token reply; bucket and uploadPath are reused for every upload, with
     * uploadPath as the prefix of each remote object key.
     */
    private String secretId, secretKey, sessionToken, bucket, region, uploadPath;
    private long expiredTime, maxSize;

    private CosXmlServiceConfig serviceConfig;
    private CosXmlService cosXmlService;
    private TransferManager transferManager;
    private TextView statusText;

    /**
     * Items to upload, read from the launching intent and returned to the caller in tryExit; an
     * item counts as done once its upload path is non-empty.
     */
    private ArrayList<MediaBean> mediaList;
    private long uploadStartTime;
    /**
     * Index of the item being uploaded; callbacks write results to mediaList.get(currentIndex),
     * which stays correct because the next item starts only after the current one calls
     * moveToNextMedia.
     */
    private int currentIndex;
    /**
     * True from startUploading until validateMediaBeforeUpload runs; while it is set, tryExit asks
     * for confirmation instead of returning the list.
     */
    private boolean uploading;

    // 视频上传

    private TXUGCPublish videoPublisher;
    /**
     * Signature string taken from the upload-sign reply and passed to the publisher for the
     * current video.
     */
    private String publishData = "";

    /**
     * When set, image uploads prefer the compressed path and record JSON upload info on success.
     */
    private boolean isWebUpload = false;
    /**
     * When set, image uploads prefer the cropped path, which takes priority over the compressed
     * one.
     */
    private boolean isCut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cos_dsupload);
        setTopViewVisible(false);
        setBottomViewVisible(false);

        // Extras are read before the token request, so mediaList is non-null by the time the reply
        // starts the upload loop.
        readIntentExtras();
        initView();

        // Nothing uploads until this reply comes back through onResult2 as TaskType_Cos_Tmp_Token.
        requestTmpToken();
    }

    private void readIntentExtras() {
        isWebUpload = getIntent().getBooleanExtra("isWebUpload", false);
        isCut = getIntent().getBooleanExtra("isCut", false);

        mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        // A missing extra becomes an empty list, which uploadCurrentMedia later reports as no
        // resources found before closing.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
    }

    private void requestTmpToken() {
        showLoading(DIALOG_LOADING);
        //获取临时密钥
        HashMap<String, Object> params = RequestParams.cosTmpTokenParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Called once per video item; its reply arrives in onResult2 as
     * TaskType_DSLA_Activity_getDslaUploadSign and continues in startVideoPublish.
     */
    private void requestUploadSign() {
        //获取上传密钥
        HashMap<String, Object> params = RequestParams.buildDslaUploadSignParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * With a null reply nothing is set, so transferManager stays null and the first
     * uploadCurrentMedia shows the initialization failure dialog and closes the screen.
     */
    private void applyTmpToken(JSONObject ret) {
        if (ret != null) {
            secretId = ret.optString("tmpSecretId");
            secretKey = ret.optString("tmpSecretKey");
            sessionToken = ret.optString("sessionToken");
            bucket = ret.optString("bucket");
            region = ret.optString("region");
            uploadPath = ret.optString("path");
            // optString and optLong return defaults instead of throwing when a key is absent, so a
            // partial reply still reaches the service setup below.
            expiredTime = ret.optLong("expiredTime");
            maxSize = ret.optLong("maxSize");

            credentials = new CosCredentialProvider(secretId, secretKey, sessionToken, expiredTime);
            try {
                serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)    //设置 region，例如 ap-guangzhou
                        .isHttps(true)   //使用 https 请求
                        .builder();
                //创建 CosXmlService 对象，实现对象存储服务各项操作.
                cosXmlService = new CosXmlService(this, serviceConfig, credentials);

                // Default transfer settings are used; this manager is the only object
                // uploadCurrentMedia uses to start uploads.
                TransferConfig transferConfig = new TransferConfig.Builder().build();
                //初始化 TransferManager
                transferManager = new TransferManager(cosXmlService, transferConfig);

            } catch (Exception e) {
                // If building the service fails, transferManager stays null and the upload loop
                // stops at its first null check.
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarting at index 0 is also how a retry works: items that already have an upload path are
     * skipped, so only the failed ones are sent again.
     */
    private void startUploading() {
        findViewById(R.id.rl_dialog).setVisibility(View.VISIBLE);
        uploading = true;
        currentIndex = 0;
        uploadCurrentMedia();
    }

    private void uploadCurrentMedia() {
        // Catches a failed or missing token setup, including on a retry after such a failure.
        if (transferManager == null) {
            showMessageDialog("初始化失敗,請重新操作", new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);

            return;
        }
        if (mediaList == null || mediaList.size() == 0) {
            showMessageDialog("未發現上傳資源", new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }
        // currentIndex is in range here because startUploading sets it to 0 on a non-empty list,
        // and moveToNextMedia only increments it while it is below size minus one.
        MediaBean mediaBean = mediaList.get(currentIndex);
        // An item uploaded on an earlier pass keeps its path and is not sent again.
        if (!TextUtils.isEmpty(mediaBean.getUploadPath())) {
            moveToNextMedia();
            return;
        }
        // An item without local media is skipped; its upload path stays empty, so
        // validateMediaBeforeUpload counts it as failed.
        LocalMedia localMedia = mediaBean.getLocalMedia();
        if (localMedia == null) {
            moveToNextMedia();
        } else {
            // Shows the 1-based position, for example 2/5 while the second of five items is being
            // sent.
            statusText.setText(getString(R.string.ds_progress_up) + " " + (currentIndex + 1) + "/" + mediaList.size());

            // Media type 1 is handled as an image; any other value takes the video branch.
            if (mediaBean.getMediaType() == 1) {
                // 图片上传, 直接上传图片
                String path = localMedia.getRealPath();
                // The path is chosen in order: real path, then the compressed path when
                // isWebUpload, then the cropped path when isCut. With both flags set and both
                // paths present, the cropped path is used.
                if (isWebUpload && !TextUtils.isEmpty(localMedia.getCompressPath())) {
                    path = localMedia.getCompressPath();
                }
                if (isCut && !TextUtils.isEmpty(localMedia.getCutPath())) {
                    path = localMedia.getCutPath();
                }

                File file = new File(path);

                // 使用文件上传
                uploadStartTime = System.currentTimeMillis();
                // The start time makes same-named files uploaded at different milliseconds get
                // different keys; for example, uploadPath "u/", clock 1000 and file a.jpg give
                // "u/1000_a.jpg".
                final String remotePath = uploadPath + uploadStartTime + "_" + file.getName();

                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                } catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                }

                // Completion is reported through the result listener below, and each handler posts
                // to the UI thread, so mediaList and currentIndex are changed only there.
                COSXMLTask cosxmlTask = transferManager.upload(bucket, remotePath, inputStream);

                cosxmlTask.setCosXmlProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        runOnUiThread(() -> {
                            // 暂不显示进度
                        });
                    }
                });
                cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
                    @Override
                    public void onFail(CosXmlRequest request, @Nullable CosXmlClientException clientException,
                                       @Nullable CosXmlServiceException serviceException) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (clientException != null) {
                                    clientException.printStackTrace();
                                } else {
                                    serviceException.printStackTrace();
                                }
                                // A failed image leaves its upload path empty, so the loop moves
                                // on and validateMediaBeforeUpload later offers a retry.
                                moveToNextMedia();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        COSXMLUploadTask.COSXMLUploadTaskResult cOSXMLUploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The remote key, not the access URL, is what marks the item as
                                // done.
                                mediaList.get(currentIndex).setUploadPath(remotePath);
                                // Web uploads also store a JSON string with path, url, name and
                                // size; the size is read from the local file after the upload
                                // finishes.
                                if (isWebUpload) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("path", remotePath);
                                        obj.put("url", cOSXMLUploadResult.accessUrl);
                                        obj.put("name", file.getName());
                                        obj.put("size", file.length());

                                        mediaList.get(currentIndex).setUploadInfo(obj.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                moveToNextMedia();
                            }
                        });
                    }
                });
                cosxmlTask.setTransferStateListener(new TransferStateListener() {
                    @Override
                    public void onStateChanged(TransferState state) {
                        // 可以不处理，任务的完成状态接口 setCosXmlResultListener 已覆盖
                    }
                });
            } else {
                // 视频上传, 先上传缩略图, 再上传视频
                if (TextUtils.isEmpty(mediaBean.getThumbnailUrl())) {
                    // 上传缩略图
                    String thumbPath = localMedia.getVideoThumbnailPath();
                    // The thumbnail is uploaded only while the item has no thumbnail URL, under
                    // its own time-stamped key built the same way as image keys.
                    File thumbFile = new File(thumbPath);
                    uploadStartTime = System.currentTimeMillis();
                    final String remotePath = uploadPath + uploadStartTime + "_" + thumbFile.getName();
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(thumbFile);
                    } catch (FileNotFoundException exception) {
                        exception.printStackTrace();
                    }

                    COSXMLTask cosxmlTask = transferManager.upload(bucket, remotePath, inputStream);
                    // The thumbnail result never calls moveToNextMedia; the loop advances only
                    // when the video publish completes, and a thumbnail failure is only logged.
                    cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
                        @Override
                        public void onFail(CosXmlRequest request, @Nullable CosXmlClientException clientException,
                                           @Nullable CosXmlServiceException serviceException) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (clientException != null) {
                                        clientException.printStackTrace();
                                    } else {
                                        serviceException.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                            COSXMLUploadTask.COSXMLUploadTaskResult cOSXMLUploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                            runOnUiThread(() -> {
                                // Uses the captured mediaBean rather than currentIndex, since this
                                // callback can arrive after the loop has moved on to a later item.
                                mediaBean.setUploadUrl(cOSXMLUploadResult.accessUrl);
                            });
                        }
                    });
                }
                // The signature request is sent at once, without waiting for the thumbnail, so the
                // thumbnail and video uploads can overlap.
                requestUploadSign();
            }
        }
    }

    /**
     * Runs on the sign reply for the item at currentIndex; the video is sent with TXUGCPublish,
     * and the publish completion advances the loop.
     */
    private void startVideoPublish(JSONObject ret) {
        // The "data" field of the signature reply is handed to the publisher as params.signature.
        publishData = ret.optString("data");
        videoPublisher = new TXUGCPublish(getApplicationContext(), "independence_android");
        videoPublisher.setListener(new TXUGCPublishTypeDef.ITXVideoPublishListener() {
            @Override
            public void onPublishProgress(long uploadBytes, long totalBytes) {
                runOnUiThread(() -> {
                    // 暂不显示进度
                });
            }

            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                runOnUiThread(() -> {
                    // The upload path is stored only when result.retCode is 0. Otherwise the item keeps
                    // an empty upload path, and validateMediaBeforeUpload counts it as failed.
                    if (result.retCode == 0) {
                        mediaList.get(currentIndex).setUploadPath(result.videoURL);
                    }
                    moveToNextMedia();
                });
            }
        });

        TXUGCPublishTypeDef.TXPublishParam params = new TXUGCPublishTypeDef.TXPublishParam();
        params.signature = publishData;
        // The video always uses the real path; compressed and cropped paths apply only to images.
        params.videoPath = mediaList.get(currentIndex).getLocalMedia().getRealPath();
        videoPublisher.publishVideo(params);
    }

    private void initView() {
        statusText = (TextView) findViewById(R.id.all_tv);
    }

    /**
     * Either advances to the next item or, after the last one, checks the results; with three
     * items, indices 0, 1 and 2 are tried and then validation runs.
     */
    private void moveToNextMedia() {
        if (currentIndex + 1 < mediaList.size()) {
            currentIndex++;
            uploadCurrentMedia();
        } else {
            // 文件上传可能失败, 需要检测一下
            validateMediaBeforeUpload();
        }
    }

    /**
     * An item fails when its upload path is still empty, whether its upload failed, it was skipped
     * for missing local media, or its video publish returned a non-zero code.
     */
    private void validateMediaBeforeUpload() {
        uploading = false;
        boolean errorExist = false;
        if (mediaList != null) {
            for (int i = 0; i < mediaList.size(); i++) {
                if (TextUtils.isEmpty(mediaList.get(i).getUploadPath())) {
                    errorExist = true;
                }
            }
        }
        // Confirming restarts the loop from the first item, which resends only the failed items;
        // cancelling closes without setting a result.
        if (errorExist) {
            showMessageDialog(getString(R.string.ds_tips11), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    // 继续重传
                    startUploading();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {
                    // 退出
                    finish();
                }
            });
        } else {
            tryExit();
        }
    }

    /**
     * Receives replies for both the token request and the upload-sign request; errors are shown in
     * a dialog, and successful replies continue the upload flow.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object msg) {
        super.onResult2(type, msg);
        removeDialog(DIALOG_LOADING);
        if (null != msg) {
            if (msg instanceof Error) {
                // A sign failure stops the video flow partway through the loop, so the dialog's
                // only action closes the screen.
                if (type == ApiTask.TaskType.TaskType_DSLA_Activity_getDslaUploadSign) {
                    showMessageDialog(((Error) msg).getMessage(), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }, null);
                    return;
                }
                // For a token error no upload starts, and the dialog has no action attached.
                showMessageDialog(((Error) msg).getMessage(), null, null);
                return;
            }
            JSONObject ret = null;
            // A reply that is neither an Error nor a JSONObject leaves ret null, and applyTmpToken
            // then sets nothing.
            if (msg instanceof JSONObject) {
                ret = (JSONObject) msg;
            }
            switch (type) {
                case TaskType_Cos_Tmp_Token: {
                    applyTmpToken(ret);
                    // Uploading starts right after the token is applied, even if setup failed; the
                    // null check in uploadCurrentMedia handles that case.
                    startUploading();
                    break;
                }
                case TaskType_DSLA_Activity_getDslaUploadSign: {
                    startVideoPublish(ret);
                    break;
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back-key press is intercepted and routed to tryExit, so leaving during an
        // upload needs confirmation; other key events get default handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            tryExit();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing, including dialogs and the back key, gets the fade transition.
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cosXmlService!=null) {
            // cosXmlService is null when no token reply built it, so release runs only after a
            // successful setup.
            cosXmlService.release();
        }
    }

    /**
     * While uploading, asks for confirmation and closes without a result; otherwise returns a
     * non-empty mediaList with RESULT_OK and closes.
     */
    public void tryExit() {
        if (uploading) {
            showMessageDialog(getString(R.string.notice_upload_cancel_tip), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {
                }
            });
        } else {
            // 成功回传
            if (mediaList != null && mediaList.size() > 0) {

                // The whole list is returned, each item carrying its upload path and, for web
                // image uploads, its JSON upload info.
                Intent data = new Intent();
                data.putExtra("mediaList", mediaList);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }
    }
}
