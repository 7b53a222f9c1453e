package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 36 and 38: the video gallery's recommended page shows the school's new videos after the
 * home reply, and a tap on one opens it in the player; the phases are listed behind the title,
 * and a phase picked reloads the gallery for it.
 */
@RunWith(RobolectricTestRunner.class)
public class VodIndexActivityTest {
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
    public void theRecommendedPageListsNewVideosAndOpensOneInThePlayer() throws Exception {
        VodIndexActivity activity = Robolectric.buildActivity(VodIndexActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Telling the time") != null);
        assertTrue(server.requests().contains("/mobile/video/home"));
        assertTrue(ScreenText.find(root, "Mathematics") != null);

        ((View) ScreenText.find(root, "Telling the time").getParent().getParent().getParent()).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("vod-503", new JSONObject(player.getStringExtra("data")).optString("fileId"));
    }

    @Test
    public void aPhasePickedBehindTheTitleReloadsTheGalleryForIt() {
        VodIndexActivity activity = Robolectric.buildActivity(VodIndexActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/school/gradeList")
                && title.getText().toString().equals(activity.getString(R.string.eshop_all)));

        title.performClick();
        PopupWindow phases = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(phases.isShowing());
        ScreenText.find(phases.getContentView(), "Primary 3").performClick();
        assertEquals("Primary 3", title.getText().toString());
        SchoolServerSession.waitUntil(() -> server.requests().contains("phaseCode=P3"));
    }
}
