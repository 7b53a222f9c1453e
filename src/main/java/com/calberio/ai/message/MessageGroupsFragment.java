package com.calberio.ai.message;

import android.os.Bundle;

/**
 * The class and group lists as a page of their own (AddFragActivity type 4). isGroup makes a
 * group open its info page, as in AdminProfileActivity.
 */
public class MessageGroupsFragment extends GroupClassFragment {

    public MessageGroupsFragment(boolean isGroup, int fromActivityType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isGroup", isGroup);
        bundle.putInt("fromActivityType", fromActivityType);
        setArguments(bundle);
    }
}
