package com.calberio.ai.tim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.message.PartServer;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 16, 18 and 19: a chat that reports its messages read when it closes, searching people to
 * chat with, and the teacher's reply hours with the auto-reply that needs a text.
 */
@RunWith(RobolectricTestRunner.class)
public class ImChatTest {

    private PartServer server;

    @Before
    public void start() throws Exception {
        server = new PartServer("teacher1", "teacher123", 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aClosedChatReportsItsMessagesRead() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMC2CChatActivity.class)
                .putExtra("chatId", RequestParams.getChatIdPrefix() + "3001").putExtra("message_id", "502");
        ActivityController<IMC2CChatActivity> chat = Robolectric.buildActivity(IMC2CChatActivity.class, intent).setup();
        chat.pause().stop().destroy();
        server.waitForRequest("/mobile/im/msg_read");
        assertTrue(server.requests().contains("userId=3001"));
        assertTrue(server.requests().contains("messageId=502"));
    }

    @Test
    public void searchesPeopleByKeyword() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImSearchActivity.class)
                .putExtra("keyword", "Wong").putExtra("messageId", "502");
        Robolectric.buildActivity(ImSearchActivity.class, intent).setup();
        server.waitForRequest("/mobile/im/user_list");
        assertTrue(server.requests().contains("keyword=Wong"));
    }

    @Test
    public void anAutoReplyIsSavedOnlyWithItsText() throws Exception {
        ManageReplytimeActivity activity = Robolectric.buildActivity(ManageReplytimeActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.auto_edit);
        PartServer.waitUntil(() -> text.getText().toString().equals("I will answer during school hours."));

        text.setText("");
        activity.findViewById(R.id.right_btn).performClick();
        PartServer.settle();
        assertFalse(server.requests().contains("/mobile/im/save_user_reply_setting"));

        text.setText("Back on Monday.");
        activity.findViewById(R.id.right_btn).performClick();
        server.waitForRequest("/mobile/im/save_user_reply_setting");
        String saved = server.requests().substring(server.requests().indexOf("/mobile/im/save_user_reply_setting"));
        assertTrue(saved.contains("hasAutoReply=1"));
        assertTrue(saved.contains("autoReplyContent=Back on Monday."));
        assertTrue(saved.contains("weeks=[1,2,3,4,5]"));
        PartServer.waitUntil(activity::isFinishing);
    }
}
