/*
 * Drives the activity detail screen under Robolectric against a SchoolServerSession that setUp
 * signs in and tearDown stops, so each test gets its own session. The first two tests build the
 * screen from an intent for activity 7101 of TYPE_ACTIVITY, then check the requests it sent, what
 * it shows, and what tapping a label starts or sends. The third test reaches the same activity
 * from the main screen through Finger, collects it, and opens it a second time from that main
 * screen.
 */
package com.calberio.ai.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An activity's page: it is collected, and its sponsor's header leads to the sponsor;
 * its sponsor, followed, is shown followed when the page opens again. Each is tapped
 * through its text.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityClassDetailActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        // Runs before each test body, so every screen built in a test is created against a
        // signed-in session.
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theActivitysSponsorOpens() throws Exception {
        Intent intent = ActivityClassDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "7101", null,
                ActivityClassDetailActivity.TYPE_ACTIVITY);
        // setup() takes the activity through create, start and resume, so its first requests go
        // out during this line.
        ActivityClassDetailActivity activity = Robolectric.buildActivity(ActivityClassDetailActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/sponsor/checkSponsor"));
        // the sponsor check's reply decides where the sponsor's header leads
        assertTrue(SchoolServerSession.answered());
        assertTrue(server.request("daily/activity/detail").contains("id=7101"));
        // an activity with sign-up periods shows its sign-up button in place of share
        SchoolServerSession.settle();
        assertFalse(activity.findViewById(R.id.share_layout).isShown());
        assertTrue(activity.findViewById(R.id.bookmark_right_btn).isShown());


        // The header is found by its visible label, so changing detail_channel_label's text or
        // where it is shown changes what this tap hits.
        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.detail_channel_label));
        // getNextStartedActivity returns null when nothing was started, which would then fail at
        // the next line rather than in an assertion.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SponsorDetailActivity.class.getName(), started.getComponent().getClassName());
        // 5501 is the sponsor the server gives for activity 7101, and the follow test below
        // expects the same id.
        assertEquals("5501", started.getStringExtra("id"));
    }

    @Test
    public void aFollowedSponsorIsShownFollowedWhenThePageOpensAgain() throws Exception {
        Intent intent = ActivityClassDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "7101", null,
                ActivityClassDetailActivity.TYPE_ACTIVITY);
        ActivityClassDetailActivity activity = Robolectric.buildActivity(ActivityClassDetailActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/daily/sponsor/checkSponsor"));
        ScreenText.tap(activity.getWindow().getDecorView(), activity.getString(R.string.community_follow));
        assertTrue(server.request("daily/user/followed").contains("id=5501"));
        String followed = activity.getString(R.string.community_followed);
        SchoolServerSession.waitUntil(() -> followed.equals(((TextView) activity.findViewById(R.id.follow_tv)).getText().toString()));

        // A second instance has its own views, so its followed label can only come from what it
        // loads, not from the first instance's screen.
        ActivityClassDetailActivity again = Robolectric.buildActivity(ActivityClassDetailActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> followed.equals(((TextView) again.findViewById(R.id.follow_tv)).getText().toString()));
    }

    /** From the app's start: the football camp collected shows collected when it is opened again. */
    @Test
    public void aCollectedActivityShowsCollectedWhenOpenedAgain() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        ActivityClassDetailActivity camp = Finger.function(main, "Football camp");
        String collected = camp.getString(R.string.collected);
        Finger.tap(Finger.view(camp, R.id.collect_layout));
        SchoolServerSession.waitUntil(() -> collected.equals(((TextView) camp.findViewById(R.id.collect_tv)).getText().toString()));
        // The collect request names 7101, so the activity opened as Football camp is the same one
        // the other tests build by id.
        assertTrue(server.request("daily/activity/collect").contains("id=7101"));

        ActivityClassDetailActivity again = Finger.function(main, "Football camp");
        SchoolServerSession.waitUntil(() -> collected.equals(((TextView) again.findViewById(R.id.collect_tv)).getText().toString()));
    }
}
