package com.calberio.ai.agenda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calberio.ai.Finger;
import com.calberio.ai.ListViewActivity;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.takepictures.Camera;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A student's daily agenda on the main screen's first tab and a parent's switch between
 * children, and the start of homework posting, the teacher's homework screen with its class rows and its
 * camera's permission request; a parent's message card added to the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private static AgendaFragment agenda(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AgendaFragment) return (AgendaFragment) fragment;
        }
        return null;
    }

    private static int shownGroups(AgendaFragment agenda) {
        AgendaFragment2 day = (AgendaFragment2) agenda.pageFragments.get(agenda.getViewPager().getCurrentItem());
        return day == null || day.adapter == null ? 0 : day.adapter.getGroupCount();
    }

    @Test
    public void theStudentsAgendaShowsTheDaysItemsWithTheCalendarLabels() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AgendaFragment agenda = agenda(main);

        // Today's page shows its items in groups after the header, and the calendar has its labels.
        SchoolServerSession.waitUntil(() -> shownGroups(agenda) > 1 && agenda.labelJson != null);
        // the items shown are the day's, the date asked for
        AgendaFragment2 day = (AgendaFragment2) agenda.pageFragments.get(agenda.getViewPager().getCurrentItem());
        assertTrue(server.requests().contains("date=" + day.dateFilter));
        for (int i = 1; i < day.groups.length(); i++) {
            JSONArray items = day.groups.optJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                assertTrue(items.optJSONObject(j).optString("time").startsWith(day.dateFilter));
            }
        }
    }

    @Test
    public void theTeachersHomeworkScreenAsksForHomeworkOnly() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        HomeWork2Activity homework = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/agenda/list"));
        assertTrue(server.requests().contains("data_type=3"));
        AgendaFragment agenda = agenda(homework);
        SchoolServerSession.waitUntil(() -> shownGroups(agenda) == 1);
    }

    /** The parent's child switch lists each child with the count of its agenda items. */
    @Test
    public void theParentsChildSwitchShowsEachChildsAgendaCount() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> agenda(main) != null && agenda(main).getView() != null);
        PopupWindow earlier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ScreenText.tap(agenda(main).getView().findViewById(R.id.view_user_select));

        SchoolServerSession.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != earlier);
        ListView children = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        TextView count = children.getAdapter().getView(0, null, children).findViewById(R.id.text_agenda_num);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }

    /**
     * The bell, from the app's start: the parent marks the to-do messages read, and the
     * bell tapped again offers the chats still unread, not the messages, and its row opens the
     * chats; the app opened again finds them read too.
     */
    @Test
    public void messagesMarkedReadFromTheBellStayRead() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(Finger.view(main, R.id.btn_notification));
        // the pop-up's rows, past the tab bar's own "Messages"
        Finger.shown(main, main.getString(R.string.agenda_header_item8));
        Finger.tap(main, main.getString(R.string.agenda_header_item2));
        ListViewActivity messages = Finger.next(main);
        Finger.shown(messages, "Remember to bring your library books tomorrow.");
        Finger.tap(messages, messages.getString(R.string.agenda_sign_all_read));
        SchoolServerSession.waitUntil(() -> server.request("mobile/agenda/read").contains("ids=302,303,"));
        messages.onBackPressed();
        Finger.back(main, messages);

        // the pop-up shown again holds the chats alone, and its row opens them
        Finger.tap(Finger.view(main, R.id.btn_notification));
        Finger.shown(main, main.getString(R.string.agenda_header_item8));
        View todo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNull(Finger.shown(todo, main.getString(R.string.agenda_header_item2)));
        Finger.tap(todo, main.getString(R.string.agenda_header_item8));
        ListViewActivity chats = Finger.next(main);
        assertEquals(main.getString(R.string.agenda_header_item8), ((TextView) Finger.view(chats, R.id.navbar_top_title)).getText().toString());
        chats.onBackPressed();
        Finger.back(main, chats);

        MainActivity again = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(Finger.view(again, R.id.btn_notification));
        TextView unreadChats = Finger.shown(again, again.getString(R.string.agenda_header_item8));
        // the parent's chats hold nothing unread
        assertEquals("0", ((TextView) ((View) unreadChats.getParent()).findViewById(R.id.noFinishNum)).getText().toString());
        assertNull(Finger.shown(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                again.getString(R.string.agenda_header_item2)));
    }

    /**
     * From the app's start: the parent switches to the second child, whose message
     * card's Add to diary opens the composer, and the entry is saved as that child's.
     */
    @Test
    public void aMessageCardsAddToDiarySavesTheChosenChildsEntry() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(Finger.view(main, R.id.view_user_select));
        Finger.tap(main, "Wong Siu Wai");
        Finger.shown(main, "S1B: bring a swimsuit on Friday.");
        Finger.tap(main, main.getString(R.string.add_to_diary));
        // the card's button, then its pop-up's
        Finger.tap(main, main.getString(R.string.add_to_diary));
        AddNewActivity entry = Finger.next(main);
        Finger.tap(Finger.view(entry, R.id.addnew_commit));
        String saved = server.request("mobile/diary/create");
        assertTrue(saved, saved.contains("diary.user.id=2003") && saved.contains("swimsuit"));
    }

    // Granted, the camera would start CameraX, which has no camera device under Robolectric.
    @Test
    public void aTeacherWhoRefusesTheCameraIsSentToTheAppsPermissionSettings() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        HomeWork2Activity homework = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(homework);
        homework.findViewById(R.id.btn_camera).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("result", "61"));
        Camera camera = Robolectric.buildActivity(Camera.class, shadow.getNextStartedActivityForResult().intent).setup().get();

        // The camera explains why it asks, then the platform asks the user, who refuses.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(camera).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent settings = shadowOf(camera).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + camera.getPackageName(), settings.getDataString());
        assertTrue(camera.isFinishing());
    }
}
