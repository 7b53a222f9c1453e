/*
 * Drives ListViewActivity in two roles against a SchoolServerSession: as one agenda type's list,
 * built directly from an intent, and as a class's member list, reached by tapping through the
 * teacher's screens. Each test signs in first, lets the screen load by polling with waitUntil,
 * then checks both the rows shown and the requests the server recorded. The rows helper unwraps
 * the list's HeaderViewListAdapter, so counts cover data rows only. The server field is set inside
 * each test rather than in a @Before, and the @After stops it.
 */
package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.attendance.AttendanceActivity;
import com.calberio.ai.message.AdminProfileActivity;
import com.calberio.ai.message.GroupInfoActivity;
import com.calberio.ai.message.NoticeDetailActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A parent's own agenda items of one type, opened from the to-do popup, marked read all at
 * once, with the cards' own actions (a notice card opens the notice). A class's member list,
 * opened from the school-wide group's page and searched by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views exist;
     * unwrapping means getCount excludes those views, so three notices give 3.
     */
    private static ListAdapter rows(ListViewActivity screen) {
        ListView list = ((FullListView) screen.findViewById(R.id.listView)).getlisetView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * setup() runs create, start and resume, so the list's request has already gone out when the
     * activity is returned.
     */
    private static ListViewActivity agendaOfType(int dataType) {
        // as the agenda's to-do popup opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class)
                .putExtra("type", 1).putExtra("data_type", dataType).putExtra("date", 0);
        return Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
    }

    @Test
    public void theNoticesAreListedOpenedAndAllMarkedRead() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, null);
        ListViewActivity screen = agendaOfType(1);
        // the parent's own notices, the type asked for
        waitUntil(() -> rows(screen).getCount() == 3);
        // The space and the comma bound the match, so a longer value such as type=12 would not
        // pass.
        assertTrue(server.request("mobile/agenda/list").contains(" type=1,"));
        assertNotNull(ScreenText.row(((FullListView) screen.findViewById(R.id.listView)).getlisetView(), "Sports day reply slip"));
        assertEquals(screen.getString(R.string.agenda_header_item1), ((TextView) screen.findViewById(R.id.navbar_top_title)).getText().toString());

        // The started activity is only recorded by Robolectric, not run, so the next started
        // activity can be read back and checked.
        rows(screen).getView(1, null, null).performClick();
        assertEquals(NoticeDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the messages (type 2), whose unread one shows read once all are marked read
        ListViewActivity messages = agendaOfType(2);
        waitUntil(() -> rows(messages).getCount() == 2);
        // Before marking, the first message's finish marker is GONE, which is the unread state
        // this test starts from.
        assertEquals(View.GONE, rows(messages).getView(0, null, null).findViewById(R.id.view_msg_finish).getVisibility());
        // The navbar's right-hand text is the mark-all-read action for this list.
        messages.findViewById(R.id.navbar_top_right_text).performClick();
        // getView builds the row afresh on each poll, so the wait sees the adapter's updated data
        // rather than a stale view.
        waitUntil(() -> rows(messages).getView(0, null, null).findViewById(R.id.view_msg_finish).getVisibility() == View.VISIBLE);
        // Both message ids go in one read request, each followed by a comma.
        assertTrue(server.request("mobile/agenda/read").contains("ids=302,303,"));
    }

    @Test
    public void aClassesMembersAreSearchedByNameAndAStudentOpensTheirAttendance() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        // Functions, Classes and groups, the Groups tab, the school-wide group, then one of its classes
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View functions = ScreenText.tab(main, 3);
        waitUntil(() -> ScreenText.find(functions, "Classes and groups") != null);
        ScreenText.tap(functions, "Classes and groups");
        AdminProfileActivity groups = ScreenText.open(main, AdminProfileActivity.class);
        View shown = groups.getWindow().getDecorView();
        // Index 1 of group_class_tabs is the Groups tab; taking it from resources keeps the tap in
        // step with the shown label.
        ScreenText.tap(shown, groups.getResources().getStringArray(R.array.group_class_tabs)[1]);
        waitUntil(() -> ScreenText.find(shown, "Calberio Demo School") != null);
        ScreenText.tap(shown, "Calberio Demo School");
        GroupInfoActivity school = ScreenText.open(groups, GroupInfoActivity.class);
        ListView rows = ((FullListView) school.findViewById(R.id.listView)).getPrototype();
        View[] classRow = new View[1];
        // A one-element array lets the lambda store the row it finds; the assignment inside the
        // condition both saves it and ends the wait.
        waitUntil(() -> (classRow[0] = classRow(rows, "P3A")) != null);
        assertTrue(server.request("mobile/groups/layers").contains("groupsId=1"));
        classRow[0].performClick();

        ListViewActivity screen = ScreenText.open(school, ListViewActivity.class);
        // the class's students (user type 2), not its teachers or parents
        waitUntil(() -> rows(screen).getCount() == 2);
        assertTrue(server.request("mobile/groups/members").contains("groupId=3"));
        assertEquals("P3A", ((TextView) screen.findViewById(R.id.navbar_top_title)).getText().toString());

        ((EditText) screen.findViewById(R.id.search_text)).setText("Wong");
        assertEquals(1, rows(screen).getCount());
        ((EditText) screen.findViewById(R.id.search_text)).setText("Lam");
        assertEquals(1, rows(screen).getCount());

        // The tap goes to the user cell inside the row, not to the row itself; the userid extra
        // carries that student's id.
        rows(screen).getView(0, null, null).findViewById(R.id.cell_user).performClick();
        Intent attendance = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals("2002", attendance.getStringExtra("userid"));
    }

    /** The class row of the group's page that shows the class's name. */
    private static View classRow(ListView rows, String name) {
        // Each row is built with getView rather than read from the list's children, so rows not
        // laid out on screen are found too; the returned cell is what gets clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            View cell = row == null ? null : row.findViewById(R.id.cell_class);
            // Rows without a visible class cell are skipped, so only class rows are compared by
            // name.
            if (cell != null && cell.getVisibility() == View.VISIBLE
                    && name.contentEquals(((TextView) cell.findViewById(R.id.tv_class_name)).getText())) {
                return cell;
            }
        }
        return null;
    }
}
