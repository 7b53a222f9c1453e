/*
 * Confirm handler for the delete dialog opened from a comment row's menu. On confirm it passes the
 * row's id to CommentBankClassHistoryActivity, which shows the loading dialog and sends the delete
 * request.
 */
package com.calberio.ai.commentbank;

import com.calberio.ai.widget.dialog.MsgDialog;

import org.json.JSONObject;

class DeleteConfirmListener implements MsgDialog.ConfirmListener {
    final JSONObject tempObj;
    final CommentBankClassHistoryActivity activity;

    DeleteConfirmListener(final CommentBankClassHistoryActivity activity, final JSONObject tempObj) {
        this.activity = activity;
        this.tempObj = tempObj;
    }

    @Override
    public void onClick() {
        CommentBankClassHistoryActivity.callDeleteComment(this.activity, tempObj.optString("id"));
    }
}
