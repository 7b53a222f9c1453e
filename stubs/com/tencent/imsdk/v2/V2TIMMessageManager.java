// Stands in for the Tencent IM SDK's V2TIMMessageManager: creating, sending, reading and searching one-to-one messages.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMMessageManager {
    private final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMMessageManager() {
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    void removeAllListeners() {
        listeners.clear();
    }

    void notifyReceived(V2TIMMessage message) {
        for (V2TIMAdvancedMsgListener listener : listeners) listener.onRecvNewMessage(message);
    }

    public V2TIMMessage createTextMessage(String text) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, new V2TIMTextElem(text), null);
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, null, new V2TIMCustomElem(data));
    }

    /** Sends a message from the logged-in user to another user; pushInfo may be null. */
    public void sendMessage(V2TIMMessage message, String receiver, V2TIMOfflinePushInfo pushInfo,
                            V2TIMValueCallback<V2TIMMessage> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null || V2TIMManager.isEmpty(receiver) || message == null) {
            fail(callback, me == null ? V2TIMManager.ERR_NOT_LOGGED_IN : V2TIMManager.ERR_INVALID_PARAMETERS,
                    me == null ? "not logged in" : "a message and its receiver are required");
            return;
        }
        // The message never leaves this process. There is no progress callback and no message id
        // is returned, unlike the SDK's sendMessage, which also takes a group id, a priority and
        // an online-only flag.
        message.sender = me;
        message.userID = receiver;
        message.self = true;
        message.timestamp = System.currentTimeMillis() / 1000;
        if (pushInfo != null) message.offlinePushInfo = pushInfo;
        V2TIMMessage received = message.copyFor(receiver);
        boolean online = V2TIMManager.deliver(message, received, receiver);
        V2TIMManager.post(() -> {
            if (callback != null) callback.onSuccess(message);
            if (online) notifyReceived(received);
        });
    }

    /** The latest count messages of the logged-in user's conversation with userID, oldest first. */
    public void getC2CHistoryMessageList(String userID, int count, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        // Without the SDK's lastMsg argument, only the newest count messages can be fetched, never
        // an older page.
        List<V2TIMMessage> history;
        synchronized (V2TIMManager.class) {
            List<V2TIMMessage> all = V2TIMManager.conversation(me, userID).messages;
            history = new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
        }
        V2TIMManager.post(() -> callback.onSuccess(history));
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me != null) {
            synchronized (V2TIMManager.class) {
                V2TIMManager.conversation(me, userID).unreadCount = 0;
            }
        }
        V2TIMManager.post(() -> {
            if (callback == null) return;
            if (me == null) callback.onError(V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            else callback.onSuccess();
        });
    }

    /**
     * Finds the logged-in user's text messages holding every keyword (case ignored), grouped by
     * conversation, latest conversation first; the page and the total count are of conversations.
     */
    public void searchLocalMessages(V2TIMMessageSearchParam param, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMMessageSearchResultItem> items = new ArrayList<>();
        synchronized (V2TIMManager.class) {
            for (V2TIMConversation conversation : V2TIMManager.conversationsOf(me).values()) {
                List<V2TIMMessage> found = new ArrayList<>();
                for (V2TIMMessage message : conversation.messages) {
                    if (matches(message, param.keywordList)) found.add(message);
                }
                if (!found.isEmpty()) {
                    Collections.reverse(found);
                    items.add(new V2TIMMessageSearchResultItem(conversation.getConversationID(), found));
                }
            }
        }
        Collections.sort(items, (a, b) -> Long.compare(b.getMessageList().get(0).timestamp, a.getMessageList().get(0).timestamp));
        int from = Math.min(items.size(), param.pageIndex * param.pageSize);
        int to = Math.min(items.size(), from + param.pageSize);
        V2TIMMessageSearchResult result = new V2TIMMessageSearchResult(items.size(), new ArrayList<>(items.subList(from, to)));
        V2TIMManager.post(() -> callback.onSuccess(result));
    }

    private static boolean matches(V2TIMMessage message, List<String> keywords) {
        if (message.getElemType() != V2TIMMessage.V2TIM_ELEM_TYPE_TEXT || keywords == null || keywords.isEmpty()) {
            return false;
        }
        String text = message.getTextElem().getText();
        if (text == null) return false;
        text = text.toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (keyword == null || !text.contains(keyword.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private static void fail(V2TIMValueCallback<?> callback, int code, String desc) {
        V2TIMManager.post(() -> {
            if (callback != null) callback.onError(code, desc);
        });
    }
}
