package com.calberio.ai.account;

import android.app.Activity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The resend countdown of BindParentActivity and ParentRegisterActivity. This runs on the Timer
 * thread, so each tick is posted to the UI thread, where the button may be changed.
 */
class CountdownTask<A extends Activity> extends TimerTask {
    final A activity;
    final TextView button;
    final Timer timer;

    CountdownTask(final A activity, final TextView button, final Timer timer) {
        super();
        this.activity= activity;
        this.button= button;
        this.timer = timer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        activity.runOnUiThread(activity instanceof BindParentActivity
                ? new CountdownTick((CountdownTask<BindParentActivity>) this)
                : new CountdownTickRunnable((CountdownTask<ParentRegisterActivity>) this));
    }
}
