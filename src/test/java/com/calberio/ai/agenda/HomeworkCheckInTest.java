package com.calberio.ai.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.NoticeListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A student opens today's homework from the Functions tab, which is marked read, and
 * checks it in with the Finish of the page's bar, which creates the homework diary entry
 * (cate_code A1): read again, it shows as done with the minutes spent, and opens that entry; the teacher's homework row of the agenda opens the homework, whose bar shows its
 * read count and whose ring opens who read it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkCheckInTest {
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void todaysHomeworkIsMarkedReadAndTheCheckInCreatesTheDiaryEntry() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        HomeWorkActivity homework = Finger.function(main, "Homework");
        // today's homework is read once shown: on the agenda's day, before the homework opens
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).* /mobile/agenda/read [^\n]*ids?=[^\n]*\\b311\\b.*"));

        Finger.tap(homework, homework.getString(R.string.finish));
        // the time spent is slid to its end, 70 minutes
        View spent = Finger.view(homework, R.id.progress);
        long now = SystemClock.uptimeMillis();
        spent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, spent.getWidth() - 1, spent.getHeight() / 2f, 0));
        spent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, spent.getWidth() - 1, spent.getHeight() / 2f, 0));
        Finger.tap(Finger.view(homework, R.id.award_tick_btn));
        String created = server.request("mobile/diary/create");
        assertTrue(created, created.contains("cate_code=A1") && created.contains("diary_date=" + java.time.LocalDate.now())
                && created.contains("homework_time=70"));

        // the main screen's finish dialog shows; read again, the homework is checked in with its
        // minutes, and its card opens the entry
        Finger.back(main, homework);
        Finger.shown(main, main.getString(R.string.diary_finish_done));
        HomeWorkActivity again = Finger.function(main, "Homework");
        TextView spentShown = Finger.shown(again, again.getString(R.string.homework_spend_time, "70"));
        assertNull(Finger.shown(again.getWindow().getDecorView(), again.getString(R.string.finish)));
        Finger.tap(spentShown);
        DiaryDetailActivity entry = Finger.next(again);
        assertFalse(entry.getIntent().getStringExtra("id").isEmpty());
        assertEquals(1, server.count("mobile/diary/create"));
    }

    @Test
    public void theTeachersHomeworkRowOpensTheHomeworkAndItsReaders() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        // the agenda's Homework opens its rows
        Finger.tap(main, main.getString(R.string.agenda_header_item3));
        Finger.tap(main, main.getString(R.string.checked));
        HomeWorkActivity homework = Finger.next(main);
        assertTrue(homework.getIntent().getStringExtra("js").contains("Maths workbook"));
        Finger.shown(homework, homework.getString(R.string.percent_people, 10, 30));
        String asked = server.request("mobile/agenda/list");
        assertTrue(asked, asked.contains("groupsId=61"));

        Finger.tap(Finger.view(homework, R.id.progress_ad));
        NoticeListActivity readers = Finger.next(homework);
        assertEquals(3, readers.getIntent().getIntExtra("dataType", 0));
    }
}
