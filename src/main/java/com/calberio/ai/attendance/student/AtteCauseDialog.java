/*
 * Bottom-sheet dialog that lets the user pick an attendance cause and enter a remark for one
 * record, then sends the change to the server. The constructor inflates the layout and stores the
 * record JSON. onCreate pins the window to the bottom at 450dp and calls initViews, which fills
 * the fields from the record and requests the list of causes. Both requests answer through
 * onResult2, which branches on task type: the cause list is kept in causes with the current cause
 * flagged, and a successful update notifies the listener from setCallback and closes the dialog.
 * Tapping the cause row opens a popup grid built from causes, and the item picked there is written
 * into causeTv.
 */
package com.calberio.ai.attendance.student;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.attendance.teacher.AttendanceCauseDialog;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtteCauseDialog extends Dialog implements View.OnClickListener, ApiTask.TaskCallback {
    /**
     * Record being edited; its cause, remark, userName, id and result keys are read.
     */
    private JSONObject data;
    /**
     * Cause options from the server, each a JSON object with a name. It is null until the
     * cause-list request succeeds, and showCausePopup does nothing while it is null or empty.
     */
    private JSONArray causes;
    private Context context;
    /**
     * Inflated in the constructor, so initViews can find its children and showCausePopup can use
     * it as the popup anchor.
     */
    private View contentView;
    private Window window;
    TextView causeTv;
    TextView titleTv;
    EditText remarkEdit;

    private String label;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set at match-parent size; the window attributes set below then shrink it to a
        // bottom sheet.
        setContentView(contentView,
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        window = this.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        //设置动画
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fixed height of 450dp, converted to pixels for the screen density.
        lp.height = com.utils.DensityUtils.dpToPx(context, 450);
        window.setAttributes(lp);
        initViews();
    }

    public AtteCauseDialog(Context context, JSONObject data, String label) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.context = context;
        this.data = data;
        this.label = label;
        contentView = View.inflate(context, R.layout.dialog_atte_cause, null);
    }
    /**
     * Shown only by submit; onResult2 dismisses it for every response.
     */
    private LoadingDialog loadingDialog;
    private void initViews() {
        float radius = DensityUtils.dpToPx(context, 10);
        // The first four entries carry the 10dp radius and the last four are zero, so with the
        // usual top-left, top-right, bottom-right, bottom-left pairing only the top corners are
        // rounded.
        float[] r = new float[] {radius, radius, radius, radius, 0, 0, 0, 0};
        contentView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundedBackground(Color.parseColor("#F1F5FA"), r));
        loadingDialog = new LoadingDialog(context);
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        contentView.findViewById(R.id.cancel_btn).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#E5E9EE"), 30));
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        contentView.findViewById(R.id.confirm_btn).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 30));
        contentView.findViewById(R.id.cause_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 4));
        contentView.findViewById(R.id.remark_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 4));
        contentView.findViewById(R.id.cause_layout).setOnClickListener(this);
        titleTv = contentView.findViewById(R.id.title_tv);
        causeTv = contentView.findViewById(R.id.cause_tv);
        remarkEdit = contentView.findViewById(R.id.remark_edit);
        // optString returns an empty string for a missing key, so a record without a cause leaves
        // causeTv empty and submit refuses until one is picked.
        causeTv.setText(data.optString("cause"));
        remarkEdit.setText(data.optString("remark"));
        if (data != null) {
            titleTv.setText(data.optString("userName"));
        }
        // The answer arrives in onResult2 under TaskType_StuAtte_Causes.
        loadCauses();
    }

    private void loadCauses() {
        HashMap<String, Object> p = RequestParams.buildStuAtteCausesParams();
        RequestParams.getInstance(context).startTask(p, this);
    }

    /**
     * An empty cause shows a tips dialog and sends nothing. Otherwise the loading dialog is shown
     * and the record's id and result are sent with the chosen cause and remark. The reply arrives
     * in onResult2 under TaskType_Stuatte_Manage_Update_Detail.
     */
    private void submit() {
        String cause = causeTv.getText().toString();
        if (TextUtils.isEmpty(cause)) {
            showTips(context.getString(R.string.atte_tips2));
            return;
        }
        String remark = remarkEdit.getText().toString();
        loadingDialog.show();
        HashMap<String, Object> p = RequestParams.createManageUpdateDetailParams(data.optString("id"), data.optString("result"), cause, remark);
        RequestParams.getInstance(context).startTask(p, this);
    }
    public interface SuccessCallback {
        void onSuccess();
    }
    /**
     * Called only after the update succeeds; if it is null, the dialog just closes.
     */
    private AttendanceCauseDialog.OnSubmitListener callback;

    @Override
    public void onStart2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType taskType, int progress, int total) {

    }

    /**
     * An Error result shows its message. A JSONObject is routed by task type. Any other result is
     * ignored after the loading dialog closes.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // Closed before any branch, so a failed submit does not leave the spinner showing.
        loadingDialog.dismiss();
        if (result instanceof Error) {
            Error err = (Error) result;
            showTips(err.getMessage());
        } else {
            JSONObject response = null;
            if (result instanceof JSONObject) {
                response = (JSONObject) result;
            }
            if (response != null) {
                switch (taskType) {
                    case TaskType_StuAtte_Causes: {
                        // A missing data array leaves causes null, which keeps the popup from
                        // opening.
                        causes = response.optJSONArray("data");
                        if (causes != null && causes.length() > 0 && data != null) {
                            try {
                                String cause = data.optString("cause");
                                if (!TextUtils.isEmpty(cause)) {
                                    causeTv.setText(cause);
                                    for (int i = 0; i < causes.length(); i++) {
                                        // Each option whose name equals the record's cause gets
                                        // selected=true before the list reaches the popup adapter.
                                        // For example, a cause "Sick" with options [Sick, Leave]
                                        // flags only index 0.
                                        if (causes.optJSONObject(i).optString("name").equals(cause)) {
                                            causes.optJSONObject(i).put("selected", true);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // put can throw JSONException; it is caught and printed, and
                                // causes stays as loaded.
                                e.printStackTrace();
                            }

                        }
                    }
                    break;
                    case TaskType_Stuatte_Manage_Update_Detail: {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        // The dialog closes only on a successful update; errors keep it open for
                        // another try.
                        dismiss();
                    }
                    break;
                }
            }
        }
    }

    public void setCallback(AttendanceCauseDialog.OnSubmitListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

    }
    DropDownPopup popupWindow;
    VodSingleAdapter adapter;
    /**
     * Each call builds a new layout, adapter and popup and stores them in the fields, replacing
     * the previous ones.
     */
    public void showCausePopup() {
        if (causes == null || causes.length() == 0) {
            return;
        }
        // This local view is the popup's own layout and hides the contentView field; the anchor
        // below uses this.contentView to reach the dialog's view.
        LinearLayout contentView = (LinearLayout) View.inflate(context, R.layout.dialog_vod_single, null);
        GridView gridView = (GridView)contentView.findViewById(R.id.grid_view);
        contentView.findViewById(R.id.view_null).setVisibility(View.GONE);
        ((TextView)contentView.findViewById(R.id.title_tv)).setText(R.string.atte_cause);
        adapter = new VodSingleAdapter(context);
        gridView.setAdapter(adapter);
        adapter.setOnItemClickListener((position) -> {
            // The position indexes causes directly, so it relies on the adapter keeping the order
            // of the array given to setData.
            causeTv.setText(causes.optJSONObject(position).optString("name"));
            popupWindow.dismiss();
        });
        popupWindow = new DropDownPopup(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(context, 450));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setOnDismissListener(() -> {

        });
        float radius = DensityUtils.dpToPx(context, 10);
        float[] r = new float[] {radius, radius, radius, radius, 0, 0, 0, 0};
        contentView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createRoundedBackground(Color.parseColor("#F1F5FA"), r));
        contentView.findViewById(R.id.close_btn).setOnClickListener(v -> {
            this.popupWindow.dismiss();
        });
        // Shown at the bottom of the dialog's window, anchored to the dialog's content view rather
        // than the popup layout.
        popupWindow.showAtLocation(this.contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        adapter.setData(causes);
    }
    /**
     * Null or empty messages are skipped, so an Error without a message shows nothing. The confirm
     * listener does nothing and no cancel listener is set.
     */
    protected  void showTips(String message) {
        if (message != null && message.length() > 0) {
            showMsgDialog(message, new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {

                }
            }, null);
        }
    }
    /**
     * The message dialog ignores back presses and outside touches. Any exception while it is built
     * or shown is printed and swallowed.
     */
    protected void showMsgDialog(String message, MsgDialog.ConfirmListener listener,MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog msgDlg = new MsgDialog(this.getContext(), null, null,  message);
            msgDlg.setCancelable(false);
            msgDlg.setCanceledOnTouchOutside(false);
            if(listener != null) {
                msgDlg.setConfirmListener(listener);
            }
            if(cancelListener != null) {
                msgDlg.setCancelListener(cancelListener);
            }
            msgDlg.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancel closes the dialog, confirm submits, and the cause row opens the picker.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.confirm_btn) {
            submit();
        } else if (id == R.id.cause_layout) {
            showCausePopup();
        }
    }
}
