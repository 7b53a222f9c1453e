package com.calberio.ai.campaign;

import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A teacher's own classes, their activities, found by keyword, and each activity's
 * own members under the Participants tab, a student's own school and interschool activities and their details, from the
 * app's start against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    public void aTeacherOpensAClassActivityAndItsMembers() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        TeachRoomActivity rooms = Finger.function(main, "Activities");
        Finger.shown(rooms, "1B");
        // 2A is another teacher's class
        assertFalse(texts(rooms).contains("2A"));
        Finger.tap(rooms, "1A");
        CampaignListActivity list = Finger.next(rooms);
        Finger.shown(list, "Robotics club");
        assertTrue(server.request("mobile/activity/activity_list").contains("queryId=11"));
        // a keyword none of the class's activities hold shows none, one in its name finds it
        search(list, R.id.rl_bg_search, "chess");
        Finger.shown(list, list.getString(R.string.isempty_activity_tip));
        assertFalse(texts(list).contains("Robotics club"));
        // the overlay hides once the field holds text
        search(list, R.id.et_search, "robot");
        assertTrue(server.request("mobile/activity/activity_list").contains("keyword=robot"));
        Finger.tap(list, "Robotics club");
        CampaignDetailActivity detail = Finger.next(list);
        Finger.shown(detail, "Build and program robots.");
        // the members tab is handed the activity's id
        Finger.tap(detail, "Participants");
        Finger.shown(detail, "Lee Ka Yan");
        Finger.shown(detail, "Wong Siu Ming");
        assertTrue(server.request("mobile/activity/students").contains("queryId=801"));
        // the debate's member alone is not the club's
        assertFalse(texts(detail).contains("Cheung Wing Yan"));
    }

    /** Types the keyword in the search field, reached through the view tapped, and searches. */
    private static void search(CampaignListActivity list, int tapped, String keyword) {
        Finger.tap(Finger.view(list, tapped));
        EditText edit = list.findViewById(R.id.et_search);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(SchoolServerSession.answered());
    }

    @Test
    public void aStudentSeesTheirSchoolAndInterschoolActivities() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        StudentCampaignListActivity list = Finger.function(main, "Activities");
        Finger.shown(list, "Inter-school debate");
        Finger.shown(list, "Robotics club");
        assertTrue(server.request("mobile/activity/activity_list").contains("queryId=2001"));
        // a row opens its activity
        Finger.tap(list, "Inter-school debate");
        CampaignDetailActivity detail = Finger.next(list);
        Finger.shown(detail, "Debate teams from four schools meet every month.");
    }
}
