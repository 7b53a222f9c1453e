/*
 * Two Robolectric tests drive real activities. The first signs in on one server session, stops it
 * and opens a new one, so the record screen's request carries a token the new server does not
 * know. Tapping the dialog's left button must then start the login screen, with the stored token
 * empty and the first-login flag set. The second builds a BaseActivity subclass that calls
 * onOpenedFromLink in onCreate, and checks that finishing it starts StartupActivity.
 */
package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.RecordActivity;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A screen whose request finds the session ended offers to sign in again, and signing in
 * again starts from a cleared session. And a screen opened on its own by a link starts the app
 * when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionAndLinkTest {

    @Test
    public void anEndedSessionLeadsBackToSignIn() throws Exception {
        SchoolServerSession before = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        before.stop();
        // a new server knows no session: the old token has ended
        SchoolServerSession server = new SchoolServerSession();
        try {
            RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
            // The dialog only appears once the record screen's request has been answered, so the
            // test polls for it instead of checking right after setup.
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomerMsgDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();

            Intent next = shadowOf(record).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(server.requests().contains("/mobile/user/info"));
            assertEquals("", RequestParams.getInstance(server.context).getToken());
            assertTrue(RequestParams.getInstance(server.context).isFirstLogin());
        } finally {
            // Stopping in finally means a failed assertion does not leave this server running into
            // the next test.
            server.stop();
        }
    }

    /**
     * It is public and static so Robolectric can create it as an activity without an outer
     * instance.
     */
    public static class LinkScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            onOpenedFromLink();
        }
    }

    @Test
    public void aScreenALinkOpenedAloneStartsTheAppWhenItCloses() {
        LinkScreen screen = Robolectric.buildActivity(LinkScreen.class).setup().get();
        screen.finish();

        // The start is read from the application's shadow rather than the screen's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
