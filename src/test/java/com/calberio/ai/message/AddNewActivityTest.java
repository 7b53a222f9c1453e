/*
 * Drives the diary-entry screen against a signed-in student session. A 1001-character text is
 * submitted first, and the test checks that no create request reached the server. The category row
 * then opens the picker. The test waits for the picker's two categories, clicks the second
 * sub-category of the first, and hands the picker's result back to the diary screen itself. Only
 * then does a short text submit, and the captured create request must carry category id 12 and the
 * text.
 */
package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A growth-diary entry in the category picked for it; one over 1000 characters is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        // Each test gets a new session, signed in before the activity under test is built.
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        // JUnit runs @After whether the test passed or failed, so the session is stopped either
        // way.
        server.stop();
    }

    @Test
    public void savesAnEntryInThePickedCategoryAndRefusesAnOverlongOne() throws Exception {
        AddNewActivity diary = Robolectric.buildActivity(AddNewActivity.class).setup().get();
        EditText text = diary.findViewById(R.id.editview);
        // new char[1001] holds 1001 '\0' characters, and replace turns them into 1001 'a's, one
        // over the 1000 limit.
        text.setText(new String(new char[1001]).replace('\0', 'a'));
        // onAddNewClick and onClickEvent are the layout's onClick handlers of the save button and
        // the category row.
        diary.onAddNewClick(diary.findViewById(R.id.addnew_commit));
        // Settling first gives any request the click started time to arrive; otherwise assertFalse
        // could pass only because a request was still in flight.
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/diary/create"));

        diary.onClickEvent(null);
        // The intent popped here builds the picker, so the picker gets the same extras, and
        // receiveResult can pair the result with this request.
        Intent pick = shadowOf(diary).getNextStartedActivity();
        assertEquals(AddNewEventActivity.class.getName(), pick.getComponent().getClassName());
        // The picker lists the server's categories; "Reading" is the second of the first one's.
        AddNewEventActivity picker = Robolectric.buildActivity(AddNewEventActivity.class, pick).setup().get();
        ListView categories = picker.findViewById(R.id.listView);
        // Header and footer rows are subtracted, so 3 adapter rows with one header count as 2
        // categories.
        SchoolServerSession.waitUntil(() -> categories.getAdapter().getCount() - categories.getHeaderViewsCount() - categories.getFooterViewsCount() == 2);
        // Position getHeaderViewsCount is the first real category row, right after any headers.
        View daily = categories.getAdapter().getView(categories.getHeaderViewsCount(), null, categories);
        GridView subcategories = daily.findViewById(R.id.gridView);
        // Position 1 and id 1 are the second cell, the one the comment above names as "Reading".
        subcategories.performItemClick(subcategories.getAdapter().getView(1, null, subcategories), 1, 1);
        assertTrue(picker.isFinishing());
        // The two activities were built separately, so Robolectric does not deliver the result
        // between them; this passes the picker's code and intent to the diary screen.
        shadowOf(diary).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        text.setText("Read two chapters.");
        diary.onAddNewClick(diary.findViewById(R.id.addnew_commit));
        String sent = server.request("mobile/diary/create");
        assertTrue(sent.contains("diary_category.id=12"));
        assertTrue(sent.contains("Read"));
    }
}
