/*
 * Starts the sign-in screen with one saved account that has gesture quick sign-in turned on,
 * follows it to the gesture screen and draws that account's pattern. It then checks the sign-in
 * request sent with the saved credentials, the main screen being opened, and the user type and
 * last user that were recorded.
 */
package com.calberio.ai.biometrics;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static com.calberio.ai.biometrics.GestureSetActivityTest.draw;
import static com.calberio.ai.biometrics.GestureSetActivityTest.gestureView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.bean.VerifyBean;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A saved account with quick sign-in by gesture: the sign-in screen offers it, and the account's pattern signs
 * in with the saved password and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyLoginActivityTest {

    @Test
    public void theSavedAccountsPatternSignsIn() throws Exception {
        SchoolServerSession server = new SchoolServerSession();
        try {
            AppPreferenceStore store = new AppPreferenceStore();
            // The saved account list is a JSON array of account objects; its password is stored
            // already MD5-signed.
            store.saveUserList(server.context, new JSONArray().put(new JSONObject().put("account", "teacher1")
                    .put("password", RequestParams.md5Sign("teacher123")).put("user_type", 1).put("user_area", 0)));
            // getVerifyBean is keyed by account name, so the quick sign-in settings belong to
            // teacher1 only.
            VerifyBean quick = store.getVerifyBean(server.context, "teacher1");
            quick.setLogin(true);
            quick.setVerifyType(VerifyBean.TYPE_GESTURE);
            quick.setGesturePassword("03678");
            store.saveVerifyBean(server.context, quick);

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The sign-in screen is expected to move straight to the gesture sign-in screen on
            // creation, with no tap needed.
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(VerifyLoginActivity.class.getName(), intent.getComponent().getClassName());
            VerifyLoginActivity screen = Robolectric.buildActivity(VerifyLoginActivity.class, intent).setup().get();
            draw(gestureView(screen, R.id.gestureLockview), 0, 3, 6, 7, 8);

            // The sign-in happens through the server before the main screen opens, so the test
            // waits for any started activity instead of checking right after drawing.
            waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            String sent = server.request("mobile/user/login");
            // The password is expected to be sent in its saved, signed form and not typed again.
            assertTrue(sent, sent.contains("account=teacher1") && sent.contains("password=" + RequestParams.md5Sign("teacher123")));
            // The saved account's user_type is expected to end up as the session's user type.
            assertEquals(1, RequestParams.getInstance(screen).getUserType());
            assertEquals("teacher1", store.getLastUser(screen).userName);
        } finally {
            server.stop();
        }
    }
}
