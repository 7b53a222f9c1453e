/*
 * Bottom sheet that asks for a cause and an optional remark for one attendance entry, then posts
 * them to the server. The constructor only inflates the layout. onCreate attaches it, pins the
 * window to the bottom at 450dp high and calls initViews, which wires the buttons and requests the
 * cause list. Both the cause-list request and the submit request report back to onResult2, which
 * tells them apart by task type. The first loaded cause is preselected, the picker popup reuses
 * the loaded array, and a successful submit notifies the OnSubmitListener before the dialog
 * closes.
 */
package com.calberio.ai.attendance.teacher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.model.ApiTask;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceCauseDialog extends Dialog implements View.OnClickListener, ApiTask.TaskCallback {
    private View rootView;

    private LoadingDialog loadingDialog;

    private Window window;
    private Context context;
    /**
     * Cause options from the server, each read by its "name". It stays null until the first load
     * succeeds, which keeps the picker from opening.
     */
    private JSONArray causes;

    /**
     * The attendance entry being explained: its "id" is sent with the submission and its
     * "periodName" starts the title.
     */
    private JSONObject item;
    /**
     * Text appended to the title after the period name and a space.
     */
    private String hint;

    private OnSubmitListener listener;
    TextView titleView;
    TextView causeView;
    EditText remarkEdit;
    DropDownPopup causePopup;
    VodSingleAdapter causeAdapter;


    /**
     * Back or a tap outside closes the dialog without submitting anything.
     */
    public AttendanceCauseDialog(Context context, JSONObject item, String hint) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.context = context;
        this.item = item;
        this.hint = hint;
        rootView = View.inflate(context, R.layout.dialog_atte_cause, null);
    }

    private void initViews() {
        float roundDp = DensityUtils.dpToPx(context, 10.0F);
        // The first four radius entries carry 10dp and the last four are zero. In Android's corner
        // order, which starts at the top-left, this rounds only the two top corners, matching a
        // sheet anchored to the screen bottom.
        float[] radii = new float[]{roundDp, roundDp, roundDp, roundDp, 0, 0, 0, 0};
        rootView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F1F5FA"), radii));
        // Created here rather than in the constructor, so submitCause and onResult2 depend on
        // onCreate having run initViews.
        loadingDialog = new LoadingDialog(context);

        rootView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_btn).setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#E5E9EE"), 30));
        rootView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        rootView.findViewById(R.id.confirm_btn).setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#1C84EC"), 30));

        rootView.findViewById(R.id.cause_layout).setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 4));
        rootView.findViewById(R.id.remark_layout).setBackground(DrawableUtils.createRoundedDrawable(context, Color.WHITE, 4));
        rootView.findViewById(R.id.cause_layout).setOnClickListener(this);
        titleView = rootView.findViewById(R.id.title_tv);
        causeView = rootView.findViewById(R.id.cause_tv);
        remarkEdit = rootView.findViewById(R.id.remark_edit);
        // A null item keeps the layout's own title. submitCause still reads item, so sending
        // requires a non-null item.
        if (item != null) {
            titleView.setText(item.optString("periodName") + " " + hint);
        }
        // Requested on every creation. Until the response arrives, causes is null and tapping the
        // cause row does nothing.
        loadCauses();
    }

    private void loadCauses() {
        RequestParams.getInstance(context)
                .startTask(RequestParams.atteCausesParams(), this);
    }

    /**
     * Sends the displayed cause name, not an id. An empty name stops here with a message and no
     * request.
     */
    private void submitCause() {
        String cause = causeView.getText().toString();
        if (TextUtils.isEmpty(cause)) {
            showMessage(context.getString(R.string.atte_tips2));
            return;
        }
        String remark = remarkEdit.getText().toString();
        // The spinner stays up until onResult2 dismisses it for whichever result arrives.
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.atteSubmitCauseParams(item.optString("id"), cause, remark);
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Only onResult2 is used; the other task callbacks do nothing.
     */
    @Override
    public void onStart2(TaskType taskType) {

    }


    @Override
    public void onResultWithTag(TaskType taskType, Object o, Object o1) {

    }

    @Override
    public void onCancel2(TaskType taskType) {

    }

    @Override
    public void onProgress2(TaskType taskType, int i, int i1) {

    }

    @Override
    public void onResult2(TaskType taskType, Object o) {
        // Dismissed for every result, including the cause-list load that never showed it.
        loadingDialog.dismiss();
        // An error from either request ends here with its message, so causes stays unchanged or
        // the dialog stays open.
        if (o instanceof Error) {
            showMessage(((Error) o).getMessage());
            return;
        }
        JSONObject json = null;
        // A result that is neither an Error nor a JSONObject leaves json null and is ignored.
        if (o instanceof JSONObject) {
            json = (JSONObject) o;
        }
        if (json != null) {
            switch (taskType) {
                case TaskType_Atte_Causes:
                    causes = json.optJSONArray("data");
                    // An empty or missing list leaves the cause field blank, and submitCause then
                    // refuses to send. Otherwise the first cause is shown and flagged "selected"
                    // so the picker can mark it.
                    if (causes != null && causes.length() > 0) {
                        causeView.setText(causes.optJSONObject(0).optString("name"));
                        try {
                            causes.optJSONObject(0).put("selected", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The listener is called first, then the dialog closes; with no listener it just
                // closes.
                case TaskType_Atte_Submit_Cause:
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    dismiss();
                    break;
            }
        }
    }

    public void setListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until at least one cause has loaded. Each call builds a new popup view and
     * adapter.
     */
    public void showCausePopup() {
        if (causes == null || causes.length() == 0) {
            return;
        }


        final LinearLayout popupView = (LinearLayout) View.inflate(context, R.layout.dialog_vod_single, null);

        final GridView gridView = (GridView) popupView.findViewById(R.id.grid_view);
        popupView.findViewById(R.id.view_null).setVisibility(View.GONE);
        ((TextView) popupView.findViewById(R.id.title_tv)).setText(R.string.atte_cause);
        gridView.setAdapter(causeAdapter = new VodSingleAdapter(context));
        // Picking a row copies that cause's name into the cause field and closes the popup.
        causeAdapter.setOnItemClickListener(position -> {
            causeView.setText(causes.optJSONObject(position).optString("name"));
            causePopup.dismiss();
        });

        // Width -1 is the MATCH_PARENT value, so the popup spans the full width at a fixed 450dp
        // height.
        causePopup = new DropDownPopup(popupView, -1, DensityUtils.dpToPx(context, 450.0F));
        causePopup.setFocusable(true);
        causePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        causePopup.setOutsideTouchable(true); // 设置可允许在外点击消失
        causePopup.setAnimationStyle(R.style.AnimBottom);
        causePopup.setOnDismissListener(() -> {
        });
        float roundDp = DensityUtils.dpToPx(context, 10.0F);
        float[] radii = new float[]{roundDp, roundDp, roundDp, roundDp, 0, 0, 0, 0};
        popupView.findViewById(R.id.top_layout).setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#F1F5FA"), radii));
        popupView.findViewById(R.id.close_btn).setOnClickListener(v -> {
            causePopup.dismiss();
        });
        // Anchored to the dialog's root view at bottom centre. The data is set after showing, on
        // the adapter created above.
        causePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        causeAdapter.setData(causes);
    }


    /**
     * Null or empty messages are dropped, so an error without text shows nothing.
     */
    protected void showMessage(String message) {
        if (message != null && message.length() > 0) {
            showMessageDialog(message, new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {

                }
            }, null);
        }
    }

    /**
     * The message dialog can be closed only through its buttons. Any exception while building or
     * showing it is printed and swallowed.
     */
    protected void showMessageDialog(String message, MsgDialog.ConfirmListener confirmListener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog dlg = new MsgDialog(getContext(), null, null, message);
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                dlg.setConfirmListener(confirmListener);
            }

            if (cancelListener != null) {
                dlg.setCancelListener(cancelListener);
            }

            dlg.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: cancel closes without sending, confirm validates and submits, and
        // the cause row opens the picker.
        switch (view.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.confirm_btn:
                submitCause();
                break;
            case R.id.cause_layout:
                showCausePopup();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the layout's own rounded drawables show. The
        // window is then fixed to full width, 450dp tall, at the bottom.
        setContentView(rootView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = DensityUtils.dpToPx(context, 450);
        window.setAttributes(params);
        // Views are wired only after the content view is set, since initViews reads from rootView
        // and starts the cause request.
        initViews();
    }

    public interface OnSubmitListener {
        void onSuccess();
    }
}
