package com.calberio.ai.account;

import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final BindParentActivity activity;
    final TextView button;
    final Timer timer;

    CountdownTask(final BindParentActivity activity, final TextView button, final Timer timer) {
        super();
        this.activity= activity;
        this.button= button;
        this.timer = timer;
    }

    /**
     * This runs on the Timer thread, so each tick is posted to the UI thread, where the button may
     * be changed.
     */
    @Override
    public void run() {
        activity.runOnUiThread(
                new CountdownTick(this));
    }
}
