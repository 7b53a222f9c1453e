package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 * Job 9: a growth-diary entry in the category picked for it; one over 1000 characters is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void savesAnEntryInThePickedCategoryAndRefusesAnOverlongOne() throws Exception {
        AddNewActivity diary = Robolectric.buildActivity(AddNewActivity.class).setup().get();
        EditText text = diary.findViewById(R.id.editview);
        text.setText(new String(new char[1001]).replace('\0', 'a'));
        // onAddNewClick and onClickEvent are the layout's onClick handlers of the save button and
        // the category row.
        diary.onAddNewClick(diary.findViewById(R.id.addnew_commit));
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/diary/create"));

        diary.onClickEvent(null);
        Intent pick = shadowOf(diary).getNextStartedActivity();
        assertEquals(AddNewEventActivity.class.getName(), pick.getComponent().getClassName());
        Bundle picked = new Bundle();
        picked.putString("activity", "{\"id\":\"12\",\"code\":\"A2\",\"name\":\"Reading\",\"icon\":\"\",\"color\":\"27AE60\"}");
        shadowOf(diary).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("bundle", picked));

        text.setText("Read two chapters.");
        diary.onAddNewClick(diary.findViewById(R.id.addnew_commit));
        String sent = server.request("mobile/diary/create");
        assertTrue(sent.contains("diary_category.id=12"));
        assertTrue(sent.contains("Read"));
    }
}
