/*
 * Tests of the Daily search box, built fresh in setUp for a signed-in parent with its et_search
 * input. The search action with a padded keyword must start CommunitySearchActivity with the
 * trimmed keyword and finish the search screen. That community search is then run so the keyword
 * gets saved, and a new search screen shows the keyword in its history until the group's clear
 * icon is tapped. Input of spaces only starts nothing.
 */
package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.community.CommunitySearchActivity;
import com.model.ApiTask;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search entry hands the typed keyword to the community search, which keeps it in
 * the history; blank input starts no search.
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

    /** The keyword searched shows in the history the next time, until the history is cleared. */
    @Test
    public void aKeywordOpensTheCommunitySearchAndStaysInTheHistoryUntilCleared() {
        // The spaces around the word are there to show the keyword is trimmed; the extra must be
        // exactly "chess".
        input.setText("  chess  ");
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunitySearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("chess", started.getStringExtra("keyword"));
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(CommunitySearchActivity.class, started).setup();
        // the stand-in prints a request before it keeps the keyword: the save is kept once answered
        SchoolServerSession.waitUntil(() -> server.count("daily/keyword/save") == 1 && RequestParams.getInstance(activity)
                .getTasks().keySet().stream().noneMatch(task -> task.startsWith(ApiTask.TaskType.TaskType_Keyword_Save.name())));
        // The new search screen is built only after the save has finished, so the history it loads
        // can include the keyword.
        DailySearchActivity again = Robolectric.buildActivity(DailySearchActivity.class).setup().get();
        ViewGroup groups = again.findViewById(R.id.layout_flow);
        SchoolServerSession.waitUntil(() -> ScreenText.find(groups, "chess") != null);

        // The clear icon sits in the first history group; after the tap the keyword must
        // disappear, and exactly one delete request must be recorded.
        groups.getChildAt(0).findViewById(R.id.clear_img).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(groups, "chess") == null);
        assertEquals(1, server.count("daily/keyword/delete"));
    }

    @Test
    public void blankInputSearchesNothing() {
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // A null next intent means nothing was started; spaces alone count as blank input.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
