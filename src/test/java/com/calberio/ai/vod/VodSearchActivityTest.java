package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
 * Job 37: a search sends its words to the server, lists the videos found, and a result opens in
 * the player.
 */
@RunWith(RobolectricTestRunner.class)
public class VodSearchActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theWordsGoToTheServerAndAResultOpens() throws Exception {
        VodSearchActivity activity = Robolectric.buildActivity(VodSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit)).setText(" water ");
        activity.findViewById(R.id.search_btn).performClick();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "The water cycle") != null);
        assertTrue(server.requests().contains("keyword=water"));

        ((View) ScreenText.find(root, "The water cycle").getParent().getParent().getParent()).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("vod-504", new JSONObject(player.getStringExtra("data")).optString("fileId"));
    }
}
