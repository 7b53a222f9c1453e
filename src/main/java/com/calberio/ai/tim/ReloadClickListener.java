/*
 * Confirm handler for the dialog opened by showConfirmDialog; on click it ends the message's IM
 * replies by calling loadMessageUsers.
 */
package com.calberio.ai.tim;

import com.calberio.ai.widget.dialog.MsgDialog;

class ReloadClickListener implements MsgDialog.ConfirmListener {
    final IMUserListActivity activity;
    ReloadClickListener(final IMUserListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick() {
        activity.loadMessageUsers();
    }
}
