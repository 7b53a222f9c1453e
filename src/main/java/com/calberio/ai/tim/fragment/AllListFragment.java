package com.calberio.ai.tim.fragment;

/**
 * My IM inbox ("IM main"): every person I chat with, not tied to one message.
 */
public class AllListFragment extends ConversationListFragment {

    public static AllListFragment newInstance() {
        return withArguments(new AllListFragment(), null, null, 0, null, null);
    }

    /** Reloads the inbox, e.g. after a chat was pinned. */
    public void refreshList() {
        refresh();
    }
}
