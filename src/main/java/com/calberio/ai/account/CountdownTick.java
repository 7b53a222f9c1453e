/*
 * Runs one second of the BindParentActivity resend countdown on the UI thread. It lowers
 * remainingSeconds and shows it on the button. At 0 it cancels the timer, restores the button's
 * text, colour, background and enabled state, and resets remainingSeconds to countdownSeconds.
 */
package com.calberio.ai.account;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.calberio.ai.R;

class CountdownTick implements Runnable {
    final CountdownTask<BindParentActivity> task;

    CountdownTick(final CountdownTask<BindParentActivity> task) {
        this.task= task;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void run() {
        task.activity.remainingSeconds--;
        task.button.setText(String.format(task.activity.getString(R.string.login_tips47), ""+task.activity.remainingSeconds));
        if(task.activity.remainingSeconds==0) {
            task.button.setText(String.format(task.activity.getString(R.string.login_tips48), ""));
            task.button.setTextColor(Color.WHITE);
            task.timer.cancel();
            task.button.setEnabled(true);
            task.button.setBackgroundResource(R.drawable.loginbtn_teacher_selector);
            task.activity.remainingSeconds = task.activity.countdownSeconds;
        }
    }
}
