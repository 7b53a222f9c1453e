/*
 * Exercises the teacher's calendar screens under Robolectric against a local SchoolServerSession
 * that signs in teacher1 before each test and stops afterwards. Some tests build single activities
 * directly from intents and poll the server's request log and the list adapters' JSON data. Others
 * start from the app's main screen and move through it with Finger. The private helpers read a
 * FullListView's adapter data, count its rows, and find the parents' meeting's unread badge and
 * message dot, so assertions can compare what is shown with what was loaded.
 */
package com.calberio.ai.calendar;

import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.CalendarTipsActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.calendar.dialog.CalendarDetailDialog;
import com.calberio.ai.message.SelectUserActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/**
 * A teacher's calendar and its search, and an event's details and pausing it; a
 * new event's rows, tapped through what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * A new session is made for each test in signIn and stopped in stop, so request counts and
     * logs start fresh in every test.
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the JSON rows behind a FullListView. When the inner list has headers or footers its
     * adapter is a HeaderViewListAdapter wrapper, and the BaseAdapter holding the data sits inside
     * it.
     */
    private static JSONArray data(FullListView listView) {
        ListAdapter adapter = listView.getPrototype().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((BaseAdapter) adapter).getData();
    }

    /**
     * A list that has not loaded yet has null data, which counts as 0 rows, so waitUntil can poll
     * it safely before the first response arrives.
     */
    private static int rows(FullListView listView) {
        return data(listView) == null ? 0 : data(listView).length();
    }

    @Test
    public void myCalendarShowsTheMonthsDaysAndTheSearchShowsTheEventsWithTheKeyword() {
        CalendarIndexActivity calendar = Robolectric.buildActivity(CalendarIndexActivity.class).setup().get();

        // The month is requested with a startDate parameter; the test waits on the request log
        // first, because the response is handled asynchronously.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/calendar/my"));
        assertTrue(server.requests().contains("startDate="));
        // One row is expected, since the data loaded for the month is grouped by date and here
        // holds a single group.
        SchoolServerSession.waitUntil(() -> rows(calendar.findViewById(R.id.listView)) == 1);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.add_img).getVisibility());
        // Both the add and manage buttons are expected to show for this signed-in teacher.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.manage_btn).getVisibility());

        calendar.findViewById(R.id.search_btn).performClick();
        // The search button is expected to start CalendarSearchActivity, which is then built from
        // that same intent.
        Intent search = shadowOf(calendar).getNextStartedActivity();
        CalendarSearchActivity searching = Robolectric.buildActivity(CalendarSearchActivity.class, search).setup().get();
        ((EditText) searching.findViewById(R.id.search_edit)).setText("Mathematics");
        searching.findViewById(R.id.search_btn).performClick();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/calendar/search_my"));
        assertTrue(server.requests().contains("keyword=Mathematics"));
        FullListView found = searching.findViewById(R.id.listView);
        // Both the row count and the visible text are checked, so a stale row from an earlier load
        // cannot pass.
        SchoolServerSession.waitUntil(() -> rows(found) == 1 && ScreenText.find(found, "P4A Mathematics") != null);

        // a word no event holds finds none, searched once the list has loaded what its end asks for
        // (the page after the one shown), which would otherwise be the last search the server saw
        SchoolServerSession.answered();
        ((EditText) searching.findViewById(R.id.search_edit)).setText("Chemistry");
        // The second search reuses the same screen and list, so the zero-row check also shows that
        // the earlier result was cleared.
        searching.findViewById(R.id.search_btn).performClick();
        // server.request returns the latest request for that path; the keyword check makes sure
        // the row count is read after the Chemistry search and not after the page load.
        SchoolServerSession.waitUntil(() -> server.request("mobile/calendar/search_my").contains("keyword=Chemistry") && rows(found) == 0);
    }

    @Test
    public void anEventsDetailsShowAndItsManagerPausesIt() {
        // The details screen takes the event id and a date string in its intent; the date is
        // today's, in ISO form.
        Intent intent = new Intent(server.context, CalendarDetailActivity.class).putExtra("id", "902").putExtra("date", LocalDate.now().toString());
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, intent).setup().get();

        SchoolServerSession.waitUntil(() -> "Parents' meeting".equals(((TextView) detail.findViewById(R.id.cal_title_tv)).getText().toString()));
        assertTrue(server.requests().contains("id=902"));
        // The right-hand menu is expected to be offered for this event.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.right_layout).getVisibility());
        // a copy starts from this event
        detail.findViewById(R.id.right_layout).performClick();
        // The copy item is expected to start CalendarAddActivity, and the name field must fill
        // from event 902.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_copy).performClick();
        CalendarAddActivity copy = Robolectric.buildActivity(CalendarAddActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        SchoolServerSession.waitUntil(() -> "Parents' meeting".equals(((TextView) copy.findViewById(R.id.name_edit)).getText().toString()));

        // The manage menu entry is found by its label text in the whole window, not by id.
        ScreenText.tap(withText(detail.getWindow().getDecorView(), detail.getString(R.string.calendar_manage_menu)));
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.dialog_stop).performClick();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/calendar/update_status"));
        assertTrue(server.requests().contains("eventId=902"));
        // Pausing is expected to send the event id with isActive=0.
        assertTrue(server.requests().contains("isActive=0"));
        // The details screen is expected to close once the status update is answered.
        SchoolServerSession.waitUntil(detail::isFinishing);
    }

    /**
     * From the app's start: the parents' meeting's message shows unread (its dot, and 1 in
     * the month's count) until the meeting's details open; then the month and the details opened
     * again hold it read.
     */
    @Test
    public void anEventsMessageIsReadOnceItsDetailsOpen() throws Exception {
        // Starts from the main screen instead of building the calendar directly, so the month
        // reflects the message state the server holds.
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        CalendarIndexActivity calendar = Finger.function(main, "Calendar");
        assertEquals(1, unread(calendar));
        Finger.tap(calendar, "Parents' meeting");
        CalendarDetailActivity detail = Finger.next(calendar);
        assertEquals(View.VISIBLE, dot(detail).getVisibility());
        // Opening the details is expected to mark message 31 as read on the server.
        assertTrue(server.request("mobile/pushmsg/update_msg_read_status").contains("ids=[31]"));
        Finger.tap(Finger.view(detail, R.id.back_btn));
        // Going back to the month and then reopening it from the main screen makes the month
        // reload, so the count below comes from fresh data.
        Finger.back(calendar, detail);

        CalendarIndexActivity again = Finger.function(main, "Calendar");
        // After the read, the month's data and the badge both hold 0 for this event.
        assertEquals(0, unread(again));
        Finger.tap(again, "Parents' meeting");
        assertEquals(View.GONE, dot(Finger.next(again)).getVisibility());
    }

    /**
     * The unread count of the parents' meeting in the month the screen was given, as its row
     * reads it, which its row's badge shows (none when there is none).
     */
    private static int unread(CalendarIndexActivity calendar) {
        // The badge is looked up before the data walk, beside the row that shows the meeting's
        // name.
        TextView badge = Finger.beside(Finger.shown(calendar, "Parents' meeting"), R.id.message_num_tv);
        JSONArray dates = data(calendar.findViewById(R.id.listView));
        for (int i = 0; i < dates.length(); i++) {
            // Each date group holds its events in a "list" array, which the loop scans for event
            // id 902.
            JSONArray list = dates.optJSONObject(i).optJSONArray("list");
            for (int j = 0; j < list.length(); j++) {
                if ("902".equals(list.optJSONObject(j).optString("id"))) {
                    int count = list.optJSONObject(j).optInt("messageRemindNum");
                    // The badge must show exactly when the data's messageRemindNum is above 0; for
                    // example, a count of 1 needs a visible badge reading 1, and 0 needs it gone.
                    assertEquals(count > 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
                    // When the count is positive, the number returned is the badge's own text, so
                    // a badge that disagrees with the data fails the caller's assertEquals.
                    return count > 0 ? Integer.parseInt(badge.getText().toString()) : count;
                }
            }
        }
        // Reached only when no date group in the loaded data holds event 902.
        throw new AssertionError("no parents' meeting in the month");
    }

    /** The unread dot of the meeting's message in its details. */
    private static View dot(CalendarDetailActivity detail) {
        // The dot sits in the same row as the message text, so it is found through that text
        // view's parent.
        return ((View) Finger.shown(detail, "Please join on time.").getParent()).findViewById(R.id.dot_view);
    }

    /**
     * From the app's start: a copy saved as an online meeting is listed in the
     * month on its start's day, and its details open the meeting's link.
     */
    @Test
    public void aTeacherCopiesAnEventFromItsManageMenuAsAnOnlineMeeting() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        CalendarIndexActivity calendar = Finger.function(main, "Calendar");
        Finger.tap(calendar, "P4A Mathematics");
        CalendarDetailActivity detail = Finger.next(calendar);
        Finger.tap(Finger.view(detail, R.id.right_layout));
        Finger.tap(detail, "Copy");
        CalendarAddActivity copy = Finger.next(detail);
        // The copy's name is filled in after a response arrives, so the test waits for it before
        // renaming, or the loaded name could overwrite the typed one.
        SchoolServerSession.waitUntil(() -> "P4A Mathematics".equals(((TextView) copy.findViewById(R.id.name_edit)).getText().toString()));
        ((EditText) copy.findViewById(R.id.name_edit)).setText("P4A Mathematics online");
        // online, on Zoom, from the times picked to the link typed
        Finger.tap(Finger.view(copy, R.id.online_switch));
        // The meeting tool row only appears once the online switch is on.
        Finger.tap(Finger.view(copy, R.id.meeting_tool_layout));
        Finger.tap(copy, "Zoom");
        Finger.tap(Finger.view(copy, R.id.start_date_tv));
        // Confirming the start picker with no change keeps its preset value.
        Finger.tap(copy, copy.getString(R.string.confirm));
        // it ends a year on, past its start
        Finger.tap(Finger.view(copy, R.id.end_date_tv));
        // Sets the first NumberPicker in the end-date dialog to the current year plus one, less
        // 1900, so the end comes after the start picked just before.
        ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class)
                .setValue(LocalDate.now().getYear() + 1 - 1900);
        Finger.tap(copy, copy.getString(R.string.confirm));
        ((EditText) copy.findViewById(R.id.meeting_link_edit)).setText("https://zoom.example/j/4401");
        // The top-right text saves the event.
        Finger.tap(Finger.view(copy, R.id.right_tv));
        String sent = server.request("mobile/calendar/save");
        // The link is checked with its slashes written as \/, the way the JSON inside the request
        // encodes them.
        assertTrue(sent, sent.contains("name=P4A Mathematics") && sent.contains("online=1") && sent.contains("meetingType=2")
                && sent.contains("\"meetingName\":\"Zoom\"") && sent.contains("https:\\/\\/zoom.example\\/j\\/4401"));
        // The add screen is expected to close only after the save is answered.
        SchoolServerSession.waitUntil(copy::isFinishing);

        CalendarIndexActivity again = Finger.function(main, "Calendar");
        Finger.tap(again, "P4A Mathematics online");
        CalendarDetailActivity saved = Finger.next(again);
        // Tapping the progress row of a saved online event is expected to open its link in a view
        // intent.
        Finger.tap(Finger.view(saved, R.id.progress_tv));
        assertEquals("https://zoom.example/j/4401", shadowOf(saved).getNextStartedActivity().getDataString());
    }

    /**
     * From the app's start: a new online event for a class picked in the whole school's
     * picker is saved, and the month lists it on its start's day.
     */
    @Test
    public void aNewEventForAClassPickedInTheWholeSchoolShowsInTheMonth() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        CalendarIndexActivity calendar = Finger.function(main, "Calendar");
        Finger.tap(Finger.view(calendar, R.id.add_img));
        CalendarAddActivity add = Finger.next(calendar);
        ((EditText) Finger.view(add, R.id.name_edit)).setText("P4A reading hour");
        // The subject row's id is spelled suject_tv in the layout.
        Finger.tap(Finger.view(add, R.id.suject_tv));
        Finger.tap(add, "English");
        // its teacher is the teacher who makes it
        Finger.shown(add, "Chan Tai Man");
        Finger.tap(Finger.view(add, R.id.senduser_tv));
        SelectUserActivity picker = Finger.next(add);
        // The picker is expected to request groups starting at groupsId=0 when it opens.
        assertTrue(server.request("mobile/groups/layers").contains("groupsId=0"));
        Finger.tap(picker, "P4A");
        Finger.tap(Finger.view(picker, R.id.navbar_top_right_text));
        // Finger.back returns the picker's result to the add screen.
        Finger.back(add, picker);
        // online, on Zoom, from now to a year on
        Finger.tap(Finger.view(add, R.id.online_switch));
        Finger.tap(Finger.view(add, R.id.meeting_tool_layout));
        Finger.tap(add, "Zoom");
        Finger.tap(Finger.view(add, R.id.start_date_tv));
        Finger.tap(add, add.getString(R.string.confirm));
        Finger.tap(Finger.view(add, R.id.end_date_tv));
        ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class)
                .setValue(LocalDate.now().getYear() + 1 - 1900);
        Finger.tap(add, add.getString(R.string.confirm));
        ((EditText) add.findViewById(R.id.meeting_link_edit)).setText("https://zoom.example/j/2601");
        Finger.tap(Finger.view(add, R.id.right_tv));
        String sent = server.request("mobile/calendar/save");
        // The chosen class is expected to be sent as the only entry in selectedCodes, with type 1
        // and id 61.
        assertTrue(sent, sent.contains("selectedCodes=[{\"type\":\"1\",\"id\":\"61\"}]"));
        SchoolServerSession.waitUntil(add::isFinishing);

        // Finger.shown fails if the new event's name is not listed when the month opens again.
        Finger.shown(Finger.function(main, "Calendar"), "P4A reading hour");
    }

    @Test
    public void aReminderOpensTheOnlineMeetingsLink() {
        // The reminder screen takes the event id, today's date and a title in its intent.
        Intent intent = new Intent(server.context, CalendarTipsActivity.class)
                .putExtra("id", "902").putExtra("date", LocalDate.now().toString()).putExtra("title", "Reminder");
        CalendarTipsActivity tips = Robolectric.buildActivity(CalendarTipsActivity.class, intent).setup().get();
        // The reminder is expected to show the event as a CalendarDetailDialog once its data
        // arrives.
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CalendarDetailDialog);

        ShadowDialog.getLatestDialog().findViewById(R.id.intent_online_tv).performClick();

        Intent join = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        // The link opened is expected to be event 902's meeting URL served by the local server.
        assertEquals("http://127.0.0.1/meeting/902", join.getDataString());
    }

    @Test
    public void aCopiedEventIsSavedWithTheOriginalsNameSubjectTeachersAndDates() {
        CalendarIndexActivity calendar = Robolectric.buildActivity(CalendarIndexActivity.class).setup().get();
        // The month's single date group must load before the event's row can be tapped.
        SchoolServerSession.waitUntil(() -> rows(calendar.findViewById(R.id.listView)) == 1);
        ScreenText.tap(calendar.findViewById(R.id.listView), "P4A Mathematics");
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        SchoolServerSession.waitUntil(() -> "P4A Mathematics".equals(((TextView) detail.findViewById(R.id.cal_title_tv)).getText().toString()));
        detail.findViewById(R.id.right_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_copy).performClick();
        CalendarAddActivity add = Robolectric.buildActivity(CalendarAddActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The copy is expected to fetch the source event before filling its form; both waits are
        // needed, since the fields fill after that response.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/calendar/get"));
        SchoolServerSession.waitUntil(() -> "P4A Mathematics".equals(((TextView) add.findViewById(R.id.name_edit)).getText().toString()));

        // The form is saved unchanged, so every value sent comes from the copied event.
        add.findViewById(R.id.right_tv).performClick();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/calendar/save"));
        // Only the text from the save request onward is checked, so values that appear in earlier
        // requests, such as the fetched event, cannot satisfy the assertions.
        String sent = server.requests().substring(server.requests().indexOf("/mobile/calendar/save"));
        assertTrue(sent.contains("name=P4A Mathematics"));
        assertTrue(sent.contains("subjectId=3"));
        assertTrue(sent.contains("teacherIds=1001"));
        assertTrue(sent.contains("online=0"));
        // The copy is expected to keep today's date in the dates it sends.
        assertTrue(sent.contains(LocalDate.now().toString()));
        SchoolServerSession.waitUntil(add::isFinishing);
    }

    /**
     * From the app's start: an event copied under a new name is saved, and the month
     * opened again lists it on its day, and its details are its own.
     */
    @Test
    public void aSavedEventShowsInTheMonthAndItsDetails() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        CalendarIndexActivity calendar = Finger.function(main, "Calendar");
        Finger.tap(calendar, "P4A Mathematics");
        CalendarDetailActivity detail = Finger.next(calendar);
        // Waits until the details, including the teacher, have loaded before opening the menu.
        Finger.shown(detail, "Chan Tai Man");
        Finger.tap(Finger.view(detail, R.id.right_layout));
        Finger.tap(detail, "Copy");
        CalendarAddActivity copy = Finger.next(detail);
        // Waits until the copy's name has filled in before renaming it.
        Finger.shown(copy, "P4A Mathematics");
        ((EditText) Finger.view(copy, R.id.name_edit)).setText("P4A Science");
        Finger.tap(Finger.view(copy, R.id.right_tv));
        SchoolServerSession.waitUntil(copy::isFinishing);

        CalendarIndexActivity again = Finger.function(main, "Calendar");
        Finger.tap(again, "P4A Science");
        CalendarDetailActivity saved = Finger.next(again);
        SchoolServerSession.waitUntil(() -> "P4A Science".equals(((TextView) saved.findViewById(R.id.cal_title_tv)).getText().toString()));
        // The copy is expected to keep the source event's time range.
        Finger.shown(saved, "09:00-09:40");
        // next month's sports day is not this month's
        assertTrue(ScreenText.find(again.findViewById(R.id.listView), "Sports day") == null);
    }

    @Test
    public void theManagerListsTheSchoolsEventsAndFiltersToMine() {
        CalendarManageActivity manage = Robolectric.buildActivity(CalendarManageActivity.class).setup().get();
        // The manager is expected to list three events for the school at first.
        SchoolServerSession.waitUntil(() -> rows(manage.findViewById(R.id.listView)) == 3);
        assertTrue(server.requests().contains("/mobile/calendar/manage_list"));

        // the school's sports day is another's: "mine" keeps the two this teacher hosts
        manage.findViewById(R.id.my_cal_tv).performClick();
        // The filter is expected to resend the list request with calType=1 and show two rows.
        SchoolServerSession.waitUntil(() -> server.requests().contains("calType=1") && rows(manage.findViewById(R.id.listView)) == 2);
    }

    @Test
    public void aNewEventWithoutANameIsNotSaved() throws Exception {
        CalendarAddActivity add = Robolectric.buildActivity(CalendarAddActivity.class).setup().get();

        // Waiting for the subjects load makes sure the screen is fully set up before the save tap.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/school/subjects"));
        add.findViewById(R.id.right_tv).performClick();
        // settle lets any request the tap might start go out before checking that none did.
        SchoolServerSession.settle();

        // With no name, no save request must be sent and the screen must stay open.
        assertTrue(!server.requests().contains("/mobile/calendar/save"));
        assertTrue(!add.isFinishing());
    }

    @Test
    public void aNewEventsRowsOpenTheirChoicesAndTheOnlineSwitchSwapsThem() throws Exception {
        CalendarAddActivity add = Robolectric.buildActivity(CalendarAddActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/school/subjects"));

        // The last popup is read before the tap, so assertNotSame proves the tap opened a new
        // popup and did not just find an old one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ScreenText.tap(add.findViewById(R.id.suject_tv));
        PopupWindow subjects = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(before, subjects);
        assertTrue(subjects.isShowing());
        subjects.dismiss();
        ScreenText.tap(add.findViewById(R.id.teacher_tv));
        // The teacher row is expected to open CalendarSwitchTeacherActivity, and the type row to
        // open CalendarLocationSetActivity.
        assertEquals(CalendarSwitchTeacherActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        ScreenText.tap(add.findViewById(R.id.calendar_type_tv));
        assertEquals(CalendarLocationSetActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // While the event is offline, the date rows are expected to be hidden.
        assertFalse(add.findViewById(R.id.start_date_tv).isShown());

        // Online, the meeting's dates show in place of the type row; the start is picked first.
        ScreenText.tap(add.findViewById(R.id.online_switch));
        assertFalse(add.findViewById(R.id.calendar_type_tv).isShown());
        ScreenText.tap(add.findViewById(R.id.start_date_tv));
        Dialog start = ShadowDialog.getLatestDialog();
        ScreenText.tap(withText(start.getWindow().getDecorView(), add.getString(R.string.confirm)));
        // Confirming the start picker is expected to fill the start row's text.
        assertFalse(((TextView) add.findViewById(R.id.start_date_tv)).getText().toString().isEmpty());
        ScreenText.tap(add.findViewById(R.id.end_date_tv));
        // The end row is expected to open its own new dialog, not show the start dialog again.
        assertNotSame(start, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
