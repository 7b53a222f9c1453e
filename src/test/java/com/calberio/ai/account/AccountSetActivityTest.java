/*
 * Exercises the settings screen of a signed-in account end to end against the test server session.
 * Each test builds the settings activity, or reaches it from a started main screen, and clicks its
 * rows. It then builds the next started activity from the recorded intent and checks both the
 * requests the server received and what the stored user data holds afterwards. The language and
 * region tests hand the chooser's result back to the settings by hand. The sign-out test checks
 * the user type drops to zero and the main screen reopens as a visitor.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.widget.SwitchButton;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The own account from the settings' account row, the language and the region. The growth report from the settings. Signing out from the settings: after confirming, the server ends the session and the app
 * opens the main screen again as a visitor; another account is added from the account switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetActivityTest {

    /**
     * Opened and signed in as the student before each test and stopped after it, so each test
     * starts from its own session.
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The view with the id in the settings list, as the list would show it. */
    private static View row(AccountSetActivity settings, int id) {
        // Asks the adapter for each position in turn, so a row is found even if the list has not
        // laid it out on screen.
        ListView list = settings.findViewById(R.id.listView);
        View found = null;
        // Stops at the first row holding the id; each getView call gets no view to reuse, so it
        // builds a fresh row, and the result is null if no row holds the id.
        for (int i = 0; found == null && i < list.getAdapter().getCount(); i++) {
            found = list.getAdapter().getView(i, null, list).findViewById(id);
        }
        return found;
    }

    /** The settings row with the title, as the list would show it. */
    private static View rowTitled(AccountSetActivity settings, String title) {
        ListView list = settings.findViewById(R.id.listView);
        // Compares the whole left-hand title, so a row whose title only starts with the text does
        // not match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView left = row.findViewById(R.id.left_text);
            if (left != null && left.getText().toString().equals(title)) {
                return row;
            }
        }
        // Fails the test with the title named rather than returning null, so a missing row is not
        // reported as a later null dereference.
        throw new AssertionError("no row " + title);
    }

    private static String rightText(View row) {
        // The value column of a settings row, such as the current language on the language row.
        return ((TextView) row.findViewById(R.id.right_text)).getText().toString();
    }

    private static void confirmDialog() {
        // Waits until the newest dialog is a message dialog and is showing before clicking, so the
        // click does not land on an older or still-hidden dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
    }

    /** A language is picked from the names listed and sent; the tabs stay, and the next sign-in keeps it. */
    @Test
    public void aLanguageIsPickedFromItsNamesAndSaved() {
        AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        View language = rowTitled(settings, settings.getString(R.string.account_set_lang));
        // Before the change the language row shows the English name.
        assertEquals("English", rightText(language));
        language.performClick();
        // The row's click only records the chooser's intent, so the chooser is built from it by
        // hand.
        Intent open = shadowOf(settings).getNextStartedActivity();
        ChooseLangActivity choose = Robolectric.buildActivity(ChooseLangActivity.class, open).setup().get();
        View chinese = ScreenText.find(choose.findViewById(R.id.listView), "繁體中文");
        // Climbs from the matched text to its outermost ancestor that is still a View, and clicks
        // that rather than the text view itself.
        while (chinese.getParent() instanceof View) {
            chinese = (View) chinese.getParent();
        }
        chinese.performClick();
        confirmDialog();
        // Delivers the chooser's own result code and data to the settings as if the chooser had
        // finished, which drives the settings' result handling.
        shadowOf(settings).receiveResult(open, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // The save request names the picked language by its code.
        assertTrue(server.request("mobile/user/save_lang").contains("langCode=cht"));
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // Saving the language restarts the main screen, so the tabs are built again.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("cht", RequestParams.getInstance(settings).getLanguage());
        assertTrue(RequestParams.getInstance(settings).getCurrentUser().has("app_config"));
        // Signs in again on the same session; the language read afterwards is still the one saved,
        // not reset by the new sign-in.
        server.signIn("student1", "student123", 2, null);
        assertEquals("cht", RequestParams.getInstance(settings).getLanguage());
    }

    /** A region is picked from the server's list and sent; the settings and the next sign-in show it. */
    @Test
    public void aRegionIsPickedFromTheListAndSaved() {
        AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        rowTitled(settings, settings.getString(R.string.area)).performClick();
        // The region chooser is started for a result, unlike the language chooser.
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        SelectAreaActivity areas = Robolectric.buildActivity(SelectAreaActivity.class, open).setup().get();
        ListView list = areas.findViewById(R.id.listview);
        // Waits for the list from the server to have more than one entry, since the click below
        // takes position one.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("Macau", ScreenText.find(list, "Macau").getText().toString());
        shadowOf(list).performItemClick(1);
        confirmDialog();

        // The request sends the region by its code, not its shown name.
        assertTrue(server.request("mobile/user/updateUserRegion").contains("code=MO"));
        // Waits until the stored user info holds a base region, so the row read below can show the
        // new value.
        waitUntil(() -> RequestParams.getInstance(settings).loadUserInfo().optJSONObject("user").has("base_region"));
        // Returns a cancelled result with no data, so the settings row cannot take the region from
        // a returned intent.
        shadowOf(settings).receiveResult(open, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Macau", rightText(rowTitled(settings, settings.getString(R.string.area))));
        server.signIn("student1", "student123", 2, null);
        // After a fresh sign-in the stored user's base region still holds the code sent.
        assertEquals("MO", RequestParams.getInstance(settings).loadUserInfo().optJSONObject("user").optJSONObject("base_region").optString("code"));
    }

    @Test
    public void theAccountRowOpensTheOwnAccountWhoseRowsOpenTheirEditors() {
        AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        // The account row is found by its layout id, not by a title.
        row(settings, R.id.account_setting_layout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), open.getComponent().getClassName());

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, open).setup().get();
        TextView name = null;
        // Every text view in the window is checked, and the last one starting with "Name" is kept.
        for (TextView text : texts(account.getWindow().getDecorView())) {
            if (text.getText().toString().startsWith("Name")) {
                name = text;
            }
        }
        // The label shown contains the current user's name as stored in the session's context.
        assertTrue(name.getText().toString().contains(RequestParams.getInstance(server.context).getCurrentUser().optString("name")));
        name.performClick();
        Intent editor = shadowOf(account).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is the shared blank activity, told which editor to show by its int "type"
        // extra.
        assertEquals(BlankActivity.EDIT_NAME, editor.getIntExtra("type", 0));
    }

    /**
     * Collects text views depth first, in child order; subclasses such as buttons and edit texts
     * count too, and a text view's own children are not searched.
     */
    private static java.util.List<TextView> texts(View view) {
        java.util.List<TextView> found = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The export row opens the growth report of the student, whose button opens the remittance record. */
    @Test
    public void theExportRowOpensTheGrowthReportAndItsRemittanceRecord() {
        AccountSetActivity settings = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        rowTitled(settings, settings.getString(R.string.account_export_report)).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ExportReportActivity report = Robolectric.buildActivity(ExportReportActivity.class, open).setup().get();
        // The expected address is the report URL plus the token and student id 2001. Cutting the
        // loaded URL at "&Accept-Language" drops any language parameter the page appends, so
        // "…&studentid=2001&Accept-Language=en" compares as "…&studentid=2001".
        assertEquals(AppConfig.growingRemitUrl + "?token=" + RequestParams.getInstance(settings).getToken() + "&studentid=2001",
                shadowOf(report.webView).getLastLoadedUrl().split("&Accept-Language")[0]);

        // The top-right text of the navigation bar is the report's button.
        report.findViewById(R.id.navbar_top_right_text).performClick();
        // The remittance record's address is passed on in the "url" extra.
        assertEquals(AppConfig.remitRecordUrl, shadowOf(report).getNextStartedActivity().getStringExtra("url"));
        ((ExportReportActivity.DownloadBridge) shadowOf(report.webView).getJavascriptInterface("imagelistner")).downLoad("https://web.example/report.pdf");
        // A download asked for through the page's script bridge is handed to another app with a
        // view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(report).getNextStartedActivity().getAction());
    }

    /**
     * From the parent's start: Daily (the Community switch) is closed, and stays closed at the next sign-in; the
     * own account's e-mail editor holds the parent's own e-mail, not the chosen child's.
     */
    @Test
    public void theParentClosesDailyAndItStaysClosedAtTheNextSignIn() throws Exception {
        // Started as the parent with the 852 phone code, so Settings is reached through the main
        // screen's functions.
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        AccountSetActivity settings = Finger.function(main, "Settings");
        View daily = Finger.shown(settings, settings.getString(R.string.account_set_commony));
        // The switch sits beside the title, in the title view's parent.
        SwitchButton open = ((View) daily.getParent()).findViewById(R.id.switchview);
        // Daily starts out open for this parent.
        assertTrue(open.isChecked());
        Finger.tap(daily);
        // closing Daily also stops its push notifications, once confirmed
        Finger.tap(Finger.view(settings, R.id.confirm_btn));
        assertTrue(server.request("mobile/user/close_daily_setting").contains("isOpen=true"));
        SchoolServerSession.answered();

        // A second start signs in again, so the switch state below comes from the server, not from
        // the previous screens.
        MainActivity again = Finger.start(server, "91234567", "parent123", 3, "852");
        AccountSetActivity settingsAgain = Finger.function(again, "Settings");
        View dailyAgain = Finger.shown(settingsAgain, settingsAgain.getString(R.string.account_set_commony));
        // The switch now starts unchecked.
        assertFalse(((SwitchButton) ((View) dailyAgain.getParent()).findViewById(R.id.switchview)).isChecked());

        // The row is tapped by its text within the list, not by id.
        Finger.tap(settingsAgain.findViewById(R.id.listView), "Account settings");
        MyAccountActivity account = Finger.next(settingsAgain);
        Finger.tap(account, "91234567@school.example");
        BlankActivity editor = Finger.next(account);
        // The e-mail editor's field is prefilled with the parent's own address.
        assertEquals("91234567@school.example", ((EditText) Finger.view(editor, R.id.login_new_pass)).getText().toString());
    }

    @Test
    public void anotherAccountIsAddedFromTheSwitchAndSigningOutReopensTheMainScreenAsAVisitor() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        AccountSetActivity settings = Finger.function(main, "Settings");
        // the app's version, as the manifest gives it
        Finger.shown(settings, "Release version1.2.16.706u");

        // The switch screen's "Add account" opens a sign-in screen marked as adding an account.
        Finger.tap(settings, "Switch account");
        AccountSwitchActivity accounts = Finger.next(settings);
        Finger.tap(accounts, "Add account");
        LoginActivity another = Finger.next(accounts);
        assertTrue(another.getIntent().getBooleanExtra("isSwitchAccount", false));

        // Signing out asks for confirmation; the dialog's left button confirms it.
        Finger.tap(settings, settings.getString(R.string.account_set_logout));
        Finger.tap(ScreenText.inShownDialog(R.id.left_btn));
        MainActivity visitor = Finger.next(settings);
        // The visitor's main screen is started with "is_get_base" set.
        assertTrue(visitor.getIntent().getBooleanExtra("is_get_base", false));
        // The logout request reached the server.
        assertTrue(server.requests().contains("/mobile/user/logout"));
        // After sign-out the stored user type is 0.
        assertEquals(0, RequestParams.getInstance(server.context).getUserType());
    }
}
