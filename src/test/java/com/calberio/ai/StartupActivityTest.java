/*
 * Two tests run StartupActivity under Robolectric against a SchoolServerSession that is made
 * before each test and stopped after it. startUntilNextScreen drives the start screen until it
 * launches its successor, checks that it finished, and returns that intent. Each test then checks
 * which screen that intent names and which paths the server recorded, and builds MainActivity to
 * count its tabs. With no saved user the app ends on MainActivity with the community tab names;
 * with a saved LastUser it signs in again and goes to AdvertisementActivity.
 */
package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calberio.ai.bean.LastUser;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, from the launcher screen to the main screen's tabs, against the
 * school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private SchoolServerSession server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the start screen until it opens the next one, and returns that intent. */
    private Intent startUntilNextScreen() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(startup);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        // it closes behind the next screen, so back from there does not come to it
        assertTrue(startup.isFinishing());
        return shadow.getNextStartedActivity();
    }

    @Test
    public void aFreshInstallFetchesTheConfigAndOpensTheCommunityTabsAsAVisitor() {
        Intent next = startUntilNextScreen();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests().contains("/mobile/client/config"));
        assertTrue(server.requests().contains("/mobile/base/data"));

        // It is built from the start screen's own intent, so MainActivity receives the same extras
        // the app would have passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String[] names = main.getResources().getStringArray(R.array.mainbar_social_names);
        // A visitor gets one tab per entry of mainbar_social_names, in that order, so the first
        // tab's label must equal names[0].
        assertEquals(names.length, main.tabBar.getChildCount());
        assertEquals(names[0], ((TextView) main.tabBar.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aSavedUserIsSignedInAgainAndGetsTheTabsOfTheSchoolConfig() {
        // an earlier session: signed in, with the sign-in kept
        server.signIn("teacher1", "teacher123", 1, null);
        LastUser saved = new LastUser();
        saved.userName = "teacher1";
        // pwd holds the md5Sign of the password rather than the plain text.
        saved.pwd = RequestParams.md5Sign("teacher123");
        saved.userType = 1;
        new AppPreferenceStore().saveLastUser(server.context, saved);

        // This is the length of the request log before the start. substring(before) below then
        // sees only the requests the start screen made, not those from signIn.
        int before = server.requests().length();

        Intent next = startUntilNextScreen();

        assertEquals(AdvertisementActivity.class.getName(), next.getComponent().getClassName());
        String sent = server.requests().substring(before);
        assertTrue(sent.contains("/mobile/user/login"));
        assertTrue(sent.contains("account=teacher1"));
        // This checks that the user type stored after the repeated sign-in is teacher1's type 1.
        assertEquals(1, RequestParams.getInstance(server.context).getUserType());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected count comes from the tabbars array in the signed-in user's app_config, so
        // the check follows whatever the sign-in reply sets.
        int tabs = RequestParams.getInstance(server.context).getCurrentUser()
                .optJSONObject("app_config").optJSONArray("tabbars").length();
        assertEquals(tabs, main.fragments.size());
        assertEquals(tabs, main.tabBar.getChildCount());
    }
}
