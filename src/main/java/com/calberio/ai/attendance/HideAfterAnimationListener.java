/*
 * Hides a view two seconds after its animation ends: onAnimationEnd sets the activity's
 * animationEnded flag and posts a delayed runnable, which hides the view and clears its animation
 * only if the flag is still true when it runs, so a reset of the flag in between keeps the view
 * shown.
 */
package com.calberio.ai.attendance;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

class HideAfterAnimationListener implements Animation.AnimationListener
{
    final AttendanceActivity activity;
    final View view;

    HideAfterAnimationListener(final AttendanceActivity activity, final View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        activity.animationEnded = true;
        // new Handler() uses the calling thread's looper, the one that delivered this animation
        // callback, so the runnable touches the view on that same thread.
        new Handler().postDelayed(new HideViewRunnable(this), 2000L);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    private static class HideViewRunnable implements Runnable
    {
        final HideAfterAnimationListener listener;

        HideViewRunnable(final HideAfterAnimationListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void run()
        {
            if (listener.activity.animationEnded)
            {
                listener.view.setVisibility(View.GONE);
                listener.view.clearAnimation();
            }
        }
    }
}
