/*
 * Tests applying for leave as a parent, with a session signed in before each test and stopped
 * after it. One test reaches LeaveApplyActivity from the attendance records' leave button and
 * fills its fields directly. It checks the parameters sent to atte/save_leave and that the
 * returned result makes the records load the leave list again. A second test follows the same path
 * from the app's start through the pickers and reads the new leave back from the list. A third
 * test shows that a missing leave type or an end date before the start date stops the application
 * with a toast and sends nothing.
 */
package com.calberio.ai.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.ScreenText;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A parent sees the child's leave records and applies for leave from the attendance
 * records' leave button; the application reaches atte/save_leave and the leave list is loaded
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveApplyActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        // User type 3 with code 852 signs in as a parent; every test here relies on this session.
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so n occurrences always give n+1 pieces:
        // "a/x/x" split on "/x" gives three pieces, so a count of 2. The part is a regular
        // expression, and the paths passed here contain no special characters.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void aParentAppliesForLeaveAndTheListReloads() {
        // activityType 1 opens the records screen for the parent's child.
        Intent records = new Intent(server.context, AttendanceActivity.class).putExtra("activityType", 1);
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class, records).setup().get();
        // The child's school has the leave function on (its purviews in the sign-in reply).
        ((TabBarView) attendance.findViewById(R.id.attendance_tabBarView)).selectTab(1);
        assertTrue(server.request("mobile/atte/leave_list").contains("2001"));
        assertEquals(View.VISIBLE, attendance.findViewById(R.id.btn_leave).getVisibility());
        Finger.tap(attendance.findViewById(R.id.btn_leave));
        Intent apply = shadowOf(attendance).getNextStartedActivity();
        assertEquals(LeaveApplyActivity.class.getName(), apply.getComponent().getClassName());

        LeaveApplyActivity activity = Robolectric.buildActivity(LeaveApplyActivity.class, apply).setup().get();
        activity.findViewById(R.id.leave_type_tv).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the type dialog is what the request later carries as type=1.
        shadowOf(types).clickOnItem(0);
        activity.startText.setText("2026-12-17");
        activity.endText.setText("2026-12-18");
        activity.reasonEdit.setText("Fever");
        activity.findViewById(R.id.btn_submit).performClick();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/atte/save_leave"));
        // The checks read only from the save_leave request onward, so earlier requests cannot
        // satisfy them.
        String sent = server.requests().substring(server.requests().indexOf("/mobile/atte/save_leave"));
        assertTrue(sent.contains("type=1"));
        assertTrue(sent.contains("start_date=2026-12-17"));
        assertTrue(sent.contains("end_date=2026-12-18"));
        // days counts both ends, so a start and an end one day apart give 2.
        assertTrue(sent.contains("days=2"));
        assertTrue(sent.contains("reason=Fever"));
        SchoolServerSession.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The count is taken before the result is delivered, so the wait below sees only the
        // reload that the result triggers.
        int listsBefore = count(server.requests(), "/mobile/atte/leave_list");
        shadowOf(attendance).receiveResult(apply, Activity.RESULT_OK, null);
        SchoolServerSession.waitUntil(() -> count(server.requests(), "/mobile/atte/leave_list") > listsBefore);
    }

    /**
     * From the app's start: the parent applies for a day of sick leave, and the child's
     * leave list read again shows it beside the leave applied before; the other child's is not there.
     */
    @Test
    public void aLeaveAppliedForShowsInTheChildsLeaveList() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        AttendanceActivity records = Finger.function(main, "Attendance");
        // A parent's records screen shows neither the student selector nor the search box.
        assertFalse(records.findViewById(R.id.layout_student).isShown() || records.findViewById(R.id.search_text).isShown());
        Finger.tap(records, "Leave");
        // The leave already on record runs from tomorrow to the day after, written in the list's
        // format.
        Finger.shown(records, day(1) + " to " + day(2));
        Finger.tap(Finger.view(records, R.id.btn_leave));
        LeaveApplyActivity apply = Finger.next(records);
        Finger.tap(Finger.view(apply, R.id.leave_type_tv));
        Finger.tap(apply, "Sick leave");
        // Each date picker is confirmed with OK at its default day; the new leave shows from today
        // to today below, so both default to today.
        Finger.tap(Finger.view(apply, R.id.start_date_tv));
        Finger.tap(apply, "OK");
        Finger.tap(Finger.view(apply, R.id.end_date_tv));
        Finger.tap(apply, "OK");
        ((android.widget.EditText) Finger.view(apply, R.id.reason_et)).setText("Fever");
        Finger.tap(Finger.view(apply, R.id.btn_submit));
        Finger.back(records, apply);

        Finger.shown(records, day(0) + " to " + day(0));
        Finger.shown(records, "Sick leave");
        Finger.shown(records, "Pending");
        // No leave starting two days ago may show; that one belongs to the other child.
        assertTrue(ScreenText.find(records.getWindow().getDecorView(), day(-2) + " to ") == null);
    }

    /** The day so many days from today as the leave list writes it ("Dec 07"). */
    private static String day(int fromToday) {
        // Locale.US keeps the month abbreviation in English whatever the device's locale.
        return java.time.LocalDate.now().plusDays(fromToday).format(java.time.format.DateTimeFormatter.ofPattern("MMM dd", java.util.Locale.US));
    }

    @Test
    public void anApplicationWithoutAKindOrWithTheDaysReversedIsNotSent() throws Exception {
        // Built without an intent, the screen can still validate its form on its own.
        LeaveApplyActivity activity = Robolectric.buildActivity(LeaveApplyActivity.class).setup().get();
        activity.startText.setText("2026-12-17");
        activity.endText.setText("2026-12-18");
        activity.findViewById(R.id.btn_submit).performClick();
        // With dates filled in but no type chosen, the type check refuses first with
        // leave_type_empty.
        assertEquals(activity.getString(R.string.leave_type_empty), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.leave_type_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // An end date one day before the start is refused with leave_date_error.
        activity.startText.setText("2026-12-18");
        activity.endText.setText("2026-12-17");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.leave_date_error), ShadowToast.getTextOfLatestToast());

        // settle runs any pending work, so the absence of save_leave and an activity still open
        // show that neither attempt was sent.
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/atte/save_leave"));
        assertFalse(activity.isFinishing());
    }
}
