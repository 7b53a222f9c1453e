package com.calberio.ai.account;

import static com.calberio.ai.agenda.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.agenda.SchoolServerSession;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A11: signing out from the settings: after confirming, the server ends the session and the app
 * opens the main screen again as a visitor.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetActivityTest {

    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signingOutEndsTheSessionAndReopensTheMainScreenAsAVisitor() {
        AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();

        ListView list = settings.findViewById(R.id.listView);
        View logout = null;
        for (int i = 0; logout == null && i < list.getAdapter().getCount(); i++) {
            logout = list.getAdapter().getView(i, null, list).findViewById(R.id.account_logout_layout);
        }
        logout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();

        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_get_base", false));
        assertTrue(server.requests().contains("/mobile/user/logout"));
        assertEquals(0, RequestParams.getInstance(server.context).getUserType());
    }
}
