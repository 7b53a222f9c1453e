/*
 * Covers the parents' sign-in page against the test server. The setup opens the sign-in screen on
 * the parents' page and waits for the phone codes from the base data. Each test then fills that
 * page's fields and taps its button. The tests check the requests sent, the stored user type and
 * token, and whether the usage statement or a message dialog follows.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A parent signs in with the phone number and password on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Opened fresh before each test and stopped after it.
     */
    private SchoolServerSession server;
    /**
     * The sign-in screen built before each test, on the parents' page.
     */
    private LoginActivity login;

    @Before
    public void openTheParentsPage() throws Exception {
        server = new SchoolServerSession();
        // An "identify" of 3 opens the screen on the parents' page.
        Intent intent = new Intent(server.context, LoginActivity.class).putExtra("identify", 3);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // the phone codes come with the base data, which the page keeps
        waitUntil(() -> RequestParams.getInstance(server.context).getPhoneCodes() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fills the parents' page of the pager and taps its sign-in button. */
    private void submit(String phone, String password) {
        // Climbs from the button to the pager's direct child that holds it, so the fields are
        // looked up only in that page.
        View button = login.findViewById(R.id.btn_parent_login);
        View page = button;
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        ((EditText) page.findViewById(R.id.login_user_name)).setText(phone);
        ((EditText) page.findViewById(R.id.login_user_pass)).setText(password);
        button.performClick();
    }

    @Test
    public void theRightPasswordSignsInAndOpensTheUsageStatementFirst() {
        submit("91234567", "parent123");

        // Waits until the screen has started its next activity, which comes after the server's
        // reply.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(LimitedActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests().contains("account=91234567"));
        // The phone code 852 is sent with the number.
        assertTrue(server.requests().contains("852"));
        assertFalse("the password is not sent as typed", server.requests().contains("parent123"));
        // The stored user type for the parent is 3.
        assertEquals(3, RequestParams.getInstance(server.context).getUserType());
    }

    /** A general user signs in on the same phone page, which posts user_type 3, and gets the community tabs. */
    @Test
    public void aGeneralUserSignsInOnThePhonePageAndGetsTheCommunityTabs() {
        submit("92345678", "general123");

        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The phone page posts user type 3 even for a general user.
        assertTrue(server.request("mobile/user/login").contains("user_type=3"));
        // The stored type follows the server's reply, 5, not the type posted.
        assertEquals(5, RequestParams.getInstance(server.context).getUserType());
        // The statement is built from the started intent and agreed to, so the main screen can be
        // built from its intent in turn.
        LimitedActivity statement = Robolectric.buildActivity(LimitedActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        statement.findViewById(R.id.check_layout).performClick();
        statement.findViewById(R.id.next_btn).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(statement).getNextStartedActivity()).setup().get();
        // Every name in the social tab bar's array must appear on the tab bar.
        for (String tab : main.getResources().getStringArray(R.array.mainbar_social_names)) {
            assertNotNull(tab, ScreenText.find(main.findViewById(R.id.tabBarView), tab));
        }
    }

    @Test
    public void aWrongPasswordIsToldAndStaysOnTheSignInScreen() {
        submit("91234567", "wrong");

        // Waits for the message dialog telling of the refusal.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // No token is stored, so it reads as an empty string.
        assertEquals("", RequestParams.getInstance(server.context).getToken());
    }
}
