package com.calberio.ai.campaign;

import static org.junit.Assert.assertFalse;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.library.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1 from the app's start: a teacher's own classes, a class's activity and its own members,
 * against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    public void aTeacherOpensOwnClassesActivityAndItsMembers() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        TeachRoomActivity rooms = Finger.function(main, "Activities");
        Finger.shown(rooms, "1B");
        // 2A is another teacher's class
        assertFalse(Screens.texts(rooms).contains("2A"));
        Finger.tap(rooms, "1A");
        CampaignListActivity list = Finger.next(rooms);
        Finger.tap(list, "Robotics club");
        CampaignDetailActivity detail = Finger.next(list);
        // the members' page, by a swipe of the pager: its tab's title does not show on the tab bar yet
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        Finger.shown(detail, "Lee Ka Yan");
        Finger.shown(detail, "Wong Siu Ming");
        // the debate's member alone is not the club's
        assertFalse(Screens.texts(detail).contains("Cheung Wing Yan"));
    }
}
