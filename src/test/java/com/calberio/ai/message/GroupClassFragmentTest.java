/*
 * Opens the teacher's classes-and-groups screen and waits for one teaching section to load, then
 * clicks the first cell of that section's grid. The intent this starts must target
 * GroupInfoActivity, with a "js" JSON extra whose id is 3. The same intent then builds the info
 * page, and the test waits until a member's name shows there. A tap on the visible "Students"
 * target must send an update for group 3 with student=1 and parent=2. The first helper finds views
 * depth-first and never returns a view from a hidden branch.
 */
package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A teacher's classes and groups, and a group's info page opened from them, with its
 * members and send targets.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupClassFragmentTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The first shown view of the type in the tree. */
    private static <T extends View> T first(View view, Class<T> type) {
        // An INVISIBLE or GONE view ends the search of its whole subtree, even if visible children
        // of the wanted type lie inside.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A node that matches is returned before its children are searched, so the outermost match
        // wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // Children are searched in index order, and the first one that yields a match ends the
            // loop, so the search is depth-first in pre-order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null here means nothing visible of the type exists under this view.
        return null;
    }

    @Test
    public void opensTheInfoOfATeachingGroup() throws Exception {
        AdminProfileActivity activity = Robolectric.buildActivity(AdminProfileActivity.class).setup().get();
        server.request("mobile/groups/list");
        FullListView teaching = first(activity.findViewById(R.id.fragment_container), FullListView.class);
        ListView sections = teaching.getlisetView();
        // Header and footer rows are subtracted, so the condition holds once exactly one section
        // row is loaded.
        SchoolServerSession.waitUntil(() -> sections.getAdapter().getCount() - sections.getHeaderViewsCount() - sections.getFooterViewsCount() == 1);

        View section = sections.getAdapter().getView(sections.getHeaderViewsCount(), null, sections);
        // A raw AdapterView class is passed, so the first visible adapter view inside the section
        // is taken, whatever kind of grid it is.
        AdapterView<?> grid = first(section, AdapterView.class);
        assertNotNull(grid);
        // performClick on the cell view fires the cell's own click listener, not the grid's
        // item-click callback.
        grid.getAdapter().getView(0, null, grid).performClick();

        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
        // optInt returns 0 when "js" has no id, so a missing id fails the assertion instead of
        // throwing.
        assertEquals(3, new JSONObject(info.getStringExtra("js")).optInt("id"));

        // The group's members and its send targets, which its admin changes with a tap.
        GroupInfoActivity group = Robolectric.buildActivity(GroupInfoActivity.class, info).setup().get();
        View screen = group.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(screen, "Lam Ka Ho") != null);
        TextView students = ScreenText.find(screen, "Students");
        // The "Students" row's parent must be visible, which shows this admin is offered the send
        // targets.
        assertEquals(View.VISIBLE, ((View) students.getParent()).getVisibility());
        students.performClick();
        String update = server.request("mobile/groups/update");
        // The request text is the assertion message, so a failure prints what was actually sent.
        assertTrue(update, update.contains("groupId=3") && update.contains("student=1") && update.contains("parent=2"));
    }
}
