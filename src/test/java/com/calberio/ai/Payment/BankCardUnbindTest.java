/*
 * Walks a parent's card unbinding through BankCardActivity, BankCardRelieveActivity and
 * PaymentPassWordActivity. Each next screen is built from the intent the previous one started,
 * because Robolectric only records started activities. setUp marks the saved user as having a pay
 * password, so the relieve button leads to the password page. The three tests share
 * openPasswordPage and differ only in the password typed: correct, too short, or wrong. Each then
 * checks the server's recorded check_pay_pwd and relieve_card requests and whether the page
 * finished.
 */
package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A saved card is unbound from the card list, behind the pay password.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardUnbindTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
        // The parent has set a pay password (and no fingerprint), so the password page guards the card.
        RequestParams session = RequestParams.getInstance(RuntimeEnvironment.getApplication());
        JSONObject info = session.loadUserInfo();
        info.optJSONObject("user").put("pay_pwd", 1);
        // The info is saved back before any screen is built, so the screens created later load it
        // with pay_pwd set.
        session.saveUserInfo(info);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Handles lists both with and without header or footer views; it returns null while no adapter
     * is set, which the wait below tolerates.
     */
    private static ListAdapter wrapped(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private PaymentPassWordActivity openPasswordPage() throws Exception {
        BankCardActivity cards = Robolectric.buildActivity(BankCardActivity.class).setup().get();
        ListView list = ((FullListView) cards.findViewById(R.id.card_listView)).getPrototype();
        // The wait has two stages: first the card list is requested and its data reaches the
        // adapter, then a card row has been laid out with its number view.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/order/card_list") && wrapped(list) != null
                && ((BankCardListAdapter) wrapped(list)).getData() != null);
        SchoolServerSession.waitUntil(() -> list.findViewById(R.id.card_number_tv) != null);
        // The tapped card is the first one shown, and the relieve intent carries its id, card_1.
        ScreenText.tap(list.findViewById(R.id.card_number_tv));
        Intent relieve = shadowOf(cards).getNextStartedActivity();
        assertEquals("card_1", relieve.getStringExtra("cardid"));

        BankCardRelieveActivity relieveScreen = Robolectric.buildActivity(BankCardRelieveActivity.class, relieve).setup().get();
        relieveScreen.findViewById(R.id.relieve_btn).performClick();
        Intent password = shadowOf(relieveScreen).getNextStartedActivity();
        assertEquals(PaymentPassWordActivity.class.getName(), password.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentPassWordActivity.class, password).setup().get();
    }

    @Test
    public void theCardIsUnboundOnceThePayPasswordIsChecked() throws Exception {
        PaymentPassWordActivity page = openPasswordPage();
        ((EditText) page.findViewById(R.id.password_edit)).setText("123456");
        page.findViewById(R.id.password_submit_btn).performClick();
        // Finishing is the sign that the whole check-then-relieve exchange has completed.
        SchoolServerSession.waitUntil(page::isFinishing);

        String output = server.requests();
        assertTrue(output.contains("/mobile/user/check_pay_pwd"));
        // If relieve_card was never sent, its indexOf is -1, which is below check_pay_pwd's index,
        // so this assertion fails.
        assertTrue(output.indexOf("/mobile/user/check_pay_pwd") < output.indexOf("/mobile/order/relieve_card"));
        // Searching from the relieve_card request onward ties card_1 to that request rather than
        // to the earlier card list.
        assertTrue(output.substring(output.indexOf("/mobile/order/relieve_card")).contains("card_1"));
        // RESULT_OK is the result the relieve page receives after a successful unbind.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aPasswordShorterThanSixDigitsIsNotSent() throws Exception {
        PaymentPassWordActivity page = openPasswordPage();
        ((EditText) page.findViewById(R.id.password_edit)).setText("12345");
        page.findViewById(R.id.password_submit_btn).performClick();
        // settle is used instead of a wait because nothing is expected to happen: five digits
        // never reach the server.
        SchoolServerSession.settle();

        assertFalse(server.requests().contains("/mobile/user/check_pay_pwd"));
        assertFalse(server.requests().contains("/mobile/order/relieve_card"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aWrongPayPasswordIsRefusedAndTheCardStays() throws Exception {
        PaymentPassWordActivity page = openPasswordPage();
        ((EditText) page.findViewById(R.id.password_edit)).setText("654321");
        page.findViewById(R.id.password_submit_btn).performClick();
        SchoolServerSession.waitUntil(() -> "Wrong payment password".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Wrong payment password", ShadowToast.getTextOfLatestToast());
        // The wrong password did pass the length check and was sent for checking; the refusal ends
        // the flow before relieve_card.
        assertTrue(server.requests().contains("pwd=654321"));
        assertFalse(server.requests().contains("/mobile/order/relieve_card"));
        assertFalse(page.isFinishing());
    }
}
