/*
 * Robolectric tests for the video list that is opened with isCheck and a max of 1, signed in as
 * the teacher. The first test taps two videos, confirms, and checks that only one chosen video
 * comes back in the "checkData" result as a JSON array. The second test follows the filter to
 * VodSelectTagActivity, picks a phase and a subject there, and hands the picker's result back to
 * the list. It then checks the label, the request parameters and the videos left.
 */
package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import com.calberio.ai.ScreenText;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Videos chosen from the gallery for a message come back to it, no more than it asked
 * for; a subject picked in the tag picker filters the gallery's list to its videos.
 */
@RunWith(RobolectricTestRunner.class)
public class VodVideoListActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Climbs from the view showing the title through every parent that is a View, and returns the
     * last one it reaches.
     */
    private static View row(View root, String title) {
        View view = ScreenText.find(root, title);
        while (view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void theChosenVideosGoBackWithinTheLimit() throws Exception {
        // "max" is 1 here, so at most one video may come back although two are tapped.
        Intent intent = new Intent(server.context, VodVideoListActivity.class).putExtra("isCheck", true).putExtra("max", 1);
        Activity activity = Robolectric.buildActivity(VodVideoListActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "The water cycle") != null);

        row(root, "Telling the time").performClick();
        row(root, "The water cycle").performClick();
        // search_btn is the control that ends the choice and sets the result.
        activity.findViewById(R.id.search_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray chosen = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("checkData"));
        assertEquals(1, chosen.length());
        // The video returned is the first one tapped, vod-503; the second tap is not included.
        assertEquals("vod-503", chosen.getJSONObject(0).optString("fileId"));
    }

    @Test
    public void aSubjectPickedInTheTagPickerGoesWithTheList() {
        Intent intent = new Intent(server.context, VodVideoListActivity.class).putExtra("isCheck", true).putExtra("max", 1);
        Activity list = Robolectric.buildActivity(VodVideoListActivity.class, intent).setup().get();
        ScreenText.tap(list.getWindow().getDecorView(), list.getString(R.string.vod_filter));
        // The filter starts the picker for a result, so the picker is built from that same intent.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(VodSelectTagActivity.class, pick).setup().get();
        View root = picker.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Primary 3") != null);
        ScreenText.find(root, "Primary 3").performClick();
        ((View) ScreenText.find(root, "Select subject").getParent()).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Science") != null);
        ScreenText.find(root, "Science").performClick();
        picker.findViewById(R.id.confirm_btn).performClick();

        // Robolectric does not return results between activities by itself, so the picker's result
        // intent is delivered to the list by hand.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Primary 3,Science", ((TextView) list.findViewById(R.id.tag_tv)).getText().toString());
        // The list is requested again with Science as subjectIds=12 and Primary 3 as
        // phaseCodes=22.
        SchoolServerSession.waitUntil(() -> server.request("mobile/video/video_list").contains("subjectIds=12"));
        assertTrue(server.request("mobile/video/video_list").contains("phaseCodes=22"));
        // only the Primary 3 science video stays listed
        View shown = list.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(shown, "The water cycle") != null
                && ScreenText.find(shown, "Telling the time") == null);
    }
}
