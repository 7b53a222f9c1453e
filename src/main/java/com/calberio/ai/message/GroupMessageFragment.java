package com.calberio.ai.message;

import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;

/**
 * One group's notices, opened from the group lists (AddFragActivity type 3 with "groupsId" and
 * "title"): NoticeListFragment2 for that group, with the group header showing its name.
 */
public class GroupMessageFragment extends NoticeListFragment2 {

    @Override
    public View createHeaderView() {
        View header = super.createHeaderView();
        ((TextView) header.findViewById(R.id.text_group_name)).setText(activity.getIntent().getStringExtra("title"));
        return header;
    }
}
