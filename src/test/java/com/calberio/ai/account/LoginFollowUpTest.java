/*
 * Follows a sign-in past the sign-in screen through the pages that come after it, against the test
 * server. The helpers open the sign-in screen directly or as a visitor from the app's start, type
 * into the page the pager has come to rest on, and wait for message dialogs to confirm. Codes sent
 * by text message or shown as an image are read back from the server session. Each test then
 * checks the requests sent, the stored user data, and which activity starts next.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.ScreenText;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.Payment.PaymentPassWordActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.utilslibrary.widget.TabBarView;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * What follows the sign-in screen: an account locked by wrong passwords, reached as a visitor
 * from the app's start, unlocked with the image code, the first sign-in's setup,
 * which the next sign-in goes past, a student's forgotten password reset with the code sent to the phone (a reset the server refuses shown
 * as refused); and the reset of a forgotten payment password,
 * whose code is asked on the same screen before the payment password page (which stops on a colour left empty in
 * the first commit).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFollowUpTest {

    /**
     * Created in each test, since one test needs a session already signed in; stopped after each.
     */
    private SchoolServerSession server;
    /**
     * The sign-in screen the helpers type into; set by whichever helper opened it last.
     */
    private LoginActivity login;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the sign-in screen once the phone codes have come, and taps the tab of its page for the identity ("Teacher", "Student"). */
    private void openLogin(String tab) {
        // Opened with no identity extra, so the page is then picked by tapping its tab.
        login = Robolectric.buildActivity(LoginActivity.class, new Intent(server.context, LoginActivity.class)).setup().get();
        waitUntil(() -> RequestParams.getInstance(server.context).getPhoneCodes() != null);
        Finger.tap(login, tab);
    }

    /** Types the account and password on the sign-in screen's page, once the pager has turned to it, and taps its sign-in button. */
    private void signIn(String account, String password) throws Exception {
        // Calls the screen's private method for the page now shown, since each page reuses the
        // same field ids.
        Method active = LoginActivity.class.getDeclaredMethod("getActivePageView");
        active.setAccessible(true);
        View page = (View) active.invoke(login);
        ViewPager pager = login.findViewById(R.id.view_pager);
        // Steps the pager's scrolling by hand until the page has been laid out and its left edge
        // equals the scroll position, so typing lands on the page that is at rest.
        waitUntil(() -> {
            pager.computeScroll();
            return page.getWidth() > 0 && page.getLeft() == pager.getScrollX();
        });
        type(page, R.id.login_user_name, account);
        type(page, R.id.login_user_pass, password);
        Finger.tap(page, login.getString(R.string.login));
    }

    /** The page of a pager screen that holds the view. */
    private static View page(Activity activity, int id) {
        // Returns the first pager child that holds the id, and fails the test naming the id if
        // none does.
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page holds " + activity.getResources().getResourceEntryName(id));
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void confirmDialog() {
        // Waits for a shown dialog with a confirm button before tapping it.
        waitUntil(() -> ScreenText.inShownDialog(R.id.confirm_btn) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.confirm_btn));
    }

    @Test
    public void anAccountLockedByWrongPasswordsIsUnlockedWithTheImageCode() throws Exception {
        server = new SchoolServerSession();
        // a visitor from the app's start
        openLoginFromTheStart();

        // Tries five wrong passwords, "parent1" to "parent5"; each of the first four brings a
        // dialog to confirm, and the fifth brings the lock dialog handled below.
        for (int i = 1; i <= 5; i++) {
            signIn("91234567", "parent" + i);
            if (i < 5) {
                confirmDialog();
            }
        }
        // locked: the right password is refused too, until the account is unlocked
        waitUntil(() -> ScreenText.inShownDialog(R.id.left_btn) != null);
        // The lock dialog is dismissed with its left button.
        Finger.tap(ScreenText.inShownDialog(R.id.left_btn));
        signIn("91234567", "parent123");
        // The right password now brings a dialog with a right button instead of signing in.
        waitUntil(() -> ScreenText.inShownDialog(R.id.right_btn) != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
        Finger.tap(ScreenText.inShownDialog(R.id.right_btn));
        BlankActivity unlock = Finger.next(login);
        // The right button opens the blank activity as the unlock page.
        assertEquals(BlankActivity.UNLOCK_PAGE, unlock.getIntent().getIntExtra("type", 0));
        // Waits for the image code to be shown, after which the server has the code for the
        // account.
        waitUntil(() -> ((ImageView) unlock.findViewById(R.id.imageView)).getDrawable() != null);
        assertTrue(server.request("mobile/user/gen_vcode").contains("account=91234567"));
        // The session gives back the code it made for the account, so the test types it without
        // reading the image.
        String code = server.code("91234567");
        ((EditText) unlock.findViewById(R.id.vcode_text)).setText(code);
        Finger.tap(unlock, unlock.getString(R.string.confirm));
        confirmDialog();
        String sent = server.request("mobile/user/login_unlock");
        // The unlock request carries the code, the account and the phone code together.
        assertTrue(sent, sent.contains("vCode=" + code) && sent.contains("account=91234567") && sent.contains("phone_code=852"));
        // Once the unlock is confirmed the page closes.
        assertTrue(unlock.isFinishing());

        // With the lock gone, the right password signs in.
        signIn("91234567", "parent123");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(3, RequestParams.getInstance(server.context).getUserType());
    }

    /** The sign-in screen of a visitor from the app's start: the main button asks to sign in first. */
    private void openLoginFromTheStart() {
        // Starts from the startup screen and goes on to the main screen it opens.
        MainActivity main = Finger.next(Finger.open(StartupActivity.class, null));
        // The third tab asks a visitor to sign in first, in a dialog whose sign-in button opens
        // the screen.
        Finger.tap(((TabBarView) main.findViewById(R.id.tabBarView)).getTabView(2));
        waitUntil(() -> ScreenText.inShownDialog(R.id.login_btn) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.login_btn));
        login = Finger.next(main);
        // The helpers type only once the phone codes have come.
        waitUntil(() -> RequestParams.getInstance(server.context).getPhoneCodes() != null);
    }

    /** Waits for the first sign-in's pager to turn to the page and to come to rest there. */
    private static View turnedTo(LoginFirstActivity first, int page, int id) {
        // Both the current item and the scroll position must match, since the item changes before
        // the scroll settles.
        ViewPager pager = first.findViewById(R.id.view_pager);
        View shown = page(first, id);
        waitUntil(() -> {
            pager.computeScroll();
            return pager.getCurrentItem() == page && shown.getLeft() == pager.getScrollX();
        });
        return shown;
    }

    @Test
    public void aFirstSignInChangesThePasswordConfirmsThePhoneAndTheEmailAndReachesTheMainScreen() throws Exception {
        server = new SchoolServerSession();
        openLoginFromTheStart();
        Finger.tap(login, "Teacher");
        signIn("teacher2", "teacher234");
        LoginFirstActivity first = Finger.next(login);

        // The new-password page comes first.
        View password = turnedTo(first, 0, R.id.login_page2_next_btn);
        type(password, R.id.login_page2_new_pass, "teacher234");
        // A five-letter password is refused on the device, and nothing is sent.
        type(password, R.id.new_pwd, "short");
        type(password, R.id.login_page2__confirm_pass, "short");
        Finger.tap(password, "Next");
        confirmDialog();
        assertEquals(0, server.count("mobile/user/modify_pwd"));
        type(password, R.id.new_pwd, "newpass123");
        // Confirmation that differs only in case is refused too, so the comparison is
        // case-sensitive.
        type(password, R.id.login_page2__confirm_pass, "NewPass123");
        Finger.tap(password, "Next");
        confirmDialog();
        assertEquals(0, server.count("mobile/user/modify_pwd"));
        // With the confirmation matching, the page sends the change and turns to the phone page.
        type(password, R.id.login_page2__confirm_pass, "newpass123");
        Finger.tap(password, "Next");

        View phone = turnedTo(first, 1, R.id.parent_check_btn);
        assertTrue(server.request("mobile/user/modify_pwd").contains("newPassword=newpass123"));
        // The stored last user keeps the new password as its md5Sign value, not as typed.
        assertEquals(RequestParams.md5Sign("newpass123"), new AppPreferenceStore().getLastUser(first).pwd);
        type(phone, R.id.bind_parent_phone, "91234567");
        // Sending the code asks the server to text the number, then confirms in a dialog.
        Finger.tap(phone, "Send code");
        confirmDialog();
        assertTrue(server.request("mobile/user/phone_vcode").contains("phone=91234567"));
        // The code the server made for the number is typed in.
        type(phone, R.id.parent_check_code, server.code("91234567"));
        Finger.tap(phone, "Verify");

        View email = turnedTo(first, 2, R.id.btn_email_next);
        // Verifying sends the same code, and the stored user then has valid_phone 2.
        assertTrue(server.request("mobile/user/confirm_phone").contains("checkNum=" + server.code("91234567")));
        assertEquals(2, RequestParams.getInstance(first).loadUserInfo().optJSONObject("user").optInt("valid_phone"));
        type(email, R.id.login_new_pass, "chan.siu.ling@school.example");
        Finger.tap(email, "Next");

        View last = turnedTo(first, 3, R.id.login_page1_next_btn);
        String sent = server.request("mobile/user/confirm_email");
        // The confirm request sends the typed address as the new e-mail.
        assertTrue(sent, sent.contains("newEmail=chan.siu.ling"));
        Finger.tap(last, "Next");
        // The last page leads to the usage statement, which must be agreed to before the main
        // screen opens.
        LimitedActivity statement = Finger.next(first);
        Finger.tap(statement, "I have read and agree");
        Finger.tap(statement, "Next");
        assertTrue(Finger.next(statement) instanceof MainActivity);

        // the setup done, the next sign-in goes past it
        openLogin("Teacher");
        signIn("teacher2", "newpass123");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // A second sign-in starts something other than the first sign-in's setup.
        assertNotEquals(LoginFirstActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // with the e-mail given at the first sign-in
        waitUntil(() -> RequestParams.getInstance(login).loadUserInfo() != null);
        // The stored user has the e-mail given during the setup.
        assertEquals("chan.siu.ling@school.example", RequestParams.getInstance(login).loadUserInfo().optJSONObject("user").optString("email"));

        // which the own account shows, from the app's start, and its e-mail editor holds
        MainActivity main = Finger.start(server, "teacher2", "newpass123", 1, null);
        Finger.tap(main, "Functions");
        Finger.tap(Finger.view(main, R.id.function_setting));
        AccountSetActivity settings = Finger.next(main);
        Finger.tap(Finger.view(settings, R.id.account_setting_layout));
        MyAccountActivity account = Finger.next(settings);
        Finger.tap(account, "chan.siu.ling@school.example");
        BlankActivity editor = Finger.next(account);
        // The editor's field holds the address set at the first sign-in.
        assertEquals("chan.siu.ling@school.example", ((EditText) Finger.view(editor, R.id.login_new_pass)).getText().toString());
    }

    @Test
    public void aStudentsForgottenPasswordIsResetWithTheCodeSentToThePhone() throws Exception {
        server = new SchoolServerSession();
        openLoginFromTheStart();
        Finger.tap(login, "Student");
        // The forgotten-password link on the student page opens the request screen.
        Finger.tap(Finger.view(login, R.id.tv_forgot_pwd));
        ForgetPwdActivity request = Finger.next(login);

        ((EditText) request.findViewById(R.id.login_user_name)).setText("student1");
        ((EditText) request.findViewById(R.id.phone_num)).setText("61234567");
        request.findViewById(R.id.send_msg).performClick();
        // Sending the code asks the server for a reset code for that account and phone.
        confirmDialog();
        String asked = server.request("mobile/user/reset_pwd_vcode");
        assertTrue(asked, asked.contains("account=student1") && asked.contains("phone=61234567"));
        // The code the server sent to the phone number.
        String code = server.code("61234567");
        // Next before the code is typed asks for it
        Finger.tap(Finger.view(request, R.id.forget_next_btn));
        assertEquals("Please enter the verification code.", ShadowToast.getTextOfLatestToast());
        // the server checks the code typed, with the new password: a wrong one is refused there
        ((EditText) request.findViewById(R.id.phone_text)).setText(code.equals("1111") ? "2222" : "1111");
        request.findViewById(R.id.forget_next_btn).performClick();
        // The screen does not check the code itself; it goes on to the new-password screen, built
        // here from the started intent.
        ForgetPwdActivity refused = Robolectric.buildActivity(ForgetPwdActivity.class, shadowOf(request).getNextStartedActivity()).setup().get();
        ((EditText) refused.findViewById(R.id.new_pwd)).setText("newpass123");
        ((EditText) refused.findViewById(R.id.confirm_pass)).setText("newpass123");
        refused.findViewById(R.id.parent_pwd_reset).performClick();
        // The server refuses the reset, and the screen stays open with a "Wrong code" dialog.
        waitUntil(() -> ScreenText.dialogShows("Wrong code"));
        assertFalse(refused.isFinishing());
        confirmDialog();
        ((EditText) request.findViewById(R.id.phone_text)).setText(code);
        request.findViewById(R.id.forget_next_btn).performClick();

        ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class, shadowOf(request).getNextStartedActivity()).setup().get();
        ((EditText) reset.findViewById(R.id.new_pwd)).setText("newpass123");
        ((EditText) reset.findViewById(R.id.confirm_pass)).setText("newpass123");
        reset.findViewById(R.id.parent_pwd_reset).performClick();
        confirmDialog();
        String sent = server.request("mobile/user/modify_pwd");
        // The reset request carries the new password, the student's id 2001 and the code sent.
        assertTrue(sent, sent.contains("newPassword=newpass123") && sent.contains("userId=2001") && sent.contains("vcode=" + code));
        // The screen closes after a reset the server accepts.
        assertTrue(reset.isFinishing());

        // The dialog shown last, so the wait below needs a new one.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        signIn("student1", "student123");
        // The old password is refused with a new message dialog and nothing is started.
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof MsgDialog);
        assertNull(shadowOf(login).peekNextStartedActivity());
        signIn("student1", "newpass123");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The new password signs the student in, with user type 2.
        assertEquals(2, RequestParams.getInstance(login).getUserType());
    }

    @Test
    public void aForgottenPaymentPasswordGoesOnWithTheCodeSentToThePhone() throws Exception {
        // Starts already signed in as the parent, since the payment password screen is opened
        // directly.
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        PaymentPassWordActivity payment = Robolectric.buildActivity(PaymentPassWordActivity.class).setup().get();
        // The forgotten-password link opens the same request screen used for sign-in passwords.
        payment.findViewById(R.id.password_put_forget_password).performClick();
        ForgetPwdActivity request = Robolectric.buildActivity(ForgetPwdActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();

        ((EditText) request.findViewById(R.id.phone_num)).setText("91234567");
        request.findViewById(R.id.send_msg).performClick();
        confirmDialog();
        // The reset code is asked for the parent's account.
        assertTrue(server.request("mobile/user/reset_pwd_vcode").contains("account=91234567"));
        ((EditText) request.findViewById(R.id.phone_text)).setText(server.code("91234567"));
        // With the right code typed, the screen goes on to the payment password page rather than a
        // new sign-in password.
        request.findViewById(R.id.forget_next_btn).performClick();

        Intent next = shadowOf(request).getNextStartedActivity();
        // The next page is told by its type extra to reset the payment password.
        assertEquals(ParentRegisterActivity.TYPE_RESET_PAY_PWD, next.getIntExtra(ParentRegisterActivity.TYPE_TAG_KEY, 0));
        // The code typed is passed on in the "code" extra.
        assertEquals(server.code("91234567"), next.getStringExtra("code"));
    }
}
