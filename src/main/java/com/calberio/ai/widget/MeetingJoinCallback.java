/*
 * Handles the reply to the meeting update request that MeetingJoinClickListener sends when the
 * current user is the meeting host. Only onResult2 does any work. It closes the shared progress
 * dialog, ignores a null result, shows an Error's message as a toast, and for any other result
 * shows the not-supported toast through MessageCellView.callUnsupported.
 */
package com.calberio.ai.widget;

import com.calberio.ai.BaseActivity;
import com.model.ApiTask;
import com.utils.ToastUtils;

class MeetingJoinCallback implements ApiTask.TaskCallback {
    final MeetingJoinClickListener listener;

    MeetingJoinCallback(final MeetingJoinClickListener listener) {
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
            MessageCellView.callUnsupported(listener.cell, listener.meetingInfo);
        }
    }

    @Override
    public void onCancel2(ApiTask.TaskType type) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag) {

    }
}
