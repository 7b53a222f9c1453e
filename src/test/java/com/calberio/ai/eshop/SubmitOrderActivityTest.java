package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6: a parent checking out a school merchant's goods gives the student's grade, picked from
 * the school's grades, class and name, which are saved for the order.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitOrderActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theStudentsGradeIsPickedFromTheSchoolsGradesAndSaved() throws Exception {
        // The cart's group, as settling it opens the check-out.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        ListView list = ((FullListView) cart.findViewById(R.id.listView)).getPrototype();
        // the cart's rows, beside the list's header and footer
        SchoolServerSession.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        shadowOf(cart).clearNextStartedActivities();
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.pay_btn).performClick();
        Intent checkOut = shadowOf(cart).getNextStartedActivity();
        SubmitOrderActivity activity = Robolectric.buildActivity(SubmitOrderActivity.class, checkOut).setup().get();

        // The student's details open for editing, and the school's grades are asked for.
        Dialog[] shown = new Dialog[1];
        SchoolServerSession.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown[0] = dialog.findViewById(R.id.stu_grade_layout) != null ? dialog : shown[0];
            }
            return shown[0] != null;
        });
        Dialog edit = shown[0];
        TextView grade = edit.findViewById(R.id.stu_grade_tv);
        SchoolServerSession.waitUntil(() -> activity.getGradeList() != null);
        assertEquals(1, server.count("mobile/base/grade_list"));
        ScreenText.tapShown(edit.getWindow().getDecorView(), "Grade");
        AlertDialog grades = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Primary 4", grades.getListView().getAdapter().getItem(1));
        shadowOf(grades).clickOnItem(1);
        assertEquals("Primary 4", grade.getText().toString());

        ((EditText) edit.findViewById(R.id.stu_class_edit)).setText("P4A");
        ((EditText) edit.findViewById(R.id.stu_name_edit)).setText("Wong Siu Ming");
        edit.findViewById(R.id.stu_confirm_tv).performClick();
        String saved = server.request("mobile/user/save_student_temp_info");
        assertTrue(saved.contains("gradeId=4"));
        assertTrue(saved.contains("classShortName=P4A"));
        assertTrue(saved.contains("studentName=Wong Siu Ming"));
    }
}
