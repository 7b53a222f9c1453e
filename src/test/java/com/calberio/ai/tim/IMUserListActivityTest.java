/*
 * Robolectric tests that drive the teacher's replies list for message 502 against a
 * SchoolServerSession that signs in as teacher1 before each test and is stopped after it. Most
 * tests reach the list through openFromTheMessage, which goes from a new MainActivity to the
 * message card's reply bar. rowsOf and shown count only data rows, leaving out header and footer
 * views. The tests check both the requests recorded by the server (user_list, end_message_im,
 * get_users, user_context_list) and what the screens show: row order after a pin broadcast, the
 * reply expiry date before and after ending, search results, and chat records.
 */
package com.calberio.ai.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.tim.fragment.GroupListFragment;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The replies to the teacher's message, opened from its card (all / by identity / by
 * group), a chat opened from them, pinning, ending the replies, and the chat records searched by
 * name; the people who replied searched, only those named found (the IM inbox is
 * ImChatTest's way to a chat).
 */
@RunWith(RobolectricTestRunner.class)
public class IMUserListActivityTest {

    /**
     * The Robolectric application, used to read the activity a tap started and to send the
     * pinned-state broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        // Every test here works on the replies to one of this teacher's messages, so each test
        // starts from this account.
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        // @After runs even when a test fails, so the session is always stopped.
        server.stop();
    }

    /**
     * The list of replies to the teacher's message that allows them, opened from its card: the
     * Functions tab's Messages, the card's reply bar.
     */
    private IMUserListActivity openFromTheMessage() {
        // A new MainActivity is built on each call, so the second call in the ending test reads
        // the card again from the server instead of reusing earlier screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab at index 3 is the Functions tab, where the Messages entry appears once the grid
        // has loaded.
        View functions = ScreenText.tab(main, 3);
        SchoolServerSession.waitUntil(() -> ScreenText.find(functions, "Messages") != null);
        // the grid is built again on the reminders' reply
        SchoolServerSession.answered();
        ScreenText.tap(functions, "Messages");
        AddFragActivity messages = ScreenText.open(main, AddFragActivity.class);
        // Cards are read from the ListView returned by getPrototype, the list that the
        // FullListView wraps.
        ListView cards = ((FullListView) messages.findViewById(R.id.listView)).getPrototype();
        View[] card = new View[1];
        // The one-element array lets the polled lambda keep the row it found, because a lambda
        // cannot assign a local variable.
        SchoolServerSession.waitUntil(() -> (card[0] = ScreenText.row(cards, "Remember to bring your library books")) != null);
        // Clicking the reply bar starts IMUserListActivity, and ScreenText.open returns the
        // activity started from the messages screen.
        card[0].findViewById(R.id.im_reply_layout).performClick();
        return ScreenText.open(messages, IMUserListActivity.class);
    }

    private ListView rowsOf(Fragment page) {
        ListView rows = ((FullListView) page.getView().findViewById(R.id.listView)).getlisetView();
        // The wait ends only when the list has three people, not counting headers and footers, so
        // callers check the order of a complete list.
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3);
        return rows;
    }

    private String nameAt(ListView rows, int position) {
        // A fresh row view is inflated at an adapter position, which counts any header views,
        // unlike the counts in rowsOf.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.name_tv)).getText().toString();
    }

    @Test
    public void listsWhoRepliedOpensAChatAndKeepsPinnedPeopleFirst() throws Exception {
        // The first fragment the activity holds is the page whose rows are checked here.
        ListView rows = rowsOf(openFromTheMessage().getSupportFragmentManager().getFragments().get(0));
        // server.request gives the recorded user_list request, which must carry the message's id.
        assertTrue(server.request("mobile/im/user_list").contains("messageId=502"));
        assertEquals("Wong Ka Yan", nameAt(rows, 0));

        // Clicking the first row starts the one-to-one chat, whose intent carries the person's
        // chat id (prefix plus 3001) and message id 502.
        rows.getAdapter().getView(0, null, rows).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(IMC2CChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(RequestParams.getChatIdPrefix() + "3001", chat.getStringExtra("chatId"));
        assertEquals("502", chat.getStringExtra("message_id"));

        // The broadcast pins user 1002. setPackage restricts delivery to this app's receivers, and
        // the list then moves that person to position 0, so the former first row becomes position
        // 1.
        app.sendBroadcast(new Intent("RESULT_PINNED_STATE").setPackage(app.getPackageName())
                .putExtra("userId", RequestParams.getChatIdPrefix() + "1002").putExtra("isPinned", true));
        // The list reorders after the broadcast is received, so the new order is polled rather
        // than checked at once.
        SchoolServerSession.waitUntil(() -> nameAt(rows, 0).equals("Lee Ka Yan"));
        assertEquals("Wong Ka Yan", nameAt(rows, 1));
    }

    /** The end of the replies and the search of the people who replied, from the same list. */
    @Test
    public void theRepliesAreEndedAndThePeopleWhoRepliedSearched() throws Exception {
        IMUserListActivity replies = openFromTheMessage();
        // Before ending, the expiry is today plus 15 days, formatted by LocalDate as yyyy-MM-dd.
        assertEquals(replies.getString(R.string.im_reply_expire_on, java.time.LocalDate.now().plusDays(15).toString()),
                ((TextView) replies.findViewById(R.id.valid_date_tv)).getText().toString());
        // right_btn only opens a confirmation dialog. The end_message_im request is sent only
        // after confirm_btn is clicked.
        replies.findViewById(R.id.right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(server.request("mobile/im/end_message_im").contains("messageId=502"));
        // the list of replies reloads once they are ended
        assertTrue(SchoolServerSession.answered());

        // The tab is found by its label text, not by its index.
        ScreenText.tap(replies.findViewById(R.id.tab_layout), replies.getString(R.string.im_tab_identity));
        Fragment identities = ScreenText.fragment(replies, GroupListFragment.class);
        // The search field is a row of the identity page's list, found by its "Search" text.
        View search = ScreenText.row(((FullListView) identities.getView().findViewById(R.id.listView)).getlisetView(), "Search");
        ((EditText) search.findViewById(R.id.search_edit)).setText("Wong");
        search.findViewById(R.id.search_btn).performClick();
        ImSearchActivity found = ScreenText.open(replies, ImSearchActivity.class);
        // The first check makes sure a user_list request has been recorded before the keyword in
        // the latest one is read.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/im/user_list") && server.request("mobile/im/user_list").contains("keyword=Wong"));
        ListView people = found.findViewById(R.id.user_listview);
        // Exactly two people match "Wong", and they are listed in the order asserted below.
        SchoolServerSession.waitUntil(() -> people.getAdapter().getCount() == 2);
        assertEquals("Wong Ka Yan", ((TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.name_tv)).getText().toString());
        assertEquals("Wong Siu Ming", ((TextView) people.getAdapter().getView(1, null, people).findViewById(R.id.name_tv)).getText().toString());

        // a name no one has finds no one
        ((EditText) found.findViewById(R.id.search_edit)).setText("zzznothing");
        found.findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=zzznothing"));
        // A keyword that matches no one must empty the list, not leave the earlier results.
        SchoolServerSession.waitUntil(() -> people.getAdapter().getCount() == 0);
        // blank words, tapped or sent from the keyboard, start no search and leave no loading over the screen
        ((EditText) found.findViewById(R.id.search_edit)).setText("  ");
        found.findViewById(R.id.search_btn).performClick();
        ((EditText) found.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No loading dialog may stay open after either blank attempt, which shows that no search
        // started.
        assertNull(shadowOf(found).getDialogById(BaseActivity.DIALOG_LOADING));

        // the message's card, read again, has its replies closed from today
        IMUserListActivity again = openFromTheMessage();
        // Once the replies have ended, the reopened card shows today as the expiry date.
        assertEquals(again.getString(R.string.im_reply_expire_on, java.time.LocalDate.now().toString()),
                ((TextView) again.findViewById(R.id.valid_date_tv)).getText().toString());
    }

    /**
     * From the app's start: a chat message written to a parent who replied is found by a
     * word of it from the replies' search, under the parent's name.
     */
    @Test
    public void aChatMessageFoundByAWordShowsWhoItIsWith() throws Exception {
        // Finger.start goes through the app's start with the same account the session already
        // signed in with.
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AddFragActivity messages = Finger.function(main, "Messages");
        // Finger.beside finds the reply bar next to the card's text, as a user would see it.
        Finger.tap(Finger.beside(Finger.shown(messages, "Remember to bring your library books"), R.id.im_reply_layout));
        IMUserListActivity replies = Finger.next(messages);
        Finger.tap(replies, "Wong Ka Yan");
        IMC2CChatActivity chat = Finger.next(replies);
        EditText input = ScreenText.find(chat.getWindow().getDecorView(), EditText.class);
        input.setText("Please return the library books on Friday.");
        Finger.tap(chat, "Send");
        // The input is cleared once the message has gone out, so an empty field means the send
        // finished.
        SchoolServerSession.waitUntil(() -> input.getText().length() == 0);
        chat.finish();
        // Returning from the finished chat brings the replies screen to the front again, ready for
        // the search.
        Finger.back(replies, chat);

        Finger.tap(replies, replies.getString(R.string.im_tab_identity));
        TextView searchButton = Finger.shown(replies, "Search");
        ((EditText) ((View) searchButton.getParent()).findViewById(R.id.search_edit)).setText("books");
        Finger.tap(searchButton);
        ImSearchActivity found = Finger.next(replies);
        // The search looks up its chat partners through get_users, and the request names user 3001
        // in JSON.
        assertTrue(server.request("mobile/im/get_users").contains("\"userId\":\"3001\""));
        // The name is read from the same row as the found message, which ties the message to its
        // partner.
        TextView sender = Finger.beside(Finger.shown(found, "Please return the library books on Friday."), R.id.name_tv);
        assertEquals("Wong Ka Yan", sender.getText().toString());
    }

    /** The chat records, opened from the list of replies, searched by a name and opened. */
    @Test
    public void theChatRecordsAreSearchedByNameAndOneShowsThePairsMessages() throws Exception {
        IMUserListActivity replies = openFromTheMessage();
        View records = replies.findViewById(R.id.record_btn);
        // The records button is polled until it becomes visible, and only then clicked.
        SchoolServerSession.waitUntil(() -> records.getVisibility() == View.VISIBLE);
        records.performClick();
        ConversationRecordListAcitivty list = ScreenText.open(replies, ConversationRecordListAcitivty.class);
        ListView rows = ((FullListView) list.findViewById(R.id.listView)).getlisetView();
        // Before any search, two conversations are listed.
        SchoolServerSession.waitUntil(() -> shown(rows) == 2);

        // Position 0 is the header holding the search field, which shown() leaves out of its
        // count.
        View header = rows.getAdapter().getView(0, null, rows);
        EditText search = header.findViewById(R.id.search_edit);
        search.setText("Lam");
        header.findViewById(R.id.search_btn).performClick();
        // Waiting for the request first means the count checked next belongs to this keyword's
        // answer, not the previous list.
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=Lam"));
        SchoolServerSession.waitUntil(() -> shown(rows) == 1 && ScreenText.row(rows, "Lam Chi Keung") != null);
        search.setText("zzznothing");
        header.findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=zzznothing"));
        SchoolServerSession.waitUntil(() -> shown(rows) == 0);

        search.setText("Wong");
        header.findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> shown(rows) == 1 && ScreenText.row(rows, "Wong Ka Yan") != null);
        ScreenText.row(rows, "Wong Ka Yan").performClick();
        ConversationRecordDetailActivity detail = ScreenText.open(list, ConversationRecordDetailActivity.class);
        // The detail is loaded for the signed-in teacher's id, 1001.
        assertTrue(server.request("mobile/im/user_context_list").contains("sendUserId=1001"));
        ListView lines = ((FullListView) detail.findViewById(R.id.listView)).getlisetView();
        SchoolServerSession.waitUntil(() -> shown(lines) == 2);
        TextView first = lines.getAdapter().getView(0, null, lines).findViewById(R.id.title_tv);
        // Each line shows the sender's name, a colon and the text.
        assertEquals("Chan Tai Man: Will Siu Ming join the sports day?", first.getText().toString());
    }

    /**
     * Adapter count minus header and footer views, giving only the data rows; for example 4 with
     * one header and one footer gives 2.
     */
    private static int shown(ListView rows) {
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }
}
