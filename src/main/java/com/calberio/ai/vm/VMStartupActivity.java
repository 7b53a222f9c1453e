/*
 * Splash screen for this section: it shows a full-screen layout under a transparent status bar,
 * waits 2000 ms on the main thread's handler, then opens VMIndexActivity and closes itself.
 * onDestroy removes the pending callback, so leaving early does not open the index screen
 * afterwards.
 */
package com.calberio.ai.vm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class VMStartupActivity extends BaseActivity {

    private final Handler handler = new Handler();

    private void setTransparentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void startPolling() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmstartup);
        setTopViewVisible(false);
        setBottomViewVisible(false);
        setTransparentStatusBar();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(context, VMIndexActivity.class));
                finish();
            }
        }, 2000);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removes all pending posts on this handler, including the delayed launch of
        // VMIndexActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
