package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The school message inbox (AddFragActivity type 2) from the Functions tab: the user's own
 * rows, a keyword search that lists only the rows holding it, once, and the unread rows on screen marked
 * read on the server; on the parent's Messages tab, a meeting
 * card's join button asks whether the meeting has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ImMessageFragmentTest {

    private SchoolServerSession server;
    private AddFragActivity activity;
    private ImMessageFragment inbox;

    /** The student's inbox, from the app's start and the Functions tab's Messages. */
    private void openInbox() throws Exception {
        server = new SchoolServerSession();
        activity = Finger.function(Finger.start(server, "student1", "student123", 2, null), "Messages");
        inbox = (ImMessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SchoolServerSession.waitUntil(() -> inbox.messages != null);
    }

    /** Whether the inbox lists just the rows with these texts. */
    private boolean lists(String... texts) {
        ListView rows = ((FullListView) inbox.getView().findViewById(R.id.listView)).getPrototype();
        if (inbox.adapter.getCount() != texts.length) {
            return false;
        }
        for (String text : texts) {
            if (ScreenText.row(rows, text) == null) {
                return false;
            }
        }
        return true;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsTheStudentsOwnMessagesAndMarksTheVisibleUnreadOnesRead() throws Exception {
        openInbox();
        SchoolServerSession.waitUntil(() -> lists("Group: P4A", "Sports day reply slip", "Remember to bring your library books",
                "Swimming gala reply slip", "Museum visit consent"));
        // the agenda, the student's first tab, has read the day's homework and notice it showed:
        // the inbox marks the unread message it shows, and the three show read
        SchoolServerSession.waitUntil(() -> server.request("mobile/agenda/read").contains("ids=302,"));
        SchoolServerSession.waitUntil(() -> inbox.messages.optJSONObject(0).optInt("is_read") == 1
                && inbox.messages.optJSONObject(1).optInt("is_read") == 1 && inbox.messages.optJSONObject(2).optInt("is_read") == 1);
    }

    @Test
    public void aSearchListsOnlyTheMessagesHoldingTheKeywordOnce() throws Exception {
        openInbox();
        EditText search = inbox.getView().findViewById(R.id.search_edit);
        search.setText("  sports ");
        Finger.tap(Finger.view(activity, R.id.search_btn));
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=sports"));
        SchoolServerSession.waitUntil(() -> lists("Sports day reply slip"));
        // a swipe to the list's end asks for the rows after its one row: there are none
        ListView rows = ((FullListView) inbox.getView().findViewById(R.id.listView)).getPrototype();
        rows.scrollListBy(rows.getHeight());
        SchoolServerSession.waitUntil(() -> server.request("mobile/agenda/list").matches(".*keyword=sports.*count=1[,}].*|.*count=1[,}].*keyword=sports.*"));
        assertTrue(SchoolServerSession.answered());
        assertTrue(lists("Sports day reply slip"));

        search.setText("zzznothing");
        Finger.tap(Finger.view(activity, R.id.search_btn));
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=zzznothing"));
        SchoolServerSession.waitUntil(() -> lists());
    }

    @Test
    public void aMeetingCardsJoinButtonAsksWhetherTheMeetingHasStarted() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View messages = ScreenText.tab(main, 1);
        ListView rows = ((FullListView) messages.findViewById(R.id.listView)).getPrototype();
        View[] card = new View[1];
        SchoolServerSession.waitUntil(() -> (card[0] = Finger.row(rows, "Parents' evening is online this year")) != null);

        ScreenText.tap(card[0], "Join");
        assertTrue(server.request("mobile/message/get_meeting_status").contains("meetingId=m503"));
        SchoolServerSession.waitUntil(() -> ScreenText.dialogShows(main.getString(R.string.meeting_wait_tip)));
    }
}
