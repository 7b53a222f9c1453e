package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.CommunitySearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29: the search entry hands the typed keyword to the community search; blank input starts
 * no search.
 */
@RunWith(RobolectricTestRunner.class)
public class DailySearchActivityTest {

    private SchoolServerSession server;
    private DailySearchActivity activity;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
        activity = Robolectric.buildActivity(DailySearchActivity.class).setup().get();
        input = activity.findViewById(R.id.et_search);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aKeywordOpensTheCommunitySearch() {
        input.setText("  art  ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunitySearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("art", started.getStringExtra("keyword"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankInputSearchesNothing() {
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
