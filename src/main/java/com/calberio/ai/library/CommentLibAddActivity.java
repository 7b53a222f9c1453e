/*
 * Shows the comment-adding layout only; no input handling or requests are wired up in this
 * activity.
 */
package com.calberio.ai.library;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class CommentLibAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_lib_add);
    }
}
