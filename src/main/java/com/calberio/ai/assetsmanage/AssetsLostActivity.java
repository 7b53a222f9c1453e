/*
 * Shows one asset loss or cancellation record, passed in as a JSON string extra, and lets the user
 * withdraw it or approve or reject it. onCreate parses the record, looks up the views, then fills
 * them in bindDetail. bindDetail also picks the status label and colour, shows the first
 * attachment, and chooses between the approval buttons and the cancel button from
 * AssetsStockFlags.count and the record's status. Each click confirms through a dialog, then sends
 * a request through RequestParams with this activity as the callback. onResult2 closes the loading
 * dialog and, on success, posts a list refresh event and finishes.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.dialog.MsgDialog.CancelListener;
import com.calberio.ai.widget.dialog.MsgDialog.ConfirmListener;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsLostActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parsed once in loadArguments; the click handlers, bindDetail and every request read id, tab
     * and applicationStatus from it. It stays null when the extra is not valid JSON, and
     * bindDetail then leaves the views as inflated.
     */
    private JSONObject record;
    private LinearLayout approvalLayout;
    private TextView approvalNotTv, approvalYesTv;
    private LinearLayout cancelLayout;
    private TextView cancelTv;
    private TextView applyUserTv, applyCountTv, applyLocationTv, applyReasonTv, applyDateTv, curStatusTv;
    private LinearLayout fileLayout;
    private TextView fileNameTv, fileSizeTv;
    private ImageView fileImageIv;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_tv:
                // The request starts only from the confirm callback; the cancel lambda is empty,
                // so dismissing the dialog sends nothing.
                showMessageDialog(getString(R.string.assets_tips11), () -> cancelApply(),() -> {});
                break;
            case R.id.approval_not_tv:
                showMessageDialog(getString(R.string.assets_approval_not_confirm),new ConfirmListener() {
                    @Override
                    public void onClick() {
                        // Rejecting sends status 3 to the endpoint that matches the record's tab.
                        // The two checks are independent, so a tab other than "cancel" or "lost"
                        // sends no request and shows no loading dialog.
                        if ("cancel".equals(record.optString("tab"))) {
                            requestCancelStatusUpdate(3);
                        }
                        if ("lost".equals(record.optString("tab"))) {
                            requestLostStatusUpdate(3);
                        }
                    }
                },new CancelListener(){
                    @Override
                    public void onClick() {

                    }
                });
                break;
            case R.id.approval_yes_tv:
                showMessageDialog(getString(R.string.assets_approval_yes_confirm),new ConfirmListener() {
                    @Override
                    public void onClick() {
                        // Approving follows the same tab rule as rejecting but sends status 2.
                        if ("cancel".equals(record.optString("tab"))) {
                            requestCancelStatusUpdate(2);
                        }
                        if ("lost".equals(record.optString("tab"))) {
                            requestLostStatusUpdate(2);
                        }
                    }
                },new CancelListener(){
                    @Override
                    public void onClick() {

                    }
                });
                break;
            case R.id.back_btn:
                finish();
                break;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_lost);
        // The order matters: bindDetail reads record, filled by loadArguments, and writes into
        // views that initView looks up.
        loadArguments();
        initView();
        bindDetail();
    }

    private void loadArguments() {
        try {
            record = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Withdraws the application by the record's id; onResult2 answers a TaskType_Asset_Cancel_Lost
     * result with the cancel success dialog.
     */
    private void cancelApply() {
        // Loading dialog id 1000 is closed by removeDialog in onResult2 when the task
        // returns.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> hashMap = RequestParams.buildCancelLostParams(record.optString("id"));
        RequestParams.getInstance(this).startTask(hashMap,this);
    }

    /**
     * Sends the approve (2) or reject (3) decision for a record on the "cancel" tab; onResult2
     * handles both status-update task types with the same approval-finished dialog.
     */
    private void requestCancelStatusUpdate(int status) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> hashMap = RequestParams.assetUpdateCancelStatusParams(record.optString("id"), status);
        RequestParams.getInstance(this).startTask(hashMap,this);
    }

    /**
     * Same as requestCancelStatusUpdate but for records on the "lost" tab.
     */
    private void requestLostStatusUpdate(int status) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> hashMap = RequestParams.assetUpdateLostStatusParams(record.optString("id"), status);
        RequestParams.getInstance(this).startTask(hashMap,this);
    }

    private void bindDetail() {
        if (record == null) {
            return;
        }
        applyUserTv.setText(record.optString("borrower"));
        applyCountTv.setText(record.optString("applicationNum"));

        // Builds "parent > first child" from positionVo. For example, name "Building A" with
        // children [{"name":"Room 3"}] gives "Building A > Room 3". Only the first child is used,
        // and a missing or empty children array gives the parent name alone.
        String location = "";
        JSONObject positionVo = record.optJSONObject("positionVo");
        if (positionVo != null) {
            JSONArray children = positionVo.optJSONArray("children");
            if (children == null || children.length() == 0) {
                location = positionVo.optString("name");
            } else {
                JSONObject child = children.optJSONObject(0);
                location = positionVo.optString("name") + " > " + child.optString("name");
            }
        }
        // Covers a missing positionVo and an empty name, so the row never shows blank.
        if (TextUtils.isEmpty(location)) {
            location = "- - -";
        }
        applyLocationTv.setText(location);

        applyReasonTv.setText(record.optString("remark"));
        applyDateTv.setText(record.optString("createTime"));

        // optInt returns 0 when the key is missing or not numeric, so such a record shows as
        // cancelled.
        int status = record.optInt("applicationStatus");
        String statusName = "";
        // This starting colour stays in effect for status 3 off the "application" tab and for
        // statuses 4 and 5, which set only the name.
        String statusColor = "#646464";
        switch (status) {
            case 0:
                statusName = context.getString(R.string.assets_cancelled);
                statusColor = "#646464";
                break;
            case 1:
                statusName = context.getString(R.string.assets_pending);
                statusColor = "#B55DCE";
                break;
            case 2:
                // On the "application" tab, statuses 2 and 3 mean not yet received and received;
                // on the other tabs they mean approved and not approved.
                if ("application".equals(record.optString("tab"))) {
                    statusName = context.getString(R.string.assets_unreceive);
                } else {
                    statusName = context.getString(R.string.lib_pass_yes);
                }
                statusColor = "#F38E26";
                break;
            case 3:
                if ("application".equals(record.optString("tab"))) {
                    statusName = context.getString(R.string.assets_received);
                    statusColor = "#03C2CA";
                } else {
                    statusName = context.getString(R.string.assets_not_pass);
                }
                break;
            case 4:
                statusName = context.getString(R.string.assets_not_pass);
                break;
            case 5:
                statusName = context.getString(R.string.assets_returned);
                break;
            default:
                // For an unknown status the name stays empty and the colour is cleared, so
                // setTextColor is skipped and the text keeps its layout colour.
                statusColor = "";
                break;
        }
        curStatusTv.setText(statusName);
        if (!TextUtils.isEmpty(statusColor)) {
            curStatusTv.setTextColor(Color.parseColor(statusColor));
        }

        // Only the first attachment is shown, even when the list holds more.
        JSONArray attachmentJsonList = record.optJSONArray("attachmentJsonList");
        if (attachmentJsonList == null || attachmentJsonList.length() == 0) {
            fileLayout.setVisibility(View.GONE);
        } else {
            fileLayout.setVisibility(View.VISIBLE);
            JSONObject attachment = attachmentJsonList.optJSONObject(0);
            String fileName = attachment.optString("name");
            fileNameTv.setText(fileName);
            if (isImageFile(fileName)) {
                fileImageIv.setImageResource(R.drawable.file_upload_jpg);
            } else {
                fileImageIv.setImageResource(R.drawable.file_upload_doc);
            }
            fileSizeTv.setText(FileUtil.formatFileSize(attachment.optLong("size")));

            // The listener captures fileName and attachment. Images open in an in-app popup; other
            // files go to an ACTION_VIEW intent, and any exception, such as no app accepting the
            // URI, becomes an invalid-address toast.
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

        // Decides which action bar appears. Values other than 0, 1 and 2 leave both layouts as the
        // layout file inflates them.
        switch (AssetsStockFlags.count) {
            case 0:
                approvalLayout.setVisibility(View.GONE);
                // With count 0, only a pending record (status 1) on the "lost" tab can be
                // withdrawn.
                if (record.optInt("applicationStatus") == 1 && "lost".equals(record.optString("tab"))) {
                    cancelLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
            case 2:
                // With count 1 or 2, approval shows for any pending record, whatever its tab.
                if (record.optInt("applicationStatus") == 1) {
                    approvalLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void initView() {
        // The attachment row uses the same view ids as the apply screen; on this screen its delete
        // icon is hidden.
        findViewById(R.id.delete_img).setVisibility(View.GONE);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#F1F5FA"));
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.assets_detail_apply);

        findViewById(R.id.back_btn).setOnClickListener(this);

        approvalLayout = findViewById(R.id.approval_layout);
        approvalNotTv = findViewById(R.id.approval_not_tv);
        approvalYesTv = findViewById(R.id.approval_yes_tv);
        approvalNotTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#EEF1F3"), 50));
        approvalYesTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F38E26"), 50));
        approvalNotTv.setOnClickListener(this);
        approvalYesTv.setOnClickListener(this);

        cancelLayout = findViewById(R.id.cancel_layout);
        cancelTv = findViewById(R.id.cancel_tv);
        cancelTv.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#EEF1F3"), 50));
        cancelTv.setOnClickListener(this);

        applyUserTv = findViewById(R.id.apply_user_tv);
        applyCountTv = findViewById(R.id.apply_count_tv);
        applyLocationTv = findViewById(R.id.apply_location_tv);
        applyReasonTv = findViewById(R.id.apply_reson_tv);
        applyDateTv = findViewById(R.id.apply_date_tv);
        curStatusTv = findViewById(R.id.cur_status_tv);
        fileLayout = findViewById(R.id.file_layout);
        fileNameTv = findViewById(R.id.name_tv);
        fileSizeTv = findViewById(R.id.size_tv);
        fileImageIv = findViewById(R.id.image_iv);

        findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,5,-1, Color.parseColor("#EDEDED"), DensityUtils.dp2px(context, 1.0f)));
    }

    /**
     * Matches by substring, not by suffix, so "photo.JPG" and "scan.jpg.pdf" both count as images.
     * Callers pass optString results, which are never null.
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
        // A failed task shows its message and returns before the result is checked as JSON.
        if (result instanceof Error) {
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }
        JSONObject data = null;
        if (result instanceof JSONObject){
            data = (JSONObject) result;
        }
        // Any result that is not a JSONObject is dropped silently; the loading dialog has already
        // been removed.
        if (data == null){
            return;
        }
        switch (taskType) {
            case TaskType_Asset_Update_Cancel_Status:
            case TaskType_Asset_Update_Lost_Status:
                // There is no cancel listener, so confirming posts Event_Assets_Record_List for
                // the list screens and only then finishes this activity.
                showMessageDialog(getString(R.string.assets_approval_finish), new ConfirmListener() {
                    @Override
                    public void onClick() {
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                        finish();
                    }
                }, null);
                break;
            case TaskType_Asset_Cancel_Lost:
                showMessageDialog(getString(R.string.assets_apply_cancel_success), new ConfirmListener() {
                    @Override
                    public void onClick() {
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                        finish();
                    }
                }, null);
                break;
            default :
                break;
        }
    }

}
