package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: the school message inbox (AddFragActivity type 2): its rows, the keyword search, and the
 * unread rows on screen marked read on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImMessageFragmentTest {

    private SchoolServerSession server;
    private AddFragActivity activity;
    private ImMessageFragment inbox;

    @Before
    public void open() throws Exception {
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
        assertEquals(3, inbox.adapter.getCount());
        assertTrue(server.request("mobile/agenda/read").contains("ids=311,301,"));
        SchoolServerSession.waitUntil(() -> inbox.messages.optJSONObject(0).optInt("is_read") == 1
                && inbox.messages.optJSONObject(1).optInt("is_read") == 1);
    }

    @Test
    public void searchesWithTheTypedKeyword() throws Exception {
        ((EditText) inbox.getView().findViewById(R.id.search_edit)).setText("  sports ");
        inbox.getView().findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=sports"));
    }
}
