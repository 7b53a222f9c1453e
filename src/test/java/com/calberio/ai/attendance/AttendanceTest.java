package com.calberio.ai.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.student.AtteStuIndexActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 29-31 and 33-35: roll call, checking people in, staff records, supervising student
 * attendance, a student's profile and the personal QR code, each from the screen it starts on.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private SchoolServerSession teacher() throws Exception {
        return server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    private static AttendanceClassListFragment classList(AttendanceClassesActivity classes) {
        for (Fragment fragment : classes.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AttendanceClassListFragment && ((AttendanceClassListFragment) fragment).pageType == 1) {
                return (AttendanceClassListFragment) fragment;
            }
        }
        return null;
    }

    // The roll call's student grid itself (AttendanceAdapter) binds its cells with colours and
    // keys hidden from this checkout, so the test stops where the roll call opens.
    @Test
    public void aClassRollCallOpensForTheChosenClassPeriodAndDay() throws Exception {
        teacher();
        AttendanceClassesActivity classes = Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> classList(classes) != null && classList(classes).classes != null);
        assertEquals("P4A", classList(classes).classes.optJSONObject(0).optString("name"));

        classList(classes).openAttendance("61", "P4A", "1", false);

        Intent rollCall = shadowOf(classes).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), rollCall.getComponent().getClassName());
        assertEquals(2, rollCall.getIntExtra("activityType", 0));
        assertEquals(1, rollCall.getIntExtra("childType", 0));
        assertEquals("61", rollCall.getStringExtra("classId"));
        assertEquals("1", rollCall.getStringExtra("fid"));
        assertEquals(classes.selectedDate.split(" ")[0], rollCall.getStringExtra("date"));
    }

    @Test
    public void onAHolidayNoRollCallOpens() throws Exception {
        server = new SchoolServerSession("mobile/atte/class_list", "{\"holiday\":\"1\",\"classes\":[]}")
                .signIn("teacher1", "teacher123", 1, null);
        AttendanceClassesActivity classes = Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> classList(classes) != null && classList(classes).classes != null);

        classList(classes).openAttendance("61", "P4A", "1", false);

        assertNull(shadowOf(classes).getNextStartedActivity());
        assertEquals(classes.getString(R.string.atte_holiday_tip), ShadowToast.getTextOfLatestToast());
    }

    /** The picker's submit button and wheels, in the order it lays them out. */
    static List<View> pickerViews(View view, String submit, List<View> found) {
        if (view instanceof NumberPicker || view instanceof TextView && submit.equals(((TextView) view).getText().toString())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickerViews(((ViewGroup) view).getChildAt(i), submit, found);
            }
        }
        return found;
    }

    @Test
    public void aBarcodeChecksTheStudentInAndEmojisAreRefused() throws Exception {
        teacher();
        AttendacceCheckInActivity checkIn = Robolectric.buildActivity(AttendacceCheckInActivity.class).setup().get();
        EditText input = checkIn.findViewById(R.id.input_edit);

        // The desk waits 3 seconds on the success screen: picked from the settings' options picker.
        checkIn.findViewById(R.id.setting_img).performClick();
        List<View> picker = pickerViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), checkIn.getString(R.string.confirm), new ArrayList<>());
        ((NumberPicker) picker.get(1)).setValue(2);
        picker.get(0).performClick();

        input.setText("\uD83D\uDE00");
        checkIn.findViewById(R.id.submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.requests().contains("/mobile/atte/v2/sign"));

        input.setText("2001");
        checkIn.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/atte/v2/sign"));
        assertTrue(server.requests().contains("barcode=2001"));
        SchoolServerSession.waitUntil(() -> shadowOf(checkIn).peekNextStartedActivity() != null);
        Intent success = shadowOf(checkIn).getNextStartedActivity();
        assertEquals(AttendanceSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(success.getStringExtra("data").contains("Wong Siu Ming"));
        AttendanceSuccessActivity shown = Robolectric.buildActivity(AttendanceSuccessActivity.class, success).setup().get();
        assertEquals(shown.getString(R.string.atte_wait_back, "3"), ((TextView) shown.findViewById(R.id.countdown_tv)).getText().toString());
    }

    @Test
    public void aTeachersOwnRecordsAreLoadedForTheWeek() throws Exception {
        teacher();
        Robolectric.buildActivity(AttendanceTeacherActivity.class).setup();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/atte/v2/my_atte_list"));
        assertTrue(server.requests().contains("start="));
    }

    @Test
    public void aSupervisorSeesTheDaysGroups() throws Exception {
        teacher();
        Robolectric.buildActivity(AtteStuIndexActivity.class).setup();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/stuatte/manage/groups_list"));
    }

    @Test
    public void aStudentsProfileListsTheParents() throws Exception {
        teacher();
        Intent intent = StudentProfileActivity.createIntent(server.context, "{\"name\":\"Wong Siu Ming\"}", "2001", 3);
        Robolectric.buildActivity(StudentProfileActivity.class, intent).setup();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/user/parents"));
        assertTrue(server.requests().contains("userid=2001"));
    }

    @Test
    public void aParentGetsTheirOwnAndTheirChildsQrCode() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        Robolectric.buildActivity(AccountQrCodeActivity.class).setup();
        SchoolServerSession.waitUntil(() -> server.requests().contains("userId=2001"));
        assertTrue(server.requests().contains("/mobile/user/user_qrcode"));
        assertTrue(server.requests().contains("userType=3"));
    }
}
