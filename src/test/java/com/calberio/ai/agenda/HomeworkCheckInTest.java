package com.calberio.ai.agenda;

import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.ListViewActivity;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 12: a student opens today's homework, which is marked read, and checks in its completion,
 * which creates the homework diary entry (cate_code A1); the teacher's homework card opens the
 * homework with its read count.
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
        assertTrue(server.requests().contains("diary_date=" + java.time.LocalDate.now()));
    }

    @Test
    public void theTeachersHomeworkCardOpensTheHomeworkWithItsReadCount() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        // the agenda's to-do list of homework, as its pop-up opens it
        Intent todo = new Intent(server.context, ListViewActivity.class).putExtra("type", 1).putExtra("data_type", 3).putExtra("date", 0);
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, todo).setup().get();
        SchoolServerSession.waitUntil(() -> list.findViewById(R.id.text_date) != null);
        ScreenText.tap(list.findViewById(R.id.text_date));
        Intent card = shadowOf(list).getNextStartedActivity();
        assertEquals(HomeWorkActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("js").contains("Maths workbook"));

        HomeWorkActivity homework = Robolectric.buildActivity(HomeWorkActivity.class, card).setup().get();
        String read = homework.getString(R.string.percent_people, 10, 30);
        SchoolServerSession.waitUntil(() -> withText(homework.getWindow().getDecorView(), read) != null);
        String asked = server.request("mobile/agenda/list");
        assertTrue(asked, asked.contains("groupsId=61"));
    }
}
