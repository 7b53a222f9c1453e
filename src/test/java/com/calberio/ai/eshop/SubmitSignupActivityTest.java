package com.calberio.ai.eshop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.community.ActivityClassDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-up for an activity, chosen on its page's period and ticket sheet, is sent with
 * the default delivery address, and the success dialog's Pay now opens the payment of the order it
 * made, at the tickets' price, which ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitSignupActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSignupIsSentWithTheChosenTicketAndPayNowOpensItsOrder() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        ActivityClassDetailActivity detail = Finger.function(main, "Football camp");
        Finger.shown(detail, "City Sports Foundation");
        Finger.tap(detail.findViewById(R.id.bookmark_right_btn));
        SchoolServerSession.waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("signUpDialog") != null);
        Dialog sheet = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("signUpDialog")).getDialog();
        // the first period is chosen; one child's ticket for it
        ListView tickets = sheet.findViewById(R.id.tickets_list);
        SchoolServerSession.waitUntil(() -> tickets.getChildCount() == 2);
        Finger.tap(tickets.getChildAt(0).findViewById(R.id.add_btn));
        Finger.tap(sheet.findViewById(R.id.buy_btn));
        SubmitSignupActivity signup = Finger.next(detail);
        Finger.shown(signup, "8 Harbour Road");
        Finger.tap(signup.findViewById(R.id.pay_btn));
        Finger.back(detail, signup);
        String sent = server.request("daily/eshop/order/activitySubmit");
        assertTrue(sent, sent.contains("activityId=7101") && sent.contains("periodId=61") && sent.contains("\"specifications_id\":\"71\"")
                && sent.contains("\"number\":1") && sent.contains("delivery_address_id=301"));

        // the success dialog's Pay now opens the payment of the new order, one past the
        // stand-in's last, for one child's ticket
        Finger.tap(detail, detail.getString(R.string.pay_now));
        PaymentActivity pay = Finger.next(detail);
        Finger.shown(pay, "T5202");
        Finger.shown(pay, "200.00");
        assertTrue(server.request("mobile/order/get_order_amount").contains("orderId=5202"));
        // paid with Alipay, which can't be had here: the payment is cancelled and the order stays unpaid
        Finger.tap(Finger.view(pay, R.id.pay_mode_text));
        Finger.tap(pay, "Alipay");
        SchoolServerSession.waitUntil(() -> server.count("mobile/order/get_order_amount") == 2);
        Finger.tap(Finger.view(pay, R.id.order_show_pay_submit));
        String prepay = server.request("mobile/order/prepay");
        assertTrue(prepay, prepay.contains("payCode=03") && prepay.contains("orderId=5202") && prepay.contains("amount=200.00"));
        Finger.shown(pay, pay.getString(R.string.payment_cancel));
        assertFalse(server.requests().contains("/mobile/order/pay {"));
    }
}
