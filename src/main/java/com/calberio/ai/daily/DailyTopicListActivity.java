/*
 * Hosts a DailyTopicFragment after copying three intent extras into the fragment class's static
 * fields, then adds the fragment to the container.
 */
package com.calberio.ai.daily;

import android.graphics.Color;
import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class DailyTopicListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work2);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        // These are static fields rather than fragment arguments, so they must be set before the
        // fragment is created. A later launch overwrites them, and missing booleans become false.
        DailyTopicFragment.title = getIntent().getStringExtra("title");
        DailyTopicFragment.usesCache = getIntent().getBooleanExtra("isoneme",false);
        DailyTopicFragment.forceRefresh = getIntent().getBooleanExtra("isshowhot",false);
        DailyTopicFragment dailyTopicFragment = new DailyTopicFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,dailyTopicFragment).commit();
    }
}
