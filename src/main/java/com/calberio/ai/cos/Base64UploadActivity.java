/*
 * Uploads the images in a media list received through the intent, one at a time, as Base64 JPEG
 * strings, and hands the updated list back as the activity result. onCreate reads the extras and
 * starts at index 0. uploadCurrent either sends a request for the current entry or skips it.
 * onResult2 stores the returned name on that entry and advances through uploadNext. After the last
 * index, checkAllUploaded either offers a restart or exits with the result. currentIndex links
 * each request to its response, and the uploading flag decides how the back key behaves.
 */
package com.calberio.ai.cos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utilslibrary.DialogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Base64UploadActivity extends BaseActivity {

    public static final int REQUEST_CODE = 100008;
    /**
     * Boolean extra; when true each image is sent with the daily upload parameters instead of the
     * plain upload parameters.
     */
    public static final String EXTRA_IS_UPLOAD_FILE_DAILY = "isUpLoadfileDialy";
    /**
     * Boolean extra; when true the cut path is decoded directly and passed through
     * DialogUtils.scaleBitmap with 1024, and is_cut is then ignored.
     */
    public static final String EXTRA_IS_COMPRESS_HEAD = "isCompressHead";
    /**
     * Boolean extra consulted only when the compress-head flag is false; it picks the cut path
     * over the real path.
     */
    public static final String EXTRA_IS_CUT = "is_cut";
    /** 从服务器response取追传参数 */
    public static final String EXTRA_DATA_KEY_NAME = "data_key_name";
    /** 传入参数 & 输出参数 */
    public static final String EXTRA_MEDIA_LIST = "mediaList";

    private TextView  progressTextView;
    /**
     * Entries are updated in place with upload and origin names, and the same list is returned in
     * the result intent.
     */
    private ArrayList<MediaBean> mediaList;

    /**
     * Index of the entry whose request is outstanding; onResult2 writes its response to this
     * index, so it must not move between request and response.
     */
    private int currentIndex =0;
    private boolean isUploadFileDaily =false;
    private boolean isCompressHead =false;
    private boolean isCut =false;

    /**
     * The default is replaced by getStringExtra, which can yield null; the TextUtils.isEmpty check
     * in onResult2 treats null and empty alike.
     */
    private String dataKeyName ="";
    private RelativeLayout rl_dialog;
    /**
     * True from startUpload until checkAllUploaded runs; while true, back asks for confirmation
     * instead of returning the list.
     */
    private boolean uploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base64_upload);
        setTopViewVisible(false);
        setBottomViewVisible(false);
        // Extras and views must be ready before startUpload, which reads mediaList and shows
        // rl_dialog.
        readIntentExtras();
        initView();
        startUpload();

    }

    /**
     * 开始上传
     */
    private void startUpload(){
        rl_dialog.setVisibility(View.VISIBLE);
        uploading = true;
        // A restart scans from 0 again, but entries that already have an upload name are skipped,
        // so only the missing ones are re-sent.
        currentIndex = 0;
        uploadCurrent();
    }

    /**
     * 上传当前
     */
    private void uploadCurrent(){
        // With no entries the activity finishes after the dialog without setting a result.
        if(mediaList.isEmpty()){
            showMessageDialog("未發現上傳資源", new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }

        MediaBean media = mediaList.get(currentIndex);
        if(media==null){
            uploadNext();
            return;
        }

        if(!TextUtils.isEmpty(media.getUploadName())){
            //已上传过,跳过
            uploadNext();
            return;
        }
        // Entries of any other media type are passed over and keep no upload name.
        if(media.getMediaType()!=1){
            //只处理类型为1的媒体
            uploadNext();
            return;
        }

        // The counter covers every entry, skipped ones included; index 2 of a 5-entry list shows
        // "3/5".
        progressTextView.setText(getString(R.string.ds_progress_up)+" "+(currentIndex+1) +"/"+mediaList.size());
        ByteArrayOutputStream outputStream = null;
        Bitmap bitmap = null;
        try{
            // Any failure while opening or decoding in this branch leaves bitmap null, which the
            // later check turns into a skip.
            if(isCompressHead){
                try {
                    InputStream headStream = getContentResolver().openInputStream(Uri.fromFile(new File(media.getLocalMedia().getCutPath())));
                    try {
                        bitmap = BitmapFactory.decodeStream(headStream);
                    } finally {
                        if(headStream!=null) headStream.close();
                    }
                    if(bitmap!=null) bitmap = DialogUtils.scaleBitmap(bitmap, 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                }

            }else{
                if(isCut){
                    bitmap = PhotoUtils.loadCompressedBitmap(media.getLocalMedia().getCutPath(), true);
                }else{

                    bitmap = PhotoUtils.loadCompressedBitmap(media.getLocalMedia().getRealPath(), true);

                }
            }

            // A null bitmap skips the entry without an upload name, so checkAllUploaded will
            // report it as incomplete.
            if(bitmap!=null){
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                byte[] bytes=outputStream.toByteArray();
                outputStream.close();

                // Base64.DEFAULT inserts line breaks into the output; the result then goes through
                // DialogUtils.formatBase64 before sending.
                String imgBaseStr = Base64.encodeToString(bytes, Base64.DEFAULT);
                String imgBase64Str = DialogUtils.formatBase64(imgBaseStr);

                Date date = new Date();
                // The file name is the current time in milliseconds plus ".jpg".
                String  imgName = date.getTime() + ".jpg";
                if(isUploadFileDaily){
                    // The request reports back to this activity through onResult2, and control
                    // only advances from there, so one upload is pending at a time.
                    RequestParams.getInstance(this).execute(RequestParams.uploadFileDailyParams( imgBase64Str, imgName), this);
                }else{
                    RequestParams.getInstance(this).execute(RequestParams.uploadFileParams( imgBase64Str, imgName), this);
                }

            }else{
                uploadNext();
            }

        }catch (Exception e){
            uploadNext();
        }finally {
            // Recycling is done here because the bytes have already been copied out of the bitmap
            // before the request is made.
            if(bitmap!=null && !bitmap.isRecycled()) bitmap.recycle();
            if(outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 控件绑定
     */
    private void initView(){
        rl_dialog = (RelativeLayout) findViewById(R.id.rl_dialog);
        progressTextView = (TextView)findViewById(R.id.all_tv);
    }

    /**
     * 所有上传作业已结束,检查所有上传为成功,如果有未上传成的,提示重新开始上传
     */
    private void checkAllUploaded(){
        // Cleared before the dialogs, so a back press from now on returns the list instead of
        // asking to cancel.
        uploading = false;
        boolean isIncompleted = false;
        if(mediaList!=null){
            for (int i = 0; i < mediaList.size(); i++) {
                // An entry of type 1 still without an upload name counts as incomplete. Null entries
                // and other media types are never uploaded here, so they are not counted.
                MediaBean item = mediaList.get(i);
                if(item!=null && item.getMediaType()==1 && TextUtils.isEmpty(item.getUploadName())){
                    isIncompleted = true;
                }
            }
        }

        if(isIncompleted){
            showMessageDialog(getString(R.string.ds_tips11), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    // Confirm restarts the pass; cancel finishes without setting a result.
                    startUpload();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {
                        finish();
                }
            });
        }else{
            exitWithResult();
        }
    }

    /**
     * 读取intent参数
     */
    private void readIntentExtras(){
        isUploadFileDaily = getIntent().getBooleanExtra(EXTRA_IS_UPLOAD_FILE_DAILY, false);
        isCompressHead = getIntent().getBooleanExtra(EXTRA_IS_COMPRESS_HEAD, false);
        isCut = getIntent().getBooleanExtra(EXTRA_IS_CUT, false);
        dataKeyName = getIntent().getStringExtra(EXTRA_DATA_KEY_NAME);
        mediaList = getIntent().getParcelableArrayListExtra(EXTRA_MEDIA_LIST);
        if(mediaList==null){
            // An empty list replaces a missing extra, so later isEmpty and size calls cannot hit
            // null.
            mediaList = new ArrayList<>();
        }
    }

    /**
     * 上传下一个
     */
    private void uploadNext(){
        // With 3 entries, index 2 gives 3<3 false, so the pass ends in checkAllUploaded.
        if(currentIndex+1<mediaList.size()){
            currentIndex++;
            uploadCurrent();
        }else{
            checkAllUploaded();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);
        // A returned Error ends the activity after its message, without a result.
        if(object instanceof Error){
            showMessageDialog(((Error) object).getMessage(), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            },null);
            return;
        }
        JSONObject json = null;
        if(object instanceof JSONObject){
            json = (JSONObject)object;
        }
        if(json==null){
            showMessageDialog(getString(R.string.message_unkown), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }
        switch (type){
            case TaskType_Uploadfile:
            case TaskTYpe_UpLoadfileDialy:
                String fileName = "";
                // dataKeyName picks the response field stored as the upload name; the origin name
                // always comes from "name", so with no key both fields hold the same value.
                if (TextUtils.isEmpty(dataKeyName))
                    fileName = json.optString("name");
                else
                    fileName = json.optString(dataKeyName);
                // Relies on currentIndex still pointing at the entry whose request produced this
                // response.
                mediaList.get(currentIndex).setUploadName(fileName);

                String oringinName = json.optString("name");
                mediaList.get(currentIndex).setOriginName(oringinName);
                uploadNext();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition on every finish, including the cancel and error paths.
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }


    /**
     * 键盘事件监听
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed and routed to exitWithResult; other key events go
        // to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitWithResult();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * While uploading, confirm finishes without a result and cancel keeps the upload going.
     * Otherwise a non-empty list is returned with RESULT_OK before finishing.
     */
    public void exitWithResult(){
        if(this.uploading){
            showMessageDialog( getString(R.string.notice_upload_cancel_tip),  new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    finish();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {
                }
            });
        }else{
            if(!mediaList.isEmpty()){
                Intent intent = new Intent();
                intent.putExtra(EXTRA_MEDIA_LIST, mediaList);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Every other value, and any
     * IOException, gives 0.
     */
    public int readExifRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface axif = new ExifInterface(path);
            int ori = axif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }



    /**
     * Reads the file twice: first for bounds only, then with a power-of-two sample size. The
     * decoded bitmap is then rotated by the EXIF angle.
     */
    public Bitmap decodeScaledBitmap(String path, boolean withTime) throws IOException {
        final int TARGET_SIZE = 2000;
        int scale = 0;
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options dontDecodeOptions = new BitmapFactory.Options();
        dontDecodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, dontDecodeOptions);
        inputStream.close();
        // Find the correct scale value. It should be the power of 2.
        while ((dontDecodeOptions.outWidth >> scale) > TARGET_SIZE || (dontDecodeOptions.outHeight >> scale) > TARGET_SIZE) {
            scale++;
        }
        inputStream = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = (int) Math.pow(2, scale);
        decodeOptions.inJustDecodeBounds = false;
        Bitmap tmpBmp = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        inputStream.close();
        if (tmpBmp == null) {
            // A failed decode is reported as an IOException naming the path rather than returning
            // null.
            throw new IOException("Cannot decode image: " + path);
        }

        int exif = readExifRotation(path);
        if (exif != 0) {
            Matrix m = new Matrix();
            int w = tmpBmp.getWidth();
            int h = tmpBmp.getHeight();
            m.setRotate(exif);
            // createBitmap with the filter flag produces a new rotated bitmap; for 90 or 270
            // degrees its width and height are swapped.
            tmpBmp = Bitmap.createBitmap(tmpBmp, 0, 0, w, h, m, true);

        }
        ByteArrayOutputStream stream= new ByteArrayOutputStream();
        tmpBmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return tmpBmp;
    }


}
