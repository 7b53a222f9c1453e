/*
 * Robolectric tests for the video search screen, each signed in as student1 before it starts. The
 * first test types words into the search box, checks the keyword sent and the results shown, and
 * opens a result. It then searches for words no video holds. The second test opens the filter
 * sheet and chooses a phase, a subject and a category, each group loaded after the choice above
 * it. It then checks that the choice is labelled on screen and sent with the search.
 */
package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * A search sends its words to the server, lists only the videos found, and a result opens
 * in the player; the filter's groups open in turn from the choice above them, and the choice goes
 * with the search and picks the videos listed.
 */
@RunWith(RobolectricTestRunner.class)
public class VodSearchActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        // Unlike the player and gallery tests, this one signs in as the student account.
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
        // A video that does not match the words is not listed.
        assertNull(ScreenText.find(root, "Telling the time"));

        ((View) ScreenText.find(root, "The water cycle").getParent().getParent().getParent()).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The result opens the player with its own file id, vod-504.
        assertEquals("vod-504", new JSONObject(player.getStringExtra("data")).optString("fileId"));

        // words no video holds find none
        ((EditText) activity.findViewById(R.id.search_edit)).setText("volcano");
        activity.findViewById(R.id.search_btn).performClick();
        // Polls until the volcano request is recorded, answered() returns true, and the earlier
        // result has left the screen, so the absence checked next is not the old list.
        SchoolServerSession.waitUntil(() -> server.request("mobile/video/programme_video_page").contains("keyword=volcano")
                && SchoolServerSession.answered() && ScreenText.find(root, "The water cycle") == null);
        assertNull(ScreenText.find(root, "Telling the time"));
    }

    @Test
    public void theFilterGroupsOpenInTurnAndTheChoiceGoesWithTheSearch() {
        VodSearchActivity activity = Robolectric.buildActivity(VodSearchActivity.class).setup().get();
        TextView filter = activity.findViewById(R.id.check_tag_tv);
        // The filter opens in a dialog, so its options are searched in the latest dialog's window.
        filter.performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(sheet, "Primary 2") != null);
        ScreenText.find(sheet, "Primary 2").performClick();

        // a group's header opens it with the options for what is checked above
        ((View) ScreenText.find(sheet, "Select subject").getParent()).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(sheet, "Mathematics") != null);
        // The subject list is requested for the phase chosen above: Primary 2 goes as phaseId=21.
        assertTrue(server.request("mobile/video/subjectList").contains("phaseId=21"));
        ScreenText.find(sheet, "Mathematics").performClick();
        ((View) ScreenText.find(sheet, "Select category").getParent()).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(sheet, "Revision") != null);
        // The category list is requested for the subject chosen: Mathematics goes as subjectId=11.
        assertTrue(server.request("mobile/video/categoryList").contains("subjectId=11"));
        ScreenText.find(sheet, "Revision").performClick();

        sheet.findViewById(R.id.confirm_btn).performClick();
        // The filter label joins the chosen names with commas and no spaces.
        assertEquals("Primary 2,Mathematics,Revision", filter.getText().toString());
        // Confirming searches again, with the category as categoryIds=32 and the subject as
        // subjectIds=11.
        SchoolServerSession.waitUntil(() -> server.request("mobile/video/programme_video_page").contains("categoryIds=32"));
        assertTrue(server.request("mobile/video/programme_video_page").contains("subjectIds=11"));
        // the Primary 2 mathematics revision is found, the Primary 3 science lesson is not
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Telling the time") != null);
        assertNull(ScreenText.find(root, "The water cycle"));
    }
}
