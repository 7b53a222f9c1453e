package com.calberio.ai.account;

import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs on the Timer thread. Each tick hands the UI update to the activity's main thread.
 */
class CountdownTask extends TimerTask {
    final ParentRegisterActivity activity;
    final TextView view;
    final Timer timer;

    CountdownTask(final ParentRegisterActivity activity, final TextView view, final Timer timer) {
        this.activity = activity;
        this.view = view;
        this.timer = timer;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new CountdownTickRunnable(this));
    }
}
