package com.calberio.ai.pmi;

import static com.calberio.ai.library.LibServer.next;
import static com.calberio.ai.library.LibServer.text;
import static org.junit.Assert.assertTrue;

import com.calberio.ai.R;
import com.calberio.ai.library.LibServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 5 and 6 as far as the hidden colours let them run (PmiListCell and PmiNameActivity parse
 * colours left empty): my projects asked for by the school year the base data gives, and the
 * submission history for the same year.
 */
@RunWith(RobolectricTestRunner.class)
public class PmiTest {

    private LibServer server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    public void aStudentBrowsesProjectsAndHistoryByTheSchoolYear() throws Exception {
        server = new LibServer("student1", "student123", 2);
        PmiIndexActivity index = Robolectric.buildActivity(PmiIndexActivity.class).setup().get();
        String mine = server.request("pmi/my");
        // the first year and every project type ("All", code "")
        assertTrue(mine, mine.contains("yearId=3") && mine.matches(".*projectCode=[,}].*"));
        LibServer.waitUntil(() -> "2025-2026".equals(text(index, R.id.date_tv)));
        index.findViewById(R.id.cal_btn).performClick();
        Robolectric.buildActivity(PmiHistoryActivity.class, next(index, PmiHistoryActivity.class)).setup().get();
        assertTrue(server.request("pmi/history").contains("yearId=3"));
    }
}
