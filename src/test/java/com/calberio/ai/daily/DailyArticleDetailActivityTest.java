package com.calberio.ai.daily;

import static org.junit.Assert.assertTrue;

import com.calberio.ai.R;
import com.calberio.ai.eshop.ShopServer;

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

    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = new ShopServer();
        server.signInParent();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String request(String path) {
        return server.output().split(path)[1].split("\n")[0];
    }

    @Test
    public void theArticleIsCollectedAndItsChannelFollowed() throws Exception {
        DailyArticleDetailActivity activity = Robolectric.buildActivity(DailyArticleDetailActivity.class,
                DailyArticleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), null, "6101")).setup().get();
        ShopServer.waitFor(() -> server.output().contains("/daily/sponsor/checkSponsor"));
        assertTrue(request("/daily/article/detail").contains("id=6101"));

        activity.findViewById(R.id.collect_layout).performClick();
        ShopServer.waitFor(() -> server.output().contains("/daily/article/collect"));
        assertTrue(request("/daily/article/collect").contains("id=6101"));

        activity.findViewById(R.id.follow_btn).performClick();
        ShopServer.waitFor(() -> server.output().contains("/daily/user/followed"));
        assertTrue(request("/daily/user/followed").contains("id=6301"));
    }
}
