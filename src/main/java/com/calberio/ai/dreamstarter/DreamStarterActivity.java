package com.calberio.ai.dreamstarter;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.fragment.DreamStarterFragment;

/**
 * Dream Starter 模块界面
 *
 */
public class DreamStarterActivity extends BaseActivity {

    /**
     * Shows the Dream Starter tab (DreamStarterFragment) in activity_dream_starter; this screen
     * keeps no state or handlers of its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DreamStarterFragment()).commit();
        }
    }
}
