/*
 * A single test opts in to Daily. Clicking btn_submit must record a save_user_interested request
 * and start DailyActivity. That same intent then builds DailyActivity, whose fragment container
 * must hold a VisitorDailySocialFragment.
 */
package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opting in to Daily: the opt-in is sent and the Daily feed opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyInterestSubmitActivityTest {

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
    public void optingInOpensTheDailyFeed() throws Exception {
        DailyInterestSubmitActivity activity = Robolectric.buildActivity(DailyInterestSubmitActivity.class).setup().get();
        activity.findViewById(R.id.btn_submit).performClick();
        // peek leaves the intent queued for the getNextStartedActivity call below.
        SchoolServerSession.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(server.requests().contains("/mobile/user/save_user_interested"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyActivity.class.getName(), started.getComponent().getClassName());

        DailyActivity daily = Robolectric.buildActivity(DailyActivity.class, started).setup().get();
        // Idling the main looper commits the pending fragment transaction before the container is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(daily.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VisitorDailySocialFragment);
    }
}
