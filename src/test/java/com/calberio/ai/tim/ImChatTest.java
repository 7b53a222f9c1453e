/*
 * Robolectric tests of the IM screens against a SchoolServerSession signed in as teacher1 for each
 * test. openInbox waits until the IM SDK is logged in as the given user. It then opens Chats from
 * MainActivity, dismisses the first-visit MsgDialog if it is showing, and waits for the expected
 * number of people. openChat clicks the named row and builds the started IMC2CChatActivity itself.
 * The first test signs in a second time as a parent, so openInbox("3001", 1) waits for the chat
 * login to switch. The other tests build the chat or search activity straight from an intent, or
 * drive the reply-hours screen from the inbox.
 */
package com.calberio.ai.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.RequestParams;
import com.tencent.imsdk.v2.V2TIMManager;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each user's IM inbox lists the user's own people, a message sent in a chat
 * opened from it reaches the other user's conversation, a chat reports its messages read when it
 * closes, searching people to chat with, and the teacher's reply hours with the auto-reply that
 * needs a text, shown again once saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ImChatTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        // Each test starts as the teacher, whose chat id ends in 1001.
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aMessageSentInAChatShowsInTheOtherUsersConversation() throws Exception {
        // The teacher's inbox lists three people, and the chat opened is with one of them.
        Activity chat = openChat(openInbox("1001", 3), "Wong Ka Yan");
        EditText input = find(chat, EditText.class);
        input.setText("Please bring the form.");
        // The send button stands beside the input.
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        // The first ListView in the chat holds its lines, each item a "Sender: text" string.
        ListView lines = find(chat, ListView.class);
        // The sent message reaches the list only after the send completes, so the count is polled.
        SchoolServerSession.waitUntil(() -> lines.getCount() == 1);
        assertEquals("Chan Tai Man: Please bring the form.", lines.getItemAtPosition(0));

        // the parent's own chats are with the teacher alone
        server.signIn("91234567", "parent123", 3, "852");
        // After the second sign-in the inbox belongs to user 3001, whose single person is the
        // teacher, and the same line must appear there.
        ListView received = find(openChat(openInbox("3001", 1), "Chan Tai Man"), ListView.class);
        SchoolServerSession.waitUntil(() -> received.getCount() == 1);
        assertEquals("Chan Tai Man: Please bring the form.", received.getItemAtPosition(0));
    }

    /**
     * Once the sign-in has logged the user in to the chat service, the user's chats from the
     * Functions tab's Chats (the first visit explains them first), once they list as many people.
     */
    private IMUserListActivity openInbox(String me, int people) {
        // The inbox is opened only after the chat service reports this user as logged in. After
        // the mid-test sign-in this means waiting for the login to switch.
        SchoolServerSession.waitUntil(() -> (RequestParams.getChatIdPrefix() + me).equals(V2TIMManager.getInstance().getLoginUser()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View functions = ScreenText.tab(main, 3);
        SchoolServerSession.waitUntil(() -> ScreenText.find(functions, "Chats") != null);
        ScreenText.tap(functions, "Chats");
        // The explanatory dialog appears only on a first visit, so it is confirmed only when it is
        // the latest dialog and still showing.
        if (ShadowDialog.getLatestDialog() instanceof MsgDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        }
        IMUserListActivity inbox = ScreenText.open(main, IMUserListActivity.class);
        ListView rows = rows(inbox);
        // Data rows only, not headers and footers, must equal the expected number of people.
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == people);
        return inbox;
    }

    private static ListView rows(IMUserListActivity inbox) {
        // The inbox's list lives in the first fragment the activity holds.
        return ((FullListView) inbox.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView)).getlisetView();
    }

    /** The chat with the person of the inbox. */
    private Activity openChat(IMUserListActivity inbox, String name) {
        ListView rows = rows(inbox);
        // Every adapter position is tried, including any headers or footers, so rows with no view
        // or no name_tv are skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView shown = row == null ? null : row.findViewById(R.id.name_tv);
            if (shown != null && name.equals(shown.getText().toString())) {
                row.performClick();
            }
        }
        // Robolectric records the started intent without launching it, so the chat activity is
        // built from that intent here.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(IMC2CChatActivity.class, open).setup().get();
    }

    /**
     * Returns the first view of the given type under the activity's decor view.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        return ScreenText.find(activity.getWindow().getDecorView(), type);
    }

    @Test
    public void aClosedChatReportsItsMessagesRead() throws Exception {
        // The chat is opened straight from an intent carrying the chat id and the message id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMC2CChatActivity.class)
                .putExtra("chatId", RequestParams.getChatIdPrefix() + "3001").putExtra("message_id", "502");
        ActivityController<IMC2CChatActivity> chat = Robolectric.buildActivity(IMC2CChatActivity.class, intent).setup();
        // Taking the activity through pause, stop and destroy closes it, and the read report sent
        // on close names user 3001 without the prefix, along with message 502.
        chat.pause().stop().destroy();
        assertTrue(server.request("mobile/im/msg_read").contains("userId=3001"));
        assertTrue(server.requests().contains("messageId=502"));
    }

    @Test
    public void searchesPeopleByKeyword() throws Exception {
        // The search runs on creation from the keyword extra, with no typing needed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImSearchActivity.class)
                .putExtra("keyword", "Wong").putExtra("messageId", "502");
        ImSearchActivity search = Robolectric.buildActivity(ImSearchActivity.class, intent).setup().get();
        assertTrue(server.request("mobile/im/user_list").contains("keyword=Wong"));
        // The people found are listed under the contacts' heading.
        ListView people = search.findViewById(R.id.user_listview);
        SchoolServerSession.waitUntil(() -> people.getAdapter().getCount() == 2);
        View first = people.getAdapter().getView(0, null, people);
        assertEquals("Wong Ka Yan", ((TextView) first.findViewById(R.id.name_tv)).getText().toString());
        // The first row also carries the contacts heading above the people found.
        assertEquals(search.getString(R.string.im_contacts), ((TextView) first.findViewById(R.id.item_title_tv)).getText().toString());
    }

    @Test
    public void anAutoReplyIsSavedOnlyWithItsTextAndShowsWhenTheHoursOpenAgain() throws Exception {
        IMUserListActivity inbox = openInbox("1001", 3);
        inbox.findViewById(R.id.replytime_btn).performClick();
        ManageReplytimeActivity activity = ScreenText.open(inbox, ManageReplytimeActivity.class);
        EditText text = activity.findViewById(R.id.auto_edit);
        // The screen first loads the saved auto-reply text, so editing waits for it to show.
        SchoolServerSession.waitUntil(() -> text.getText().toString().equals("I will answer during school hours."));

        text.setText("");
        // Saving with an empty text must not send a save request. settle lets any pending work
        // finish before the recorded requests are checked.
        activity.findViewById(R.id.right_btn).performClick();
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/im/save_user_reply_setting"));

        text.setText("Back on Monday.");
        activity.findViewById(R.id.right_btn).performClick();
        String saved = server.request("mobile/im/save_user_reply_setting");
        assertTrue(saved.contains("hasAutoReply=1"));
        assertTrue(saved.contains("autoReplyContent=Back on Monday."));
        // The saved setting turns the auto-reply on and keeps weekdays 1 to 5.
        assertTrue(saved.contains("weeks=[1,2,3,4,5]"));
        // The screen closes itself after a successful save.
        SchoolServerSession.waitUntil(activity::isFinishing);

        inbox.findViewById(R.id.replytime_btn).performClick();
        EditText again = ScreenText.open(inbox, ManageReplytimeActivity.class).findViewById(R.id.auto_edit);
        // Reopened, the screen loads the text just saved.
        SchoolServerSession.waitUntil(() -> again.getText().toString().equals("Back on Monday."));
    }
}
