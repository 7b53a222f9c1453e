/*
 * Cancel callback for the comment delete confirmation. It keeps the list fragment but does nothing
 * on click, so the comment stays.
 */
package com.calberio.ai.commentbank.fragment;

import com.calberio.ai.widget.dialog.MsgDialog;

class CancelClickListener implements MsgDialog.CancelListener {
    final CommentBankListFragment fragment;

    CancelClickListener(final CommentBankListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        //nothing to do
    }
}
