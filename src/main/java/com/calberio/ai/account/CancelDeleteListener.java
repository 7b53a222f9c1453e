/*
 * Cancel callback for the delete-account prompt shown by DeleteClickListener; its onClick changes
 * no state.
 */
package com.calberio.ai.account;

import com.calberio.ai.widget.dialog.MsgDialog;

class CancelDeleteListener implements MsgDialog.CancelListener {
    final DeleteClickListener deleteListener;

    CancelDeleteListener(final DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick() {

    }

}
