/*
 * Checks that switching the active child of a parent, or the active department of a teacher, from
 * the name in the Functions tab's header changes what later screens load. Each test starts the app
 * through the test server, opens the Functions tab, taps the header name and picks the other
 * entry. It then checks the request sent and waits for the replies before opening screens whose
 * content belongs only to the new child or department. The parent test also signs in again to
 * check the choice is kept.
 */
package com.calberio.ai.account;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.AttendanceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the app's start: the header of the Functions tab switches a parent's child, or a
 * teacher's department, and what the screens read next is the other child's or department's.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildAndDepartmentSwitchTest {
    /**
     * Created in each test and stopped after it, so both tests start from a fresh server.
     */
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Taps the tab by its text, then looks up the header's name view, which both tests tap to
     * switch.
     */
    private static void openFunctions(MainActivity main) {
        Finger.tap(main, "Functions");
        Finger.view(main, R.id.user_name);
    }

    @Test
    public void aParentSwitchedToTheOtherChildSeesThatChildsDiaryAndLeave() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        openFunctions(main);
        Finger.tap(Finger.view(main, R.id.user_name));
        Finger.tap(main, "Wong Siu Wai - S1B");
        // The switch request names the other child by its id.
        assertTrue(server.request("mobile/user/change_stu").contains("studentId=2003"));
        // the switch rebuilds the tabs and their grid
        SchoolServerSession.answered();

        // The diary opened after the switch shows the new child's entry and asks for that child's
        // diary.
        AddFragActivity diary = Finger.function(main, "Growth diary");
        Finger.shown(diary, "I practised the piano for half an hour.");
        assertTrue(server.request("mobile/diary/list").contains("userId=2003"));
        // The first child's entry is not on screen.
        assertNull(Finger.shown(diary.getWindow().getDecorView(), "My first science project"));

        // The leave records show only the new child's personal leave, not the first child's sick
        // leave.
        AttendanceActivity records = Finger.function(main, "Attendance");
        Finger.tap(records, "Leave");
        Finger.shown(records, "Personal leave");
        assertNull(Finger.shown(records.getWindow().getDecorView(), "Sick leave"));

        // the app opened again stays with the child picked last
        MainActivity again = Finger.start(server, "91234567", "parent123", 3, "852");
        AddFragActivity diaryAgain = Finger.function(again, "Growth diary");
        // After a fresh start the diary still shows the child picked last.
        Finger.shown(diaryAgain, "I practised the piano for half an hour.");
    }

    @Test
    public void aTeacherSwitchedToTheOtherDepartmentSeesItsAgendaAndFunctions() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        openFunctions(main);
        // Before the switch the first department's functions include Homework.
        Finger.shown(main, "Homework");
        Finger.tap(Finger.view(main, R.id.user_name));
        Finger.tap(main, "Calberio Demo Secondary School");
        // The header's dialog asks for confirmation; the left button confirms.
        Finger.tap(Finger.view(main, R.id.left_btn));
        // The department switch signs in again under another account, so the test waits for that
        // sign-in request before checking the switch request.
        SchoolServerSession.waitUntil(() -> server.requests().contains("account=teacher1b"));
        // The department change request names the department by its id.
        assertTrue(server.request("mobile/user/school_dept_change").contains("id=2"));
        // the sign-in's reply rebuilds the tabs
        SchoolServerSession.answered();

        openFunctions(main);
        Finger.shown(main, "Growth diary");
        // After the switch Homework is gone and the growth diary is shown instead.
        assertNull(Finger.shown(main.getWindow().getDecorView(), "Homework"));
        Finger.tap(main, "Agenda");
        // The agenda shows an entry of the new department.
        Finger.shown(main, "S1 parents' day is on Saturday.");
    }
}
