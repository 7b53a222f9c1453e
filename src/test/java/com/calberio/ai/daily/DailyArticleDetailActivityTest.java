/*
 * Tests of the Daily article screen, opened through createIntent with an article id. Each test
 * waits for the checkSponsor request before tapping bottom-bar labels, which it finds by their
 * string resources. Each tap is checked through the request path and parameters the server session
 * recorded, the WebView's last URL, the latest dialog, or the next started activity. The second
 * test opens another article to show that the same channel label can lead to SponsorDetailActivity
 * instead of CommunityMerchantsActivity.
 */
package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.share.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A Daily article is collected and its channel followed; the bottom bar's comments,
 * channel and share open what the code opens, each tapped through its text.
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
        // The detail request must carry the same id that was passed to createIntent.
        assertTrue(server.request("daily/article/detail").contains("id=6101"));

        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.collect));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/article/collect"));
        assertTrue(server.request("daily/article/collect").contains("id=6101"));
        // The expected label is read once outside the lambda and compared against collect_tv until
        // the collect response has changed the label.
        String collected = activity.getString(R.string.collected);
        SchoolServerSession.waitUntil(() -> collected.equals(((android.widget.TextView) activity.findViewById(R.id.collect_tv)).getText().toString()));

        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.community_follow));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/user/followed"));
        assertTrue(server.request("daily/user/followed").contains("id=6301"));
    }

    @Test
    public void theBottomBarOpensTheCommentsTheChannelAndTheShareSheet() throws Exception {
        DailyArticleDetailActivity activity = Robolectric.buildActivity(DailyArticleDetailActivity.class,
                DailyArticleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), null, "6101")).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/sponsor/checkSponsor"));
        SchoolServerSession.settle();

        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.detail_comments_label));
        // The comments label starts no activity; it loads a javascript: URL into the WebView,
        // which the shadow reports as the last loaded URL.
        assertEquals("javascript:gotoAll()", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // the art studio is a channel, not a sponsor
        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.detail_channel_label));
        // getNextStartedActivity removes the intent from the shadow's queue, so no later read on
        // this activity sees it again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunityMerchantsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("6301", started.getStringExtra("id"));

        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.detail_share_label));
        // Both the dialog's type and its showing state must hold for the latest dialog Robolectric
        // tracked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());

        // the sports foundation's article opens the foundation's sponsor page
        DailyArticleDetailActivity sponsored = Robolectric.buildActivity(DailyArticleDetailActivity.class,
                DailyArticleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), null, "6104")).setup().get();
        // The first article already sent a checkSponsor request, so waiting for id=5501 in
        // particular keeps the wait from passing at once on the earlier request.
        SchoolServerSession.waitUntil(() -> server.request("daily/sponsor/checkSponsor").contains("id=5501"));
        SchoolServerSession.settle();
        ScreenText.tap(sponsored.getWindow().getDecorView(), sponsored.getString(R.string.detail_channel_label));
        // The sponsored article is a separate activity with its own queue of started intents, so
        // the channel tap on the first article does not interfere here.
        Intent sponsor = shadowOf(sponsored).getNextStartedActivity();
        assertEquals(SponsorDetailActivity.class.getName(), sponsor.getComponent().getClassName());
        assertEquals("5501", sponsor.getStringExtra("id"));
    }
}
