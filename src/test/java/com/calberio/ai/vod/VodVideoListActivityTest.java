package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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
 * Job 41: videos chosen from the gallery for a message come back to it, no more than it asked
 * for.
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

    private static View row(View root, String title) {
        View view = ScreenText.find(root, title);
        while (view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void theChosenVideosGoBackWithinTheLimit() throws Exception {
        Intent intent = new Intent(server.context, VodVideoListActivity.class).putExtra("isCheck", true).putExtra("max", 1);
        Activity activity = Robolectric.buildActivity(VodVideoListActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "The water cycle") != null);

        row(root, "Telling the time").performClick();
        row(root, "The water cycle").performClick();
        activity.findViewById(R.id.search_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray chosen = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("checkData"));
        assertEquals(1, chosen.length());
        assertEquals("vod-503", chosen.getJSONObject(0).optString("fileId"));
    }
}
