/*
 * Cancel handler for the delete confirmation in CalendarDetailActivity; its onClick does nothing,
 * so cancelling simply leaves the event.
 */
package com.calberio.ai.calendar;

import com.calberio.ai.widget.dialog.MsgDialog;

class CancelListener implements MsgDialog.CancelListener {
    final CalendarDetailActivity activity;

    CancelListener(final CalendarDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick() {
    }
}
