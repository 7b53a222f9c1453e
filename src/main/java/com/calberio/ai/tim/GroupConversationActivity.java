/*
 * Hosts a group conversation: the header shows the title and member count from the launching
 * intent, and the message list is a ConversationListFragment built from other intent extras.
 */
package com.calberio.ai.tim;

import android.os.Bundle;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.tim.fragment.ConversationListFragment;

public class GroupConversationActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_conversation);
        initView();
        // userType defaults to 0 when its extra is absent, while the string extras pass through as
        // given and are null when missing.
        ConversationListFragment chatFragment =  ConversationListFragment.newInstance(getIntent().getStringExtra("messageId"),
                getIntent().getStringExtra("groupId"),getIntent().getIntExtra("userType",0),getIntent().getStringExtra("replyEndDate"),getIntent().getStringExtra("replyConfigJson"));
        // commitAllowingStateLoss lets the replace go ahead even if state was already saved, at
        // the cost that it may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment,chatFragment).commitAllowingStateLoss();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> GroupConversationActivity.this.finish());
        ((TextView)findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("title"));
        ((TextView)findViewById(R.id.num_tv)).setText(String.format(getString(R.string.im_total_people), getIntent().getStringExtra("memberCount")));
    }
}
