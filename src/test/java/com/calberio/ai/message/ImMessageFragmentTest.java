package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.AddFragActivity;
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
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: the school message inbox (AddFragActivity type 2): its rows, the keyword search, and the
 * unread rows on screen marked read on the server; W2: on the parent's Messages tab, a meeting
 * card's join button asks whether the meeting has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ImMessageFragmentTest {

    private SchoolServerSession server;
    private AddFragActivity activity;
    private ImMessageFragment inbox;

    private void openInbox() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class).putExtra("activityType", 2);
        activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        inbox = (ImMessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SchoolServerSession.waitUntil(() -> inbox.messages != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsTheMessagesAndMarksTheVisibleUnreadOnesRead() throws Exception {
        openInbox();
        assertEquals(6, inbox.adapter.getCount());
        assertTrue(server.request("mobile/agenda/read").contains("ids=311,301,"));
        SchoolServerSession.waitUntil(() -> inbox.messages.optJSONObject(0).optInt("is_read") == 1
                && inbox.messages.optJSONObject(1).optInt("is_read") == 1);
    }

    @Test
    public void searchesWithTheTypedKeyword() throws Exception {
        openInbox();
        ((EditText) inbox.getView().findViewById(R.id.search_edit)).setText("  sports ");
        inbox.getView().findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=sports"));
    }

    @Test
    public void aMeetingCardsJoinButtonAsksWhetherTheMeetingHasStarted() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View messages = ScreenText.tab(main, 1);
        ListView rows = ((FullListView) messages.findViewById(R.id.listView)).getPrototype();
        View[] card = new View[1];
        SchoolServerSession.waitUntil(() -> (card[0] = ScreenText.row(rows, "Parents' evening is online this year")) != null);

        ScreenText.tap(card[0], "Join");
        assertTrue(server.request("mobile/message/get_meeting_status").contains("meetingId=m503"));
        SchoolServerSession.waitUntil(() -> ScreenText.dialogShows(main.getString(R.string.meeting_wait_tip)));
    }
}
