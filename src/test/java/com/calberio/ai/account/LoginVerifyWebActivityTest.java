/*
 * Drives the QR sign-in approval end to end against a local SchoolServerSession. Each test signs
 * teacher1 in, and the scan helper hands the scanner a decoded code, builds LoginVerifyWebActivity
 * from the intent the scanner starts, taps confirm and waits for the result dialog. The tests
 * differ only in the reply put for mobile/user/scan_verify_code before scanning. Each then checks
 * the request sent, or where the dialog's confirm button leads.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A signed-in teacher scans the sign-in code another device shows and approves that sign-in; a code the
 * server no longer knows (509) sends the teacher to sign in, and one it rejects otherwise shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginVerifyWebActivityTest {

    /**
     * The test expects this string to be sent back whole as the url parameter, and its username
     * teacher1 to show in the tip masked as t****1.
     */
    private static final String CODE = "https://app.example/qr?action=gotoQRCodeInfo&type=CalberioLoginVerify&uuid=u-77&username=teacher1";

    /**
     * A new session is made for each test in signIn and stopped in stopServer.
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        // The default reply {} is the success case, and the two error tests overwrite it with
        // server.put before scanning. The user type is 1, as for the other teacher sign-ins here,
        // and null stands where parent sign-ins pass "852".
        server = new SchoolServerSession("mobile/user/scan_verify_code", "{}").signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The approval screen the scanner opens for the code, as the function grid's scan (getNotice) opens it. */
    private LoginVerifyWebActivity scan() {
        // Both settings are made on the application before buildActivity, because setup() runs the
        // scanner's create, start and resume at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) server.context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Intent intent = new Intent(server.context, MipcaActivityCapture.class).putExtra("getNotice", true);
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        // The decoded result is handed in directly without a camera frame: no raw bytes, no result
        // points, and a null second argument.
        scanner.handleDecodeResult(new Result(CODE, null, null, BarcodeFormat.QR_CODE), null);
        // This pops the intent the scanner started, and the approval screen is then built from
        // that same intent, so it sees the extras the scanner set.
        Intent approve = shadowOf(scanner).getNextStartedActivity();
        assertEquals(LoginVerifyWebActivity.class.getName(), approve.getComponent().getClassName());
        LoginVerifyWebActivity screen = Robolectric.buildActivity(LoginVerifyWebActivity.class, approve).setup().get();
        // The username teacher1 from the code shows with its middle hidden, as t****1.
        assertTrue(((TextView) screen.findViewById(R.id.tip_tv)).getText().toString().contains("t****1"));
        screen.findViewById(R.id.confirm_tv).performClick();
        // Confirm sends scan_verify_code and the reply comes back later. A MsgDialog shows for
        // success and failure alike, so the callers can read the request and the dialog once this
        // returns.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog && ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    @Test
    public void theSignInIsApprovedWithTheScannedCode() {
        LoginVerifyWebActivity screen = scan();
        String sent = server.request("mobile/user/scan_verify_code");
        // The body must hold the whole code as url and the token stored at sign-in. Passing sent
        // as the message prints the body if the check fails.
        assertTrue(sent, sent.contains("url=" + CODE) && sent.contains("token=" + RequestParams.getInstance(screen).getToken()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Confirming the success dialog finishes the approval screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeTheServerRefusesSendsTheUserToSignIn() throws Exception {
        // A code of 509 replaces the default reply, and confirming its dialog must start
        // LoginActivity.
        server.put("mobile/user/scan_verify_code", "{\"code\":509,\"msg\":\"Please sign in again\"}");
        LoginVerifyWebActivity screen = scan();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeTheServerRejectsIsNotShownAsASignIn() throws Exception {
        server.put("mobile/user/scan_verify_code", "{\"code\":302,\"msg\":\"The code has expired\"}");
        LoginVerifyWebActivity screen = scan();
        // A 302 reply shows the server's msg, and the login_success text must not show.
        assertTrue(ScreenText.dialogShows("The code has expired"));
        assertFalse(ScreenText.dialogShows(screen.getString(R.string.login_success)));
    }
}
