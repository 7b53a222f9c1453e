/*
 * Each run lowers the activity's resendSeconds by one and shows the new count on the task's button
 * in grey, using the login_tips50 format. When the count reaches zero, it sets the button back to
 * the get-again label, enables it, turns it blue and cancels the task's timer.
 */
package com.calberio.ai.account;

import android.graphics.Color;

import com.calberio.ai.R;

class CountdownTickRunnable implements Runnable {
    final CountdownTask<ParentRegisterActivity> countdownTask;

    CountdownTickRunnable(final CountdownTask<ParentRegisterActivity> task) {
        this.countdownTask = task;
    }

    @Override
    public void run() {
        CountdownTask<ParentRegisterActivity> task = this.countdownTask;
        task.activity.resendSeconds = task.activity.resendSeconds - 1;
        String txt = String.format(this.countdownTask.activity.getString(R.string.login_tips50), countdownTask.activity.resendSeconds + "");
        this.countdownTask.button.setText(txt);
        this.countdownTask.button.setTextColor(Color.parseColor("#646464"));
        if (this.countdownTask.activity.resendSeconds == 0) {
            this.countdownTask.button.setText(String.format(this.countdownTask.activity.getString(R.string.account_set_pair_get_again)));
            this.countdownTask.button.setEnabled(true);
            this.countdownTask.button.setTextColor(Color.parseColor("#4A90E2"));
            this.countdownTask.timer.cancel();
            // Resetting to countdownSeconds lets the next countdown start from the full length.
            this.countdownTask.activity.resendSeconds = this.countdownTask.activity.countdownSeconds;
        }
    }
}
