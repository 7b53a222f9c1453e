/*
 * Delete-icon handler for one account row: it asks for confirmation through MsgDialogHelper,
 * passing confirm and cancel listeners that reach the adapter and row position held here.
 */
package com.calberio.ai.account;

import android.view.View;

import com.calberio.ai.R;

class DeleteClickListener implements View.OnClickListener {
    final AccountAdapter adapter;
    final int position;

    DeleteClickListener(final AccountAdapter adapter, final int position) {
        this.adapter = adapter;
         this.position = position;
    }

    @Override
    public void onClick(View v) {
        com.utils.MsgDialogHelper.showMsgDialog(adapter.loginActivity, adapter.loginActivity.getString(R.string.account_delete_tip), new ConfirmDeleteListener(this), new CancelDeleteListener(this));
    }

}
