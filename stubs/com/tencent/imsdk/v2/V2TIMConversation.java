// Stands in for the Tencent IM SDK's V2TIMConversation: one user's one-to-one conversation with another user.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the id, last message, pin flag and unread count are kept here, without the SDK class's
 * type, user id and show-name getters.
 */
public class V2TIMConversation {
    static final String C2C_PREFIX = "c2c_";

    private final String conversationID;
    final List<V2TIMMessage> messages = new ArrayList<>();
    boolean pinned;
    int unreadCount;

    V2TIMConversation(String userID) {
        this.conversationID = C2C_PREFIX + userID;
    }

    public String getConversationID() {
        return conversationID;
    }

    public V2TIMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
