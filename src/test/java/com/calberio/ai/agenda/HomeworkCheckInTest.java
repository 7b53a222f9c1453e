package com.calberio.ai.agenda;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 12: a student opens today's homework, which is marked read, and checks in its completion,
 * which creates the homework diary entry (cate_code A1).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkCheckInTest {
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private static View checkArea(View view) {
        if (view.getId() == R.id.layout_check && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = checkArea(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void todaysHomeworkIsMarkedReadAndTheCheckInCreatesTheDiaryEntry() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        HomeWorkActivity activity = Robolectric.buildActivity(HomeWorkActivity.class).setup().get();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/agenda/read"));
        assertTrue(server.requests().contains("id=311"));

        // The check area of the homework's row (the page's item bar carries the listener).
        checkArea(activity.getWindow().getDecorView()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.award_tick_btn).performClick();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/diary/create"));
        assertTrue(server.requests().contains("cate_code=A1"));
        assertTrue(server.requests().contains("diary_date=2026-12-16"));
    }
}
