package com.calberio.ai.attendance;

import android.os.Bundle;

import com.calberio.ai.WebViewActivity;

/**
 * Web page of a study report or a life-history record: the "url" extra under the "title" extra.
 * "isBlue" asks for the coloured top bar.
 */
public class StudyReportWebActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("isBlue", false)) {
            getIntent().putExtra("topbar_color", true);
        }
        super.onCreate(savedInstanceState);
    }
}
