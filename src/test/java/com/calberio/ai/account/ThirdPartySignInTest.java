/*
 * Runs the Google sign-in and linking flows against a local server without a real Google round
 * trip. Each test builds screens from the intents the app starts and delivers a ShareUserInfo as
 * the result of AuthLoginEntryActivity. The first test follows login, then BindTeacherActivity,
 * then LimitedActivity, checking each request body. The second toggles the settings' Google row
 * and checks the link and unlink requests.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.share.AuthLoginEntryActivity;
import com.calberio.ai.share.ShareUserInfo;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utilslibrary.CodecUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A teacher signs in with Google (the sign-in service is a stand-in, so the test hands the sign-in screen the
 * account it returns). The server knows no school account bound to it (303), so the teacher binds the school account
 * and is signed in with it. A signed-in teacher links a Google account from the settings the same way, and unlinks it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    @Test
    public void anUnknownGoogleAccountIsBoundToTheSchoolAccountTyped() throws Exception {
        // Nobody is signed in on this session.
        SchoolServerSession server = new SchoolServerSession();
        try {
            // The identify extra is 1, matching the user_type=1 the bind request is later checked
            // for.
            Intent intent = new Intent(server.context, LoginActivity.class).putExtra("identify", 1);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            // The login screen requests mobile/base/data when it starts, and the test waits for
            // that request before tapping Google.
            waitUntil(() -> server.requests().contains("/mobile/base/data"));
            login.findViewById(R.id.login_google).performClick();
            // The Google button starts AuthLoginEntryActivity for a result. That same intent is
            // the key receiveResult needs later.
            ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
            assertEquals(AuthLoginEntryActivity.class.getName(), google.intent.getComponent().getClassName());
            // The sign-in screen starts Google's sign-in intent (Google's answer is the device's part)
            AuthLoginEntryActivity entry = Robolectric.buildActivity(AuthLoginEntryActivity.class, google.intent).setup().get();
            ShadowActivity.IntentForResult signIn = shadowOf(entry).getNextStartedActivityForResult();
            // The entry screen goes on to start a sign-in intent with request code 101. That
            // intent is never run, so resolveActivity only proves some activity can handle it.
            assertEquals(101, signIn.requestCode);
            assertNotNull(entry.getPackageManager().resolveActivity(signIn.intent, 0));

            ShareUserInfo account = new ShareUserInfo();
            account.setPlatform("Google");
            account.setUserId("g-1001");
            account.setNickname("Tai Man");
            // The result is delivered to the login screen with the intent it started, so its
            // result handler receives the account as if the entry screen had returned it.
            shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("userInfo", account));
            String tried = server.request("mobile/user/login");
            // th_type 3 marks Google here, and th_code is the user id after CodecUtils.encode, so
            // the test encodes g-1001 the same way.
            assertTrue(tried, tried.contains("th_type=3") && tried.contains("th_code=" + CodecUtils.encode("g-1001")));

            // peekNextStartedActivity leaves the intent queued, so the next line can take it.
            waitUntil(() -> shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(BindTeacherActivity.class.getName()));
            Intent bind = shadowOf(login).getNextStartedActivity();
            BindTeacherActivity binding = Robolectric.buildActivity(BindTeacherActivity.class, bind).setup().get();
            ((EditText) binding.findViewById(R.id.login_user_name)).setText("teacher1");
            ((EditText) binding.findViewById(R.id.login_user_pass)).setText("teacher123");
            // The school account and password are typed before bind is tapped, which sends
            // th_bind_account.
            binding.findViewById(R.id.btn_bind).performClick();

            String sent = server.request("mobile/user/th_bind_account");
            // The password is sent in its RequestParams.md5Sign form, and user_type 1 matches the
            // identify extra.
            assertTrue(sent, sent.contains("th_type=3") && sent.contains("account=teacher1")
                    && sent.contains("password=" + RequestParams.md5Sign("teacher123")) && sent.contains("user_type=1"));
            // the screens started before (Google's sign-in) stay listed until the reply starts the next one
            waitUntil(() -> LimitedActivity.class.getName().equals(shadowOf(binding).peekNextStartedActivity().getComponent().getClassName()));
            // After the bind, the session holds user type 1 and the last-user record stores
            // th_type "3".
            assertEquals(LimitedActivity.class.getName(), shadowOf(binding).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, RequestParams.getInstance(server.context).getUserType());
            assertEquals("3", new AppPreferenceStore().getLastUser(binding).th_type);
        } finally {
            // The finally block stops the server whether or not the assertions pass.
            server.stop();
        }
    }

    /** The settings' Google row, as the list shows it now. */
    private static View googleRow(AccountSetActivity settings) {
        // Each row is built again from the adapter rather than read from the ListView's children,
        // so its text follows the adapter's current data. Rows without a left_text are skipped.
        ListView list = settings.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().equals("Google+")) {
                return row;
            }
        }
        // Failing here means no row is labelled Google+.
        throw new AssertionError("no Google row");
    }

    /** Taps the Google row and hands the settings the Google account that the sign-in returns. */
    private static void tapGoogleRow(AccountSetActivity settings) {
        googleRow(settings).performClick();
        ShadowActivity.IntentForResult google = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AuthLoginEntryActivity.class.getName(), google.intent.getComponent().getClassName());
        // Only platform and user id are set here; the login test also set a nickname.
        ShareUserInfo account = new ShareUserInfo();
        account.setPlatform("Google");
        account.setUserId("g-1001");
        shadowOf(settings).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("userInfo", account));
    }

    @Test
    public void aGoogleAccountIsLinkedFromTheSettingsAndUnlinked() throws Exception {
        // The teacher is signed in before the settings screen is built.
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
            // The row starts with th_bind_false and must return to it after unlinking.
            String unbound = settings.getString(R.string.th_bind_false);
            assertEquals(unbound, ((TextView) googleRow(settings).findViewById(R.id.right_text)).getText().toString());
            tapGoogleRow(settings);
            String sent = server.request("mobile/user/th_bind_account");
            // The first tap sends op_type=1 together with the encoded Google id.
            assertTrue(sent, sent.contains("th_type=3") && sent.contains("th_code=" + CodecUtils.encode("g-1001")) && sent.contains("op_type=1"));
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog && ShadowDialog.getLatestDialog().isShowing());
            // The dialog shows th_bing_tips6, and the row now shows th_bind_ture.
            assertEquals(settings.getString(R.string.th_bing_tips6),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
            assertEquals(settings.getString(R.string.th_bind_ture), ((TextView) googleRow(settings).findViewById(R.id.right_text)).getText().toString());

            // The dialog is dismissed before the second tap. That tap, on the now linked row,
            // sends op_type=2, and the row goes back to the unbound text.
            ShadowDialog.getLatestDialog().dismiss();
            tapGoogleRow(settings);
            waitUntil(() -> unbound.equals(((TextView) googleRow(settings).findViewById(R.id.right_text)).getText().toString()));
            assertTrue(server.request("mobile/user/th_bind_account").contains("op_type=2"));
        } finally {
            server.stop();
        }
    }
}
