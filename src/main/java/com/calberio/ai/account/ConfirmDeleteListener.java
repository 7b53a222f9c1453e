/*
 * Confirms removal of one saved account. The full stored list is rewritten without that account,
 * then the current popup is dismissed and rebuilt at its anchor.
 */
package com.calberio.ai.account;

import com.calberio.ai.widget.dialog.MsgDialog;

import org.json.JSONArray;

class ConfirmDeleteListener implements MsgDialog.ConfirmListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(final DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick() {
        // Every entry of allUsers whose account equals the clicked row's account, ignoring case,
        // is dropped; e.g. [a, B, c] with row "b" saves [a, c].
        JSONArray users = new JSONArray();
        for (int i = 0; i < deleteListener.adapter.allUsers.length(); i++) {
            if (!(deleteListener.adapter.visibleUsers.optJSONObject(deleteListener.position).optString("account").equalsIgnoreCase(deleteListener.adapter.allUsers.optJSONObject(i).optString("account")))) {
                users.put(deleteListener.adapter.allUsers.optJSONObject(i));
            }
        }
        LoginActivity.getLoginStore(deleteListener.adapter.loginActivity).saveUserList(deleteListener.adapter.loginActivity, users);
        deleteListener.adapter.loginActivity.userPopup.dismiss();
        // Rebuilding filters the stored list again; if no accounts of the current type remain,
        // showAccountPopup returns without showing anything.
        LoginActivity.showAccountPopupFor(deleteListener.adapter.loginActivity, deleteListener.adapter.anchorView);
    }

}
