/*
 * Confirm handler for the delete prompt: onClick calls CalendarDetailActivity.confirmDelete, which
 * starts the delete request for the stored event.
 */
package com.calberio.ai.calendar;

import com.calberio.ai.widget.dialog.MsgDialog;

class DeleteConfirmListener implements MsgDialog.ConfirmListener {
    final CalendarDetailActivity activity;

    DeleteConfirmListener(final CalendarDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick() {
        CalendarDetailActivity.confirmDelete(activity);
    }
}
