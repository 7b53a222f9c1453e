package com.calberio.ai.campaign;

import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 2: a teacher's class activities and their members, a student's own activities and
 * their details, against the school server stand-in.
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
        assertTrue(clickRow(list.getWindow().getDecorView(), "Robotics club"));
        CampaignDetailActivity detail = Robolectric.buildActivity(CampaignDetailActivity.class, next(list, CampaignDetailActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(detail).contains("Build and program robots."));
        // the members tab is handed the activity's id
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(server.request("mobile/activity/students").contains("queryId=801"));
        SchoolServerSession.waitUntil(() -> texts(detail).contains("Lee Ka Yan"));
    }

    @Test
    public void aStudentSeesSchoolAndInterschoolActivities() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        StudentCampaignListActivity list = Robolectric.buildActivity(StudentCampaignListActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(list).contains("Inter-school debate"));
        assertTrue(texts(list).contains("Robotics club"));
        assertTrue(server.request("mobile/activity/activity_list").contains("queryId=2001"));
        // a row opens its activity
        ScreenText.tap(list.getWindow().getDecorView(), "Inter-school debate");
        assertTrue(next(list, CampaignDetailActivity.class).getStringExtra("jsonObjectData").contains("Inter-school debate"));
    }
}
