/*
 * Runs when the user confirms switching to a tapped account row. It copies the row's account,
 * password, area and user type into the activity's fields. It then shows a finishable loading
 * dialog and starts the second-login request with the activity as its result target, whose
 * onResult2 completes the switch.
 */
package com.calberio.ai.account;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

class SwitchConfirmListener implements MsgDialog.ConfirmListener {
    final AccountItemClickListener listener;
    SwitchConfirmListener(final AccountItemClickListener listener){this.listener=listener;}
    @Override public void onClick() {final AccountSwitchActivity context=listener.activity;final JSONObject item=listener.item;
        // user_area holds a string in the row, because buildItemList reads it with optString;
        // optInt turns it back into a number.
        context.account=item.optString("account");context.password=item.optString("password");context.userArea=item.optInt("user_area");context.switchUserType=item.optInt("user_type");
        // Only user types 3 and 5 send a phone code, looked up with user_area as an index. For
        // example, area 0 sends the first entry's code, while a missing list or entry sends null.
        final String address = AppPreferenceStore.getLocationAddress(context);if(context.switchUserType==3||context.switchUserType==5){final String phoneCode;final JSONArray pcodes = RequestParams.getInstance(context).getPhoneCodes();
            if(pcodes != null&&pcodes.length() > 0){
                final JSONObject jcode = pcodes.optJSONObject(context.userArea);if(jcode != null) {
                    phoneCode = jcode.optString("code");
                }else{phoneCode = null;}}else{
                phoneCode = null;
            }
            context.showLoading(BaseActivity.DIALOG_LOADING_FINISHABLE); RequestParams.getInstance(context).startTask(RequestParams.buildSecondLoginParams(null,context.account,context.password,false,context.switchUserType,phoneCode,address),context);
        }else{context.showLoading(BaseActivity.DIALOG_LOADING_FINISHABLE);RequestParams.getInstance(context).startTask(RequestParams.buildSecondLoginParams(null,context.account,context.password,false,context.switchUserType,null,address),context);
        }
    }
}
