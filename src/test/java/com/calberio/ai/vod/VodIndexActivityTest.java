/*
 * Robolectric tests for the video gallery, with a session that is created per test but not signed
 * in. The first test signs in by starting the app as the teacher and opening Videos from its
 * functions. It then checks the home request, the order of new videos and the file id handed to
 * the player. The second test signs in directly, builds the gallery, and picks a phase from the
 * popup behind the toolbar title.
 */
package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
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
 * The video gallery, opened from the teacher's Functions, shows the school's new
 * videos after the home reply, and a tap on one opens it in the player; the phases are listed
 * behind the title, and a phase picked reloads the gallery for it.
 */
@RunWith(RobolectricTestRunner.class)
public class VodIndexActivityTest {
    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        // This session is left signed out; each test signs in its own way.
        server = new SchoolServerSession();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theRecommendedPageListsNewVideosAndOpensOneInThePlayer() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        VodIndexActivity gallery = Finger.function(main, "Videos");
        Finger.shown(gallery, "New videos");
        // the newest video heads them
        assertTrue(SuperPlayerActivityTest.row(gallery, "Fractions with pizza") < SuperPlayerActivityTest.row(gallery, "Telling the time"));
        assertTrue(server.requests().contains("/mobile/video/home"));

        Finger.tap(gallery, "Telling the time");
        SuperPlayerActivity player = Finger.next(gallery);
        // The player receives the tapped video's file id, vod-503, in its "data" extra.
        assertEquals("vod-503", new JSONObject(player.getIntent().getStringExtra("data")).optString("fileId"));
    }

    @Test
    public void aPhasePickedBehindTheTitleReloadsTheGalleryForIt() {
        server.signIn("teacher1", "teacher123", 1, null);
        VodIndexActivity activity = Robolectric.buildActivity(VodIndexActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        // Waits for both the gradeList request and the title showing the eshop_all string, before
        // the title is tapped.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/school/gradeList")
                && title.getText().toString().equals(activity.getString(R.string.eshop_all)));

        title.performClick();
        // The phase list is a PopupWindow, so it is taken from the Robolectric shadow of the
        // application.
        PopupWindow phases = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(phases.isShowing());
        ScreenText.find(phases.getContentView(), "Primary 3").performClick();
        assertEquals("Primary 3", title.getText().toString());
        // Picking Primary 3 reloads the gallery with phaseCode=P3.
        SchoolServerSession.waitUntil(() -> server.requests().contains("phaseCode=P3"));
    }
}
