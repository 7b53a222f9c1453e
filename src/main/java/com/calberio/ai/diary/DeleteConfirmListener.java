/*
 * Sends the delete request for a confirmed question, reading the activity and the item from the
 * DeleteClickListener that created it. The result arrives in DiaryQuestionActivity.onResult2.
 */
package com.calberio.ai.diary;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.RequestParams;

class DeleteConfirmListener implements CustomerMsgDialog.OnLeftClickListener {
    final DeleteClickListener listener;

    DeleteConfirmListener(DeleteClickListener deleteClickListener) {
        listener = deleteClickListener;
    }

    @Override
    public void onClick() {
        String userId = "" + RequestParams.getInstance(listener.activity).getUserId();
        listener.activity.showLoading(BaseActivity.DIALOG_LOADING);
        // The id is stored on the activity before the request starts, because the delete result
        // handler reads it back to remove the question locally.
        DiaryQuestionActivity.setDeletingQuestionId(listener.activity, listener.item.optString("id"));
        RequestParams.getInstance(listener.activity)
                .startTask(RequestParams
                        .createDiaryQuestionDelParams(DiaryQuestionActivity.getDeletingQuestionId(listener.activity), userId), listener.activity);
    }
}
