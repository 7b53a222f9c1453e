package com.calberio.ai.supervise;

import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.library.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * From the app's start: the school's totals today and the students present and left, a
 * class's own totals and students, all or those of a status tab, and the same class on the day
 * before, picked on its date's wheels (turned where they are: a finger can't swipe a wheel here),
 * against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperviseTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /** The counts of the class's tabs: all, present, on leave, absent. */
    private static List<String> counts(SuperviseClassDetailActivity detail) {
        ViewGroup tabs = detail.findViewById(R.id.tabBarView);
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            counts.add(((TextView) tabs.getChildAt(i).findViewById(R.id.text_num)).getText().toString());
        }
        return counts;
    }

    /** The students listed on the screen the index's row with the words opens, back on the index. */
    private static List<String> listed(SuperviseIndexActivity index, String words, String shown) {
        Finger.tap(index, words);
        Activity list = Finger.next(index);
        Finger.shown(list, shown);
        List<String> texts = texts(list);
        Screens.leave(list, index);
        return texts;
    }

    @Test
    public void aTeacherSeesTheSchoolsAndAClassesPresenceByStatusAndDay() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        SuperviseIndexActivity index = Finger.function(main, "Supervision");
        Finger.shown(index, "1B");
        SchoolServerSession.waitUntil(() -> "5".equals(Screens.text(index, R.id.all_p_num_tv)));
        assertEquals("2", Screens.text(index, R.id.cur_p_num_tv));
        assertEquals("1", Screens.text(index, R.id.leave_p_num_tv));
        // the school's students present today, and those who have left
        List<String> present = listed(index, index.getString(R.string.supervise_cur_p), "Chan Tai Man");
        assertTrue(present.contains("Ho Wing Sze") && !present.contains("Lee Ka Yan"));
        List<String> left = listed(index, index.getString(R.string.supervise_leave_p), "Lee Ka Yan");
        assertFalse(left.contains("Chan Tai Man"));

        Finger.tap(index, "1B");
        SuperviseClassDetailActivity detail = Finger.next(index);
        Finger.shown(detail, "Wong Siu Ming");
        String students = server.request("mobile/stuatte/supervise/student_list");
        assertTrue(students, students.contains("classId=12") && students.contains("gradeId=1"));
        SchoolServerSession.waitUntil(() -> counts(detail).equals(List.of("3", "1", "1", "1")));
        assertTrue(texts(detail).containsAll(List.of("Chan Tai Man", "Lee Ka Yan")));
        // 1A's student is not in 1B's list
        assertFalse(texts(detail).contains("Ho Wing Sze"));
        // the Left tab keeps the students whose result is 2
        Finger.tap(detail, "Left");
        SchoolServerSession.waitUntil(() -> server.request("mobile/stuatte/supervise/student_list").contains("typeFilter=2"));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !texts(detail).contains("Wong Siu Ming"));
        assertTrue(texts(detail).contains("Lee Ka Yan") && !texts(detail).contains("Chan Tai Man"));

        // the day before, every student of 1B was present
        Finger.tap(detail, "All");
        LocalDate before = LocalDate.now().minusDays(1);
        Finger.tap(Finger.view(detail, R.id.date_tv));
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect((ViewGroup) picker.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(before.getYear() - 1900);
        wheels.get(1).setValue(before.getMonthValue() - 1);
        wheels.get(2).setValue(before.getDayOfMonth() - 1);
        Finger.tap(detail, "Confirm");
        Finger.shown(detail, before.toString());
        SchoolServerSession.waitUntil(() -> counts(detail).equals(List.of("3", "3", "0", "0")));
        Finger.shown(detail, "Wong Siu Ming");
    }

    private static void collect(ViewGroup view, List<NumberPicker> wheels) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof NumberPicker) {
                wheels.add((NumberPicker) view.getChildAt(i));
            } else if (view.getChildAt(i) instanceof ViewGroup) {
                collect((ViewGroup) view.getChildAt(i), wheels);
            }
        }
    }
}
