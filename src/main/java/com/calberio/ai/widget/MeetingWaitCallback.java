/*
 * Handles the meeting status reply for a user who is not the host. After the progress dialog is
 * removed, a null result is ignored and an Error's message is shown as a toast. A JSON reply whose
 * "data" equals 1 leads to the not-supported toast through MessageCellView.callUnsupported. Any
 * other value shows a centred MsgDialog with the meeting_wait_tip text. The start, progress,
 * cancel and tagged-result callbacks do nothing.
 */
package com.calberio.ai.widget;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.utils.ToastUtils;

import org.json.JSONObject;

class MeetingWaitCallback implements ApiTask.TaskCallback {
    final MeetingJoinClickListener listener;

    MeetingWaitCallback(final MeetingJoinClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart2(ApiTask.TaskType type) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType type, int curCount, int totalCount) {

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        ((BaseActivity) listener.cell.context).removeDialog(MessageCellView.PROGRESS_DIALOG_ID);
        if (result == null) {
            return;
        } else if (result instanceof Error) {
            ToastUtils.showToast(((Error) result).getMessage());
            return;
        } else {
            JSONObject resultJson = result instanceof JSONObject ? (JSONObject) result : null;
            // optInt returns 0 when "data" is missing or not numeric, so such replies take the
            // waiting-dialog branch.
            if (resultJson.optInt("data") == 1) {
                MessageCellView.callUnsupported(listener.cell, listener.meetingInfo);
            } else {
                // Building or showing the dialog can throw, for example if the context can no
                // longer show windows. Any exception is only logged, and the callback returns
                // normally.
                try {
                    MsgDialog msgDialog = new MsgDialog(listener.cell.context, null, null, listener.cell.context.getString(R.string.meeting_wait_tip));
                    // No confirm or cancel listener is attached, so closing the dialog triggers no
                    // further action from this class.
                    msgDialog.setConfirmListener(null);
                    msgDialog.setCancelListener(null);
                    msgDialog.showCentered();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onCancel2(ApiTask.TaskType type) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag) {

    }
}
