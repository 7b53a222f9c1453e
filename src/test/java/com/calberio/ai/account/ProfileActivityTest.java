/*
 * Signs student1 in against a local server and builds ProfileActivity directly. It then checks the
 * URLs loaded by its ProfileFragment's left and centre web views, the intent started by a
 * goLifeListory call on the imagelistner JavaScript bridge, and the edit button. The finally block
 * stops the server even when an assertion fails.
 */
package com.calberio.ai.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.StudyReportWebActivity;
import com.model.AppConfig;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A student's portfolio from the function grid: its tabs load the student's pages, a page's link opens the
 * life history, and "edit" opens the student record.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void thePortfolioTabsLoadTheStudentsPages() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        try {
            ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            ProfileFragment profile = (ProfileFragment) screen.getSupportFragmentManager().findFragmentById(R.id.profile_fragment);
            String token = RequestParams.getInstance(screen).getToken();
            // URLs are checked by prefix only: the base URL, stu_user_id 2001 and the session
            // token, with anything after left unchecked.
            assertTrue(shadowOf(profile.leftWebView).getLastLoadedUrl().startsWith(AppConfig.profileIUrl + "?stu_user_id=2001&token=" + token));

            // Selecting tab 1 loads the centre web view; its token is not checked.
            profile.tabBarView.selectTab(1);
            assertTrue(shadowOf(profile.centerWebView).getLastLoadedUrl().startsWith(AppConfig.profileAUrl + "?stu_user_id=2001"));

            ((ProfileFragment.WebBridge) shadowOf(profile.leftWebView).getJavascriptInterface("imagelistner"))
                    .goLifeListory("{\"code\":\"read\",\"name\":\"Reading\"}");
            // The bridge is called as the page's script would call it. The JSON code "read"
            // becomes code=read in the life history URL, followed by studentid 2001 and the token.
            Intent history = shadowOf(screen).getNextStartedActivity();
            assertEquals(StudyReportWebActivity.class.getName(), history.getComponent().getClassName());
            assertTrue(history.getStringExtra("url").startsWith(AppConfig.lifeHistoryUrl + "?code=read&studentid=2001&token=" + token));

            screen.findViewById(R.id.btn_edit).performClick();
            // The edit button opens RecordActivity.
            assertEquals(RecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
