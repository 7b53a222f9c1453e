package com.calberio.ai.dreamstarter;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

/**
 * Dream Starter 模块界面
 *
 */
public class DreamStarterActivity extends BaseActivity {

    /**
     * Only inflates activity_dream_starter; this screen keeps no state or handlers of its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter);
    }
}
