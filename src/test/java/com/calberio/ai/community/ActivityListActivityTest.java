/*
 * Opens the list of new activities for area 0001 under Robolectric against a session signed in by
 * setUp, waits for rows, then checks the list request, the rows shown and where a row leads. Rows
 * are read through the adapter helper below, which strips any header wrapper so that counts and
 * positions match the content rows.
 */
package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A "more" list of community content, here the area's new activities; a row opens the
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityListActivityTest {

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
    public void aNewActivityOfTheAreaOpensItsPage() throws Exception {
        Intent intent = ActivityListActivity.createIntentWithArea(RuntimeEnvironment.getApplication(), "New",
                ActivityListActivity.CategoryType.ActivityNew, "0001");
        ActivityListActivity activity = Robolectric.buildActivity(ActivityListActivity.class, intent).setup().get();
        FullListView list = activity.findViewById(R.id.listView);
        SchoolServerSession.waitUntil(() -> adapter(list).getCount() > 0);
        assertTrue(server.requests().contains("/daily/activity/activity_new"));
        // Hong Kong Island's three, not Kowloon's choir workshop
        assertEquals(3, adapter(list).getCount());
        // Each row is built fresh with no convertView and searched by its text, and find returns
        // null when the text is absent.
        for (int i = 0; i < adapter(list).getCount(); i++) {
            assertNull(ScreenText.find(adapter(list).getView(i, null, list.getPrototype()), "Christmas choir workshop"));
        }

        // Position 1 is the second content row, which is expected to be activity 7103.
        adapter(list).getView(1, null, list.getPrototype()).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityClassDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7103", started.getStringExtra("id"));
        assertEquals(ActivityClassDetailActivity.TYPE_ACTIVITY, started.getIntExtra("pageType", 0));
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are added.
     * Unwrapped, a list with one header and three rows counts 3, not 4, and position 0 is the
     * first row.
     */
    private static ListAdapter adapter(FullListView list) {
        ListAdapter adapter = list.getPrototype().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
