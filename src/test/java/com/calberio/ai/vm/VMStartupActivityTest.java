package com.calberio.ai.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 42: after the FutureBot splash, the points page shows the student's balance and the latest
 * machine message from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VMStartupActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theSplashLeadsToTheBalanceAndMessages() {
        VMStartupActivity splash = Robolectric.buildActivity(VMStartupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VMIndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        VMIndexActivity index = Robolectric.buildActivity(VMIndexActivity.class, next).setup().get();
        View root = index.getWindow().getDecorView();
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "The FutureBot in the hall") != null);
        SchoolServerSession.waitUntil(() -> "120".equals(VMSession.points));
        assertTrue(server.requests().contains("/mobile/futureBot/points"));
    }
}
