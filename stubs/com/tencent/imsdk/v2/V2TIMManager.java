// Stands in for the Tencent IM SDK's V2TIMManager: the chat service can't be had, so one kept in this process replaces it.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Who is logged in, each user's conversations, and the messages waiting for a user who is not logged in. */
public class V2TIMManager {
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_NOT_LOGGED_IN = 6014;

    private static final V2TIMManager instance = new V2TIMManager();
    private static final V2TIMMessageManager messageManager = new V2TIMMessageManager();
    private static final V2TIMConversationManager conversationManager = new V2TIMConversationManager();

    /** Owner's user id to that owner's conversations by conversation id. */
    private static final Map<String, Map<String, V2TIMConversation>> conversations = new HashMap<>();
    /** Messages received by a user who was not logged in, handed to the listeners at that user's next login. */
    private static final Map<String, List<V2TIMMessage>> undelivered = new HashMap<>();
    private static String loginUser;
    private static Context application;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return messageManager;
    }

    public static V2TIMConversationManager getConversationManager() {
        return conversationManager;
    }

    /** The service lives as long as the app's run: a new application starts it empty, with no listener. */
    public boolean initSDK(Context context, int sdkAppID) {
        Context app = context.getApplicationContext();
        synchronized (V2TIMManager.class) {
            if (app != application) {
                application = app;
                conversations.clear();
                undelivered.clear();
                loginUser = null;
                messageManager.removeAllListeners();
            }
        }
        return true;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (isEmpty(userID) || isEmpty(userSig)) {
            post(() -> {
                if (callback != null) callback.onError(ERR_INVALID_PARAMETERS, "userID and userSig are required");
            });
            return;
        }
        List<V2TIMMessage> pending;
        synchronized (V2TIMManager.class) {
            loginUser = userID;
            pending = undelivered.remove(userID);
        }
        post(() -> {
            if (callback != null) callback.onSuccess();
            if (pending != null) {
                for (V2TIMMessage message : pending) messageManager.notifyReceived(message);
            }
        });
    }

    public void logout(V2TIMCallback callback) {
        synchronized (V2TIMManager.class) {
            loginUser = null;
        }
        post(() -> {
            if (callback != null) callback.onSuccess();
        });
    }

    public String getLoginUser() {
        synchronized (V2TIMManager.class) {
            return loginUser;
        }
    }

    /** Hands a message to its receiver's conversation; true when the receiver is logged in now. */
    static synchronized boolean deliver(V2TIMMessage sent, V2TIMMessage received, String receiver) {
        conversation(sent.sender, receiver).messages.add(sent);
        if (receiver.equals(sent.sender)) {
            return false;
        }
        V2TIMConversation theirs = conversation(receiver, sent.sender);
        theirs.messages.add(received);
        theirs.unreadCount++;
        if (receiver.equals(loginUser)) {
            return true;
        }
        List<V2TIMMessage> queue = undelivered.get(receiver);
        if (queue == null) {
            queue = new ArrayList<>();
            undelivered.put(receiver, queue);
        }
        queue.add(received);
        return false;
    }

    /** The owner's conversation with the other user, created when missing. */
    static synchronized V2TIMConversation conversation(String owner, String userID) {
        Map<String, V2TIMConversation> mine = conversationsOf(owner);
        V2TIMConversation conversation = mine.get(V2TIMConversation.C2C_PREFIX + userID);
        if (conversation == null) {
            conversation = new V2TIMConversation(userID);
            mine.put(conversation.getConversationID(), conversation);
        }
        return conversation;
    }

    static synchronized Map<String, V2TIMConversation> conversationsOf(String owner) {
        Map<String, V2TIMConversation> mine = conversations.get(owner);
        if (mine == null) {
            mine = new HashMap<>();
            conversations.put(owner, mine);
        }
        return mine;
    }

    /** Callbacks arrive on the main thread, after the call has returned. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
