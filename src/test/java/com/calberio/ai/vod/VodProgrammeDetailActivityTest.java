package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import com.calberio.ai.ScreenText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39: a programme shows its details and videos, and a like counts at once and reaches the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class VodProgrammeDetailActivityTest {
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
    public void theProgrammeShowsItsVideosAndTakesALike() {
        Intent intent = new Intent(server.context, VodProgrammeDetailActivity.class).putExtra("id", "701");
        VodProgrammeDetailActivity activity = Robolectric.buildActivity(VodProgrammeDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Primary maths basics") != null);
        assertTrue(ScreenText.find(root, "Fractions in five minutes") != null);

        TextView like = root.findViewById(R.id.like_tv);
        assertEquals("4", like.getText().toString());
        like.performClick();
        assertEquals("5", like.getText().toString());
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/video/save_programme_like_or_collect"));
        assertTrue(server.requests().contains("programmeId=701"));
        SchoolServerSession.answered();

        // opened again, the programme shows the like; another programme opens its own
        VodProgrammeDetailActivity again = Robolectric.buildActivity(VodProgrammeDetailActivity.class, intent).setup().get();
        TextView liked = again.findViewById(R.id.like_tv);
        SchoolServerSession.waitUntil(() -> "5".contentEquals(liked.getText()));
        Intent other = new Intent(server.context, VodProgrammeDetailActivity.class).putExtra("id", "702");
        View science = Robolectric.buildActivity(VodProgrammeDetailActivity.class, other).setup().get().getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(science, "Science experiments at home") != null);
        assertTrue(ScreenText.find(science, "The water cycle") != null);
    }
}
