// Stands in for TUIChat's TUIC2CChatActivity: a plain one-to-one chat screen over the IM stand-in, built in code.
package com.tencent.qcloud.tuikit.tuichat.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Shows the conversation with the user in the "chatId" extra, titled with "chatName". A message sent
 * here carries the "im_push" extra as "imPush" in its cloud data, and its text as the notice text.
 * Pinning the conversation broadcasts RESULT_PINNED_STATE with "userId" and "isPinned".
 */
public class TUIC2CChatActivity extends Activity {
    /**
     * Only the latest 100 messages are loaded, once, when the screen opens; TUIKit's chat screen
     * loads older history page by page as the list scrolls, so older messages never appear in this
     * stub.
     */
    private static final int HISTORY_COUNT = 100;
    private String chatId;
    private ArrayAdapter<String> adapter;
    private EditText input;
    private CheckBox pinBox;

    private final V2TIMAdvancedMsgListener receiver = new V2TIMAdvancedMsgListener() {
        @Override
        public void onRecvNewMessage(V2TIMMessage msg) {
            if (chatId != null && chatId.equals(msg.getUserID())) {
                show(msg);
                V2TIMManager.getMessageManager().markC2CMessageAsRead(chatId, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getIntent().getStringExtra("chatId");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("chatName"));
        title.setTextSize(18);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pinBox = new CheckBox(this);
        pinBox.setText("Pin");
        pinBox.setEnabled(false);
        header.addView(pinBox);
        root.addView(header);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The input bar has only a text field and a send button; TUIKit's screen also offers
        // emoji, image, voice and file input.
        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        bar.addView(send);
        root.addView(bar);
        setContentView(root);

        if (chatId == null) {
            return;
        }
        V2TIMManager.getMessageManager().addAdvancedMsgListener(receiver);
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(chatId, HISTORY_COUNT, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                for (V2TIMMessage message : messages) show(message);
                V2TIMManager.getMessageManager().markC2CMessageAsRead(chatId, null);
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(TUIC2CChatActivity.this, desc, Toast.LENGTH_SHORT).show();
            }
        });
        V2TIMManager.getConversationManager().getConversation("c2c_" + chatId, new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation conversation) {
                pinBox.setChecked(conversation.isPinned());
                pinBox.setEnabled(true);
                pinBox.setOnCheckedChangeListener((button, checked) -> pin(checked));
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (chatId == null || text.isEmpty()) {
            return;
        }
        V2TIMMessage message = V2TIMManager.getMessageManager().createTextMessage(text);
        try {
            message.setCloudCustomData(new JSONObject().put("imPush", getIntent().getIntExtra("im_push", 0)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        V2TIMOfflinePushInfo pushInfo = new V2TIMOfflinePushInfo();
        pushInfo.setDesc(text);
        V2TIMManager.getMessageManager().sendMessage(message, chatId, pushInfo, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage sent) {
                input.setText("");
                show(sent);
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(TUIC2CChatActivity.this, desc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void pin(boolean pinned) {
        V2TIMManager.getConversationManager().pinConversation("c2c_" + chatId, pinned, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                sendBroadcast(new Intent("RESULT_PINNED_STATE").setPackage(getPackageName())
                        .putExtra("userId", chatId).putExtra("isPinned", pinned));
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(TUIC2CChatActivity.this, desc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each message becomes one plain line of sender name and text, a custom message shows its raw
     * data and any other kind shows empty text, where TUIKit draws a bubble for each message kind.
     */
    private void show(V2TIMMessage message) {
        String name = message.isSelf() ? getIntent().getStringExtra("mine_name") : getIntent().getStringExtra("chatName");
        String text = message.getTextElem() != null ? message.getTextElem().getText()
                : message.getCustomElem() != null ? new String(message.getCustomElem().getData()) : "";
        adapter.add((name == null ? "" : name) + ": " + text);
    }

    @Override
    protected void onDestroy() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(receiver);
        super.onDestroy();
    }
}
