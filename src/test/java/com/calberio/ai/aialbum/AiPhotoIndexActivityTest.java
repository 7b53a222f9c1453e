package com.calberio.ai.aialbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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
 * Job 43: the AI photo albums of the school year are listed by type, and an album opens on its
 * detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AiPhotoIndexActivityTest {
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
    public void theYearsAlbumsAreListedAndOpen() throws Exception {
        AiPhotoIndexActivity activity = Robolectric.buildActivity(AiPhotoIndexActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Sports day") != null);
        assertTrue(server.requests().contains("/mobile/album/list"));
        assertTrue(ScreenText.find(root, "Class album") != null);

        ViewGroup cell = (ViewGroup) ScreenText.find(root, "Sports day").getParent();
        View cover = null;
        for (int i = 0; cover == null && i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i).hasOnClickListeners()) {
                cover = cell.getChildAt(i);
            }
        }
        cover.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(301, new JSONObject(detail.getStringExtra("album")).optInt("id"));
    }
}
