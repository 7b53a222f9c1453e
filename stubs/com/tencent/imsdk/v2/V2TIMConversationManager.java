// Stands in for the Tencent IM SDK's V2TIMConversationManager: the logged-in user's conversations and their pinned flags.
package com.tencent.imsdk.v2;

public class V2TIMConversationManager {
    V2TIMConversationManager() {
    }

    /** A conversation with no message yet answers with no last message. */
    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        // Only "c2c_" ids are accepted here. Group conversation ids, which the SDK also takes,
        // fail with the invalid-parameters error instead.
        if (me == null || conversationID == null || !conversationID.startsWith(V2TIMConversation.C2C_PREFIX)) {
            V2TIMManager.post(() -> callback.onError(me == null ? V2TIMManager.ERR_NOT_LOGGED_IN
                    : V2TIMManager.ERR_INVALID_PARAMETERS, me == null ? "not logged in" : "not a one-to-one conversation id"));
            return;
        }
        V2TIMConversation stored;
        synchronized (V2TIMManager.class) {
            stored = V2TIMManager.conversationsOf(me).get(conversationID);
        }
        V2TIMConversation conversation = stored != null ? stored
                : new V2TIMConversation(conversationID.substring(V2TIMConversation.C2C_PREFIX.length()));
        V2TIMManager.post(() -> callback.onSuccess(conversation));
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        // Pinning has the same one-to-one limit: a group conversation id is refused here, unlike
        // in the SDK.
        if (me == null || conversationID == null || !conversationID.startsWith(V2TIMConversation.C2C_PREFIX)) {
            V2TIMManager.post(() -> {
                if (callback != null) callback.onError(me == null ? V2TIMManager.ERR_NOT_LOGGED_IN
                        : V2TIMManager.ERR_INVALID_PARAMETERS, me == null ? "not logged in" : "not a one-to-one conversation id");
            });
            return;
        }
        synchronized (V2TIMManager.class) {
            V2TIMManager.conversation(me, conversationID.substring(V2TIMConversation.C2C_PREFIX.length())).pinned = isPinned;
        }
        V2TIMManager.post(() -> {
            if (callback != null) callback.onSuccess();
        });
    }
}
