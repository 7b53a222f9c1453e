/*
 * Confirm callback for the delete dialog. It reads the held comment record's "id", or an empty
 * string if that key is missing, and passes it to the fragment's deleteComment.
 */
package com.calberio.ai.commentbank.fragment;

import com.calberio.ai.widget.dialog.MsgDialog;

import org.json.JSONObject;

class DeleteClickListener implements MsgDialog.ConfirmListener {
    final CommentBankListFragment fragment;
    final JSONObject object;

    DeleteClickListener(final CommentBankListFragment fragment, final JSONObject object) {
        this.fragment = fragment;
        this.object = object;
    }

    @Override
    public void onClick() {
        String id = object.optString("id");
        fragment.deleteComment(id);
    }
}
