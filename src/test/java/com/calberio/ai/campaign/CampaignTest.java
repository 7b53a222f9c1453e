package com.calberio.ai.campaign;

import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 2: a teacher's class activities, found by keyword, and their members, a student's
 * own school and interschool activities and their details, against the school server stand-in.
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
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        TeachRoomActivity rooms = Robolectric.buildActivity(TeachRoomActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(rooms).contains("1A"));
        assertTrue(clickRow(rooms.getWindow().getDecorView(), "1A"));
        CampaignListActivity list = Robolectric.buildActivity(CampaignListActivity.class, next(rooms, CampaignListActivity.class)).setup().get();
        assertTrue(server.request("mobile/activity/activity_list").contains("queryId=11"));
        SchoolServerSession.waitUntil(() -> texts(list).contains("Robotics club"));
        // a keyword none of the class's activities hold shows none, one in its name finds it
        search(list, "chess");
        assertFalse(texts(list).contains("Robotics club"));
        assertTrue(texts(list).contains(list.getString(R.string.isempty_activity_tip)));
        search(list, "robot");
        assertTrue(server.request("mobile/activity/activity_list").contains("keyword=robot"));
        assertTrue(texts(list).contains("Robotics club"));
        assertTrue(clickRow(list.getWindow().getDecorView(), "Robotics club"));
        CampaignDetailActivity detail = Robolectric.buildActivity(CampaignDetailActivity.class, next(list, CampaignDetailActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(detail).contains("Build and program robots."));
        // the members tab is handed the activity's id
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(server.request("mobile/activity/students").contains("queryId=801"));
        SchoolServerSession.waitUntil(() -> texts(detail).contains("Lee Ka Yan"));
    }

    private static void search(CampaignListActivity list, String keyword) {
        list.findViewById(R.id.rl_bg_search).performClick();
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
        assertTrue(detail.getIntent().getStringExtra("jsonObjectData").contains("Inter-school debate"));
    }
}
