package com.calberio.ai.interview;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.library.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Checking in interview applicants from the app's start: one applicant, then a whole group,
 * shown checked in by the group's list and the day's totals read again.
 */
@RunWith(RobolectricTestRunner.class)
public class InterViewJobTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    /** A screen beneath one that finished comes back to the front, paused and resumed as Android does. */
    private static void resume(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
    }

    /** The totals in the screen's head: all, checked in, not checked in. */
    private static List<String> totals(Activity screen) {
        List<String> totals = new ArrayList<>();
        for (int id : new int[]{R.id.all_num_tv, R.id.yes_num_tv, R.id.no_num_tv}) {
            totals.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return totals;
    }

    /** The texts of the list row that shows the words. */
    private static List<String> row(Activity screen, String words) {
        View at = Finger.shown(screen, words);
        while (!(at.getParent() instanceof android.widget.AdapterView)) {
            at = (View) at.getParent();
        }
        List<String> texts = new ArrayList<>();
        Screens.collect(at, texts);
        return texts;
    }

    @Test
    public void aTeacherChecksInAnApplicantThenAWholeGroup() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        InterViewActivity day = Finger.function(main, "Interview check-in");
        Finger.tap(day, "Group B");
        InterViewGroupActivity groupB = Finger.next(day);
        Finger.tap(groupB, "Lam Chun Hei");
        InterViewQrcodeActivity applicant = Finger.next(groupB);
        Finger.tap(applicant, "Confirm check-in");
        Finger.shown(applicant, "Checked in.");
        Finger.tap(applicant, "Confirm");
        SchoolServerSession.waitUntil(applicant::isFinishing);
        resume(groupB);
        SchoolServerSession.waitUntil(() -> row(groupB, "Lam Chun Hei").contains("Checked in") && totals(groupB).equals(List.of("1", "1", "0")));

        resume(day);
        SchoolServerSession.waitUntil(() -> totals(day).equals(List.of("3", "2", "1")));
        Finger.tap(day, "Group A");
        InterViewGroupActivity groupA = Finger.next(day);
        Finger.shown(groupA, "Chan Hoi Yan");
        assertTrue(row(groupA, "Chan Hoi Yan").contains("Not checked in"));
        Finger.tap(groupA, "Sign everyone in");
        Finger.tap(groupA, "Confirm");
        SchoolServerSession.waitUntil(() -> row(groupA, "Chan Hoi Yan").contains("Checked in") && totals(groupA).equals(List.of("2", "2", "0")));
        resume(day);
        SchoolServerSession.waitUntil(() -> totals(day).equals(List.of("3", "3", "0")));
    }
}
