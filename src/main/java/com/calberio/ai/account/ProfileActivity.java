/*
 * Sets the activity_profile layout and calls setTopPaddingHeight with a blue color; nothing else
 * happens on creation.
 */
package com.calberio.ai.account;

import android.graphics.Color;
import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class ProfileActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTopPaddingHeight(Color.parseColor("#4A90E2"));
    }
}
