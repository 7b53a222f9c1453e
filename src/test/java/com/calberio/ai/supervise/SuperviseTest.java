package com.calberio.ai.supervise;

import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.texts;
import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.library.Screens;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 3: today's presence, then one class's students with their status, all or those of a
 * status tab, against the school server stand-in; the present and leave rows and the class's
 * date, tapped through what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperviseTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    public void aTeacherSeesTodaysPresenceAndAClassesStudents() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        SuperviseIndexActivity index = Robolectric.buildActivity(SuperviseIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(index).contains("1A") && "2".equals(Screens.text(index, R.id.cur_p_num_tv)));
        assertTrue(clickRow(index.getWindow().getDecorView(), "1B"));
        SuperviseClassDetailActivity detail = Robolectric.buildActivity(SuperviseClassDetailActivity.class,
                next(index, SuperviseClassDetailActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(detail).contains("Lee Ka Yan"));
        String students = server.request("mobile/stuatte/supervise/student_list");
        assertTrue(students, students.contains("classId=12") && students.contains("gradeId=1"));
        assertTrue(texts(detail).containsAll(java.util.Arrays.asList("Chan Tai Man", "Wong Siu Ming")));
        // 1A's student is not in 1B's list
        assertFalse(texts(detail).contains("Ho Wing Sze"));
        // the third tab keeps the students whose result is 2
        ((TabBarView) detail.findViewById(R.id.tabBarView)).getChildAt(2).performClick();
        SchoolServerSession.waitUntil(() -> !texts(detail).contains("Wong Siu Ming"));
        assertTrue(server.request("mobile/stuatte/supervise/student_list").contains("typeFilter=2"));
        assertTrue(texts(detail).contains("Lee Ka Yan") && !texts(detail).contains("Chan Tai Man"));
        ScreenText.tap(detail.findViewById(R.id.date_tv));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thePresentAndLeaveRowsListTheirStudents() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        SuperviseIndexActivity index = Robolectric.buildActivity(SuperviseIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> "2".equals(Screens.text(index, R.id.cur_p_num_tv)));
        ScreenText.tap(withText(index.getWindow().getDecorView(), index.getString(R.string.supervise_cur_p)));
        assertEquals(1, next(index, SuperviseStuListActivity.class).getIntExtra("type", 0));
        ScreenText.tap(withText(index.getWindow().getDecorView(), index.getString(R.string.supervise_leave_p)));
        assertEquals(2, next(index, SuperviseStuListActivity.class).getIntExtra("type", 0));
    }
}
