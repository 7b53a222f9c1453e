package com.calberio.ai.supervise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
 * Job 3 from the app's start: the school's totals today, a class's own totals and students, and
 * the same class on the day before, picked on its date, against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperviseJobTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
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

    @Test
    public void aTeacherSeesTheSchoolsAndAClassesPresenceByDay() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        SuperviseIndexActivity index = Finger.function(main, "Supervision");
        Finger.shown(index, "1B");
        SchoolServerSession.waitUntil(() -> "5".equals(Screens.text(index, R.id.all_p_num_tv)));
        assertEquals("2", Screens.text(index, R.id.cur_p_num_tv));
        assertEquals("1", Screens.text(index, R.id.leave_p_num_tv));

        Finger.tap(index, "1B");
        SuperviseClassDetailActivity detail = Finger.next(index);
        Finger.shown(detail, "Wong Siu Ming");
        SchoolServerSession.waitUntil(() -> counts(detail).equals(List.of("3", "1", "1", "1")));
        assertFalse(Screens.texts(detail).contains("Ho Wing Sze"));

        // the day before, every student of 1B was present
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
