/*
 * Dims the given activity's whole window to half opacity by setting its layout alpha to 0.5 when
 * run.
 */
package com.calberio.ai.vod;

import android.view.WindowManager;

// 弹窗显示后使背景变暗
class DimWindowRunnable  implements Runnable {
    final VodIndexActivity activity;

    DimWindowRunnable(VodIndexActivity activity) {
        this.activity = activity;
    }

    public void run() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.5f;
        activity.getWindow().setAttributes(params);
    }
}
