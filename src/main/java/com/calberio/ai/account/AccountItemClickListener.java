/*
 * Handles a tap on an account row. Taps on the default account are ignored. Any other row opens a
 * switch confirmation whose buttons get SwitchConfirmListener and CancelDialogListener, and both
 * of these hold this listener to reach its activity and row.
 */
package com.calberio.ai.account;

import android.view.View;

import com.calberio.ai.R;

import org.json.JSONObject;

class AccountItemClickListener implements View.OnClickListener {
    final AccountSwitchActivity activity; final JSONObject item;
    AccountItemClickListener(final AccountSwitchActivity activity,final JSONObject item){
        this.activity=activity;this.item=item;}@Override
public void onClick(View v){if(item.optInt("isdefault") == 1){return;}
    com.utils.MsgDialogHelper.showMsgDialog(activity, activity.getString(R.string.account_switch_tip),new SwitchConfirmListener(this),new CancelDialogListener(this));
       }
}
