/*
 * A shell screen: all list behaviour lives in the fragment it adds, and the activity reads no
 * intent extras and sets no result.
 */
package com.calberio.ai.message;

import android.os.Bundle;
import android.view.View;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

/**
 * Hosts only a NoticeListFragment built with newInstance(PAGE_TYPE_SEARCH) in fragment_container. The back button
 * just finishes the activity.
 */
public class NoticeApprovalActivity extends BaseActivity {
    /**
     * Assigned when the fragment is added; nothing else in this class reads it.
     */
    NoticeListFragment listFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_approval);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listFragment = NoticeListFragment.newInstance(NoticeListFragment.PAGE_TYPE_SEARCH);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, listFragment)
                .commit();

    }
}
