/*
 * Collects a loss report for one asset and submits it. The asset record arrives as a JSON string
 * extra; its assetType picks the borrow flow (1) or the application flow (any other value). In the
 * borrow flow the id comes from the separate "borrowId" extra and the count is fixed at 1. An
 * optional single attachment comes back from CosUploadActivity in onActivityResult, is kept in
 * attachment, and can be previewed or removed. submitApply turns it into a JSON array string,
 * checks the count and sends the request. onResult2 then closes this screen and the asset detail
 * screen.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.cos.CosUploadActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.dialog.MsgDialog.ConfirmListener;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.ToastUtils;
import com.utils.Logger;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsLostApplyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ties the picker launched in openFilePicker to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_UPLOAD = 101;
    private JSONObject record;
    private LinearLayout userLayout;
    private TextView userTv;
    private LinearLayout applyCountLayout;
    private EditText applyCountEdit;
    private LinearLayout applyLocationLayout;
    private TextView applyLocationTv;
    private LinearLayout applyRemarkLayout;
    private EditText applyRemarkEdit;
    private LinearLayout uploadLayout;
    private ImageView uploadIcon;
    private TextView uploadTv;
    // never assigned; stays 0
    private int strokeWidth;
    private LinearLayout fileLayout;
    private TextView applyTv;
    /**
     * The first file returned by the picker, or null when none is chosen or after delete.
     * submitApply reads it at submit time.
     */
    private JSONObject attachment;
    /**
     * optInt gives 0 when the key is missing, so a record without assetType takes the application
     * flow.
     */
    private int assetType;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.upload_layout:
                openFilePicker();
                break;
            case R.id.apply_tv:
                submitApply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_apply_lost);
        loadArguments();
        initView();
    }

    private void loadArguments() {
        try {
            record = new JSONObject(getIntent().getStringExtra("data"));
            assetType = record.optInt("assetType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openFilePicker() {
        // canNum and maxNum are both 1 so the picker returns at most one file; its JSON array
        // comes back under "data".
        Intent intent = new Intent(context, CosUploadActivity.class);
        intent.putExtra("canNum", 1);
        intent.putExtra("maxNum", 1);
        startActivityForResult(intent, REQUEST_CODE_UPLOAD);
    }

    private void submitApply() {
        // The borrow id comes from its own intent extra, not from the record, and is sent only
        // when assetType is 1.
        String borrowId = getIntent().getStringExtra("borrowId");
        String id = record.optString("id");
        String positionId = record.optString("positionId");
        String num = applyCountEdit.getText().toString();
        String remark = applyRemarkEdit.getText().toString();

        // With an attachment this becomes a one-element array such as
        // [{"url":"…","name":"a.png","size":"2048"}]; size is copied as a string. Without one it
        // stays "" in the request.
        String fileString = "";
        if (attachment != null) {
            JSONObject item = new JSONObject();
            JSONArray files = new JSONArray();
            try {
                item.put("url", attachment.optString("url"));
                item.put("name", attachment.optString("name"));
                item.put("size", attachment.optString("size"));
                files.put(item);
                fileString = files.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only an empty count is rejected, and nothing is sent; any other text, including "0", is
        // passed on as typed.
        if (TextUtils.isEmpty(num)) {
            openNoticeLink(getString(R.string.assets_tips3));
            return;
        }
        HashMap<String, Object> hashMap;
        // The two flows fill opposite id slots: borrow sends "" for the record id, and application
        // sends "" for the borrow id.
        if (assetType == 1) {
            hashMap = RequestParams.buildApplyLostParams("borrow","", borrowId, num, positionId, remark, fileString);
        } else {
            hashMap = RequestParams.buildApplyLostParams("application", id, "", num, positionId, remark, fileString);
        }
        RequestParams.getInstance(this).startTask(hashMap,this);
    }

    private void setTransparentStatusBar() {
        Window window = getWindow();
        // 清除 FLAG_TRANSLUCENT_STATUS 标志，允许修改状态栏颜色
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Borrowed assets are reported one at a time, so the count is set to "1" and locked.
     */
    private void bindUser() {
        if (record == null) {
            return;
        }
        userTv.setText(record.optString("borrower"));
        if (assetType == 1) {
            applyCountEdit.setEnabled(false);
            applyCountEdit.setText("1");
        }
    }

    private void initView() {
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.assets_lost_cancel_apply);

        findViewById(R.id.back_btn).setOnClickListener(this);
        userLayout = findViewById(R.id.user_layout);
        userTv = findViewById(R.id.user_tv);
        applyCountLayout = findViewById(R.id.apply_count_layout);
        applyCountEdit = findViewById(R.id.apply_count_edit);
        applyLocationLayout = findViewById(R.id.apply_location_layout);
        applyLocationTv = findViewById(R.id.apply_location_tv);
        applyRemarkLayout = findViewById(R.id.apply_remark_layout);
        applyRemarkEdit = findViewById(R.id.apply_remark_edit);
        uploadLayout = findViewById(R.id.upload_layout);
        uploadIcon = findViewById(R.id.upload_icon);
        uploadTv = findViewById(R.id.upload_tv);
        fileLayout = findViewById(R.id.file_layout);

        applyTv = findViewById(R.id.apply_tv);
        applyTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F38E26"), 50));
        applyTv.setOnClickListener(this);

        int lineWidth = DensityUtils.dp2px(context, 1.0f);
        findViewById(R.id.msg_content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,5,-1, Color.parseColor("#EDEDED"), lineWidth));
        userLayout.setBackground(createBoxBackground());
        applyCountLayout.setBackground(createBoxBackground());
        applyLocationLayout.setBackground(createBoxBackground());
        applyRemarkLayout.setBackground(createBoxBackground());

        uploadLayout.setBackground(DrawableUtils.createStrokeDrawable(context,5,-1, Color.parseColor("#EDEDED"), lineWidth));
        uploadIcon.setBackground(DrawableUtils.createStrokeDrawable(context,4,0, Color.parseColor("#EDEDED"), lineWidth));
        uploadLayout.setOnClickListener(this);

        findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,5,-1, Color.parseColor("#EDEDED"), lineWidth));

        // Runs last because it writes into the views looked up above.
        bindUser();
    }

    private Drawable createBoxBackground() {
        // Shared background for the four input boxes, using the strokeWidth field for the stroke
        // width.
        return DrawableUtils.createStrokeDrawable(context,4,Color.parseColor("#F5F7F8"), Color.parseColor("#E5E5E5"), strokeWidth);
    }

    /**
     * Substring match, so "scan.jpg.pdf" counts as an image; the argument comes from optString,
     * which is never null.
     */
    public boolean isImageFile(String name) {
        String lowerCaseName = name.toLowerCase();
        if (lowerCaseName.contains(".png")) {
            return true;
        }
        if (lowerCaseName.contains(".jpg")) {
            return true;
        }
        if (lowerCaseName.contains(".jpeg")) {
            return true;
        }
        return false;
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }
        JSONObject data = null;
        if (result instanceof JSONObject){
            data = (JSONObject) result;
        }
        if (data == null){
            return;
        }
        switch (taskType) {
            case TaskType_Asset_Apply_Lost:
                // Confirming finishes this screen and the open AssetsDetailActivity, then posts
                // the list refresh event.
                showMessageDialog("申請成功", new ConfirmListener() {
                    @Override
                    public void onClick() {
                        finish();
                        CalberioApp.getInstance().finishActivityByClassName(AssetsDetailActivity.class.getName());
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                    }
                }, null);
                break;
            default :
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UPLOAD && resultCode == RESULT_OK) {
            try {
                // The picker's "data" extra is a JSON array of uploaded files, and only its first
                // item is used.
                JSONArray info = new JSONArray(data.getStringExtra("data"));
                if (info.length() == 0) {
                    // An empty result returns early, so a file chosen earlier stays in attachment
                    // and on screen.
                    return;
                }
                attachment = info.optJSONObject(0);
                // When the first item is not a JSON object, attachment becomes null and the upload
                // box is shown again.
                if (attachment == null) {
                    uploadLayout.setVisibility(View.VISIBLE);
                    fileLayout.setVisibility(View.GONE);
                } else {
                    uploadLayout.setVisibility(View.GONE);
                    fileLayout.setVisibility(View.VISIBLE);
                    TextView nameTv = findViewById(R.id.name_tv);
                    TextView sizeTv = findViewById(R.id.size_tv);
                    ImageView imageIv = findViewById(R.id.image_iv);
                    ImageView deleteTv = findViewById(R.id.delete_img);
                    String fileName = attachment.optString("name");
                    nameTv.setText(fileName);
                    if (isImageFile(fileName)) {
                        imageIv.setImageResource(R.drawable.file_upload_jpg);
                    } else {
                        imageIv.setImageResource(R.drawable.file_upload_doc);
                    }
                    sizeTv.setText(FileUtil.formatFileSize(attachment.optLong("size")));

                    // Clearing attachment here means submitApply sends "" for the file unless a
                    // new one is picked.
                    deleteTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attachment = null;
                            uploadLayout.setVisibility(View.VISIBLE);
                            fileLayout.setVisibility(View.GONE);
                        }
                    });
                    // The preview reads attachment when clicked, so it always opens the file
                    // currently shown.
                    fileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isImageFile(fileName)) {
                                ImageViewerPopup imageViewer = new ImageViewerPopup(context,0);
                                imageViewer.setUrl(attachment.optString("url"));
                                imageViewer.show(v);
                            } else {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(attachment.optString("url"));
                                    intent.setData(content_url);
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.showToast(getString(R.string.url_invalid_address));
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Logged only for a non-empty result, since an empty one returns earlier.
                Logger.debug(info.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
