/*
 * Handles a tap on a question row's delete button by asking for confirmation first. The row's
 * activity, holder and JSON item are kept so the confirmation step can read them through this
 * object.
 */
package com.calberio.ai.diary;

import android.view.View;

import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;

import org.json.JSONObject;

class DeleteClickListener implements View.OnClickListener {
    final DiaryQuestionActivity activity;
    final DiaryQuestionActivity.DiaryQuestionHolder holder;
    final JSONObject item;

    DeleteClickListener(DiaryQuestionActivity activity, DiaryQuestionActivity.DiaryQuestionHolder holder,
                        JSONObject item) {
        this.activity = activity;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // The dialog uses the holder's context and the activity's strings. Only the left button
        // gets a listener here, and that listener starts the delete request.
        CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(holder.context,
                null,
                activity.getString(R.string.confirm),
                activity.getString(R.string.cancel),
                activity.getString(R.string.addquestion_del_tip));
        customerMsgDialog.setLeftListener(new DeleteConfirmListener(this));
        customerMsgDialog.showCentered();
    }
}
