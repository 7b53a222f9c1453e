package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: a school message to a class, from the class's page, with its parents preselected from
 * the class's layers and replies allowed until a date; an empty text is not sent, and the message
 * sent shows among the teacher's messages with its replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewMessageActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aMessageWithRepliesGoesToTheClassAndShowsAmongTheTeachersMessages() throws Exception {
        // Functions, Classes and groups, then the class's page and its message button
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View functions = ScreenText.tab(main, 3);
        SchoolServerSession.waitUntil(() -> ScreenText.find(functions, "Classes and groups") != null);
        ScreenText.tap(functions, "Classes and groups");
        AdminProfileActivity groups = ScreenText.open(main, AdminProfileActivity.class);
        View shown = groups.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(shown, "P3A") != null);
        ScreenText.tap(shown, "P3A");
        GroupInfoActivity group = ScreenText.open(groups, GroupInfoActivity.class);
        group.findViewById(R.id.btn_add_msg).performClick();
        AddNewMessageActivity compose = ScreenText.open(group, AddNewMessageActivity.class);
        server.request("mobile/groups/layers");
        TextView recipients = compose.findViewById(R.id.text_activity);
        // the class's first audience it may send to, its parents
        SchoolServerSession.waitUntil(() -> recipients.getText().toString().startsWith("2"));

        // replies allowed until the date picked
        compose.findViewById(R.id.reply_switch_click).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(compose).getNextStartedActivityForResult();
        MessageReplySetActivity replies = Robolectric.buildActivity(MessageReplySetActivity.class, asked.intent).setup().get();
        replies.findViewById(R.id.reply_valid_layout).performClick();
        ScreenText.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), replies.getString(R.string.confirm));
        replies.findViewById(R.id.right_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(replies).getResultCode());
        shadowOf(compose).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(replies).getResultIntent());

        // onAddNewClick is the publish button's onClick handler in the layout.
        View publish = compose.findViewById(R.id.publish_btn);
        compose.onAddNewClick(publish);
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/message/send"));

        ((EditText) compose.findViewById(R.id.editview)).setText("Sports day on Friday.");
        compose.onAddNewClick(publish);
        String sent = server.request("mobile/message/send");
        assertTrue(sent, sent.contains("title=Sports day on Friday.") && sent.contains("groups_id=3") && sent.contains("hasReply=1"));
        String sentToast = compose.getString(R.string.addnew_msg_success);
        SchoolServerSession.waitUntil(() -> sentToast.equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes half a second after the reply.
        SchoolServerSession.waitUntil(compose::isFinishing);

        // the teacher's messages show it, with the bar of its replies
        ScreenText.tap(functions, "Messages");
        AddFragActivity messages = ScreenText.open(main, AddFragActivity.class);
        ListView cards = ((FullListView) messages.findViewById(R.id.listView)).getPrototype();
        View[] card = new View[1];
        SchoolServerSession.waitUntil(() -> (card[0] = ScreenText.row(cards, "Sports day on Friday.")) != null);
        assertEquals(View.VISIBLE, card[0].findViewById(R.id.im_reply_layout).getVisibility());
    }
}
