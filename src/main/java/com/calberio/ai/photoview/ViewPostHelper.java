/*
 * Runs a Runnable on the view's next animation frame through View.postOnAnimation, which needs API
 * 16.
 */
package com.calberio.ai.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ViewPostHelper {

    public static void postOnAnimationCompat(View view,
                                             Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
