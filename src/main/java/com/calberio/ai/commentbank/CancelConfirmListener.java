/*
 * Cancel handler for the comment delete confirmation; onClick takes no action, so declining
 * deletes nothing.
 */
package com.calberio.ai.commentbank;

import com.calberio.ai.widget.dialog.MsgDialog;

class CancelConfirmListener implements MsgDialog.CancelListener {
    final CommentBankClassHistoryActivity activity;

    CancelConfirmListener(final CommentBankClassHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick() {
    }
}
