package com.calberio.ai.agenda;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10, a student's daily agenda on the main screen's first tab, and job 11's start, the
 * teacher's homework screen with its class rows.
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
    public void theTeachersHomeworkScreenAsksForHomeworkOnly() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        HomeWork2Activity homework = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/agenda/list"));
        assertTrue(server.requests().contains("data_type=3"));
        AgendaFragment agenda = agenda(homework);
        SchoolServerSession.waitUntil(() -> shownGroups(agenda) == 1);
    }
}
