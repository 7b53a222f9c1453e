/*
 * Builds the video message screen after signing in as the teacher, then waits for the "Ms Chan
 * replied" message to load. It taps that message's see_detail_tv, then checks that the started
 * intent targets SuperPlayerActivity for video 503. It also checks that the read status update is
 * sent to the server.
 */
package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import com.calberio.ai.ScreenText;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An unread video message opens the video it is about and is marked read on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VodMessageActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aMessageOpensItsVideoAndIsMarkedRead() throws Exception {
        VodMessageActivity activity = Robolectric.buildActivity(VodMessageActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Messages load after setup, so the test waits for this one to show before tapping.
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Ms Chan replied") != null);

        // Finger.beside finds the see_detail_tv that belongs with this message's text.
        Finger.beside(ScreenText.find(root, "Ms Chan replied"), R.id.see_detail_tv).performClick();
        // Robolectric records the intent instead of starting the player, so it is read from the
        // activity's shadow.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("503", new JSONObject(player.getStringExtra("data")).optString("id"));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/video/message/update_msg_read_status"));
        assertTrue(server.requests().contains("6001"));
    }
}
