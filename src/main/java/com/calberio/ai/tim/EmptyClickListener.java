/*
 * Cancel handler for the confirm dialog in IMUserListActivity; it keeps the activity reference but
 * does nothing on click.
 */
package com.calberio.ai.tim;

import com.calberio.ai.widget.dialog.MsgDialog;

class EmptyClickListener implements MsgDialog.CancelListener {
    final IMUserListActivity activity;
    EmptyClickListener(final IMUserListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick() {
    }
}
