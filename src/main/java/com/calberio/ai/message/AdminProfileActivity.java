/*
 * Hosts a GroupClassFragment in fragment_container, flagged through its arguments with isGroup set
 * to true; the left navigation button closes the screen.
 */
package com.calberio.ai.message;

import android.os.Bundle;
import android.view.View;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class AdminProfileActivity extends BaseActivity {
    GroupClassFragment groupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_group);
        groupFragment = new GroupClassFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isGroup",true);
        groupFragment.setArguments(bundle);
        // Added without a back-stack entry, so Back finishes the activity.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,groupFragment).commit();


    }

    public void onLeftClick(View v){
        this.finish();
    }
}
