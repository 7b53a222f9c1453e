/*
 * Runs a cold start with the gesture app lock turned on, driving the lock screen by hand and
 * handing its result back to the start screen. It checks that no client config is requested before
 * the lock is passed, that a wrong pattern changes the tip and leaves the lock open, and that the
 * saved pattern closes it so the start can go on. It borrows the grid-drawing helpers from
 * GestureSetActivityTest.
 */
package com.calberio.ai.biometrics;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static com.calberio.ai.biometrics.GestureSetActivityTest.draw;
import static com.calberio.ai.biometrics.GestureSetActivityTest.gestureView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * With the app lock on, the start waits on the lock screen; a wrong pattern is counted, the user's own pattern
 * unlocks and the start goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyLockActivityTest {

    @Test
    public void theStartGoesOnOnlyOnceTheGestureUnlocksTheApp() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            LastUser saved = new LastUser();
            saved.userName = "teacher1";
            // The saved user holds the MD5-signed password, the same form the sign-in request
            // sends.
            saved.pwd = RequestParams.md5Sign("teacher123");
            saved.userType = 1;
            AppPreferenceStore store = new AppPreferenceStore();
            store.saveLastUser(server.context, saved);
            VerifyBean lock = store.getCurrentVerifyBean(server.context);
            // The lock is set on the bean that getCurrentVerifyBean returns and saved back, so the
            // start screen reads it as the current user's lock.
            lock.setStartUp(true);
            lock.setVerifyType(VerifyBean.TYPE_GESTURE);
            lock.setGesturePassword("03678");
            store.saveVerifyBean(server.context, lock);

            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            // The start screen is expected to open the lock screen for a result instead of
            // carrying on with its own start.
            ShadowActivity.IntentForResult locked = shadowOf(startup).getNextStartedActivityForResult();
            assertEquals(VerifyLockActivity.class.getName(), locked.intent.getComponent().getClassName());
            SchoolServerSession.settle();
            // settle lets pending work finish, so a zero count here means the config request is
            // held back and has not simply not gone out yet.
            assertEquals(0, server.count("mobile/client/config"));

            VerifyLockActivity screen = Robolectric.buildActivity(VerifyLockActivity.class, locked.intent).setup().get();
            draw(gestureView(screen, R.id.gestureLockview), 2, 5, 8, 7, 6);
            // After one wrong stroke, the tip is expected to be verify_tips6 formatted with the
            // argument 4.
            assertEquals(screen.getString(R.string.verify_tips6, "4"), ((TextView) screen.findViewById(R.id.tip_tv)).getText().toString());
            assertFalse(screen.isFinishing());
            draw(gestureView(screen, R.id.gestureLockview), 0, 3, 6, 7, 8);
            assertTrue(screen.isFinishing());

            // The two activities were built separately, so the lock screen's result is delivered
            // to the start screen by hand; the config request is only expected after this.
            shadowOf(startup).receiveResult(locked.intent, Activity.RESULT_CANCELED, null);
            waitUntil(() -> server.count("mobile/client/config") > 0);
        } finally {
            server.stop();
            // The lock screen holds the app's pop-ups back until it is destroyed, which this test leaves undone.
            CalberioApp.isAdvertiseShown = false;
        }
    }
}
