package com.calberio.ai.daily;

import static org.junit.Assert.assertTrue;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 28: a Daily article is collected and its channel followed.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyArticleDetailActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theArticleIsCollectedAndItsChannelFollowed() throws Exception {
        DailyArticleDetailActivity activity = Robolectric.buildActivity(DailyArticleDetailActivity.class,
                DailyArticleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), null, "6101")).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/sponsor/checkSponsor"));
        assertTrue(server.request("daily/article/detail").contains("id=6101"));

        activity.findViewById(R.id.collect_layout).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/article/collect"));
        assertTrue(server.request("daily/article/collect").contains("id=6101"));
        String collected = activity.getString(R.string.collected);
        SchoolServerSession.waitUntil(() -> collected.equals(((android.widget.TextView) activity.findViewById(R.id.collect_tv)).getText().toString()));

        activity.findViewById(R.id.follow_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/user/followed"));
        assertTrue(server.request("daily/user/followed").contains("id=6301"));
    }
}
