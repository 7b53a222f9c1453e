package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.attendance.AttendanceActivity;
import com.calberio.ai.message.NoticeDetailActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * T8: a parent's agenda items of one type, opened from the to-do popup, marked read all at once,
 * with the cards' own actions (W3: a notice card opens the notice; W2: a meeting card's join button
 * asks whether the meeting has started). T9: a class's member list, searched by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    private static final String MEETING = "{\"list\":[{\"id\":\"303\",\"data_type\":2,\"is_read\":1,\"time\":\"2026-12-15 10:00:00\","
            + "\"item\":{\"id\":503,\"content\":\"Parents' evening online\",\"meeting_id\":\"m9\",\"send_user\":{\"id\":1001,\"name\":\"Chan Tai Man\"},"
            + "\"exp_item\":{\"title\":\"Parents' evening\",\"meeting_button_name\":\"Join\",\"host_user_id\":\"1001\"}}}]}";

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private static ListAdapter rows(ListViewActivity screen) {
        ListView list = ((FullListView) screen.findViewById(R.id.listView)).getlisetView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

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
        waitUntil(() -> rows(screen).getCount() == 3);
        assertTrue(server.request("mobile/agenda/list").contains(" type=1,"));
        assertEquals(screen.getString(R.string.agenda_header_item1), ((TextView) screen.findViewById(R.id.navbar_top_title)).getText().toString());

        rows(screen).getView(1, null, null).performClick();
        assertEquals(NoticeDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.GONE, rows(screen).getView(2, null, null).findViewById(R.id.view_msg_finish).getVisibility());
        screen.findViewById(R.id.navbar_top_right_text).performClick();
        waitUntil(() -> rows(screen).getView(2, null, null).findViewById(R.id.view_msg_finish).getVisibility() == View.VISIBLE);
        assertTrue(server.request("mobile/agenda/read").contains("ids=311,301,302,"));
    }

    @Test
    public void aMeetingCardsJoinButtonAsksWhetherTheMeetingHasStarted() throws Exception {
        server = new SchoolServerSession("mobile/agenda/list", MEETING).signIn("91234567", "parent123", 3, null);
        ListViewActivity screen = agendaOfType(2);
        waitUntil(() -> rows(screen).getCount() == 1);

        rows(screen).getView(0, null, null).findViewById(R.id.link_jitsi).performClick();
        assertTrue(server.request("mobile/message/get_meeting_status").contains("meetingId=m9"));
        String tip = screen.getString(R.string.meeting_wait_tip);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && textShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tip));
    }

    private static boolean textShown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textShown(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void aClassesMembersAreSearchedByNameAndAStudentOpensTheirAttendance() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        // as the group's page opens one of its classes
        Intent intent = new Intent(server.context, ListViewActivity.class).putExtra("type", 3).putExtra("groupId", "61").putExtra("title", "P4A");
        ListViewActivity screen = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        waitUntil(() -> rows(screen).getCount() == 3);
        assertTrue(server.request("mobile/groups/members").contains("groupId=61"));
        assertEquals("P4A", ((TextView) screen.findViewById(R.id.navbar_top_title)).getText().toString());

        ((EditText) screen.findViewById(R.id.search_text)).setText("Wong");
        assertEquals(1, rows(screen).getCount());
        ((EditText) screen.findViewById(R.id.search_text)).setText("Lam");
        assertEquals(1, rows(screen).getCount());

        rows(screen).getView(0, null, null).findViewById(R.id.cell_user).performClick();
        Intent attendance = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals("2002", attendance.getStringExtra("userid"));
    }
}
