/*
 * Cancel action for the account switch confirmation. It does nothing, so the current account stays
 * unchanged.
 */
package com.calberio.ai.account;

import com.calberio.ai.widget.dialog.MsgDialog;

class CancelDialogListener implements MsgDialog.CancelListener {
    final AccountItemClickListener listener;
    CancelDialogListener(final AccountItemClickListener listener){
        this.listener=listener;
    }
    @Override
    public void onClick() {}
}
