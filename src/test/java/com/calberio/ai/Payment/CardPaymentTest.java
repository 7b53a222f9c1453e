package com.calberio.ai.Payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Job 11: a pending school bill opened from the payment centre and paid with a typed card. The
 * card service stand-in declines every card, so the bill must stay unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aDeclinedCardSendsNoPaymentAndSaysWhy() throws Exception {
        // As the order screens open the payment centre: straight to this order's payment dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("is_show", true).putExtra("order_id", "5001");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        PaymentFragment pending = (PaymentFragment) activity.fragments.get(0);
        PayDetailFragment[] dialog = new PayDetailFragment[1];
        SchoolServerSession.waitUntil(() -> (dialog[0] = (PayDetailFragment) pending.getChildFragmentManager()
                .findFragmentByTag("payDetailFragment")) != null);
        assertNotNull(dialog[0]);
        String chain = server.requests();
        assertTrue(chain.indexOf("/mobile/order/pay_channel") < chain.indexOf("/mobile/order/getOrderLockCoupon"));
        assertTrue(chain.indexOf("/mobile/order/getOrderLockCoupon") < chain.indexOf("/mobile/order/get_order_amount"));

        // The card as the card screen hands it back, priced again for the card channel.
        Intent card = new Intent().putExtra("cardNum", "4000 0000 0000 0002").putExtra("userName", "Wong Ka Yan")
                .putExtra("expDate", "12/30").putExtra("cardCVC", "123").putExtra("code", "02").putExtra("name", "Credit card");
        dialog[0].onActivityResult(101, Activity.RESULT_OK, card);
        SchoolServerSession.waitUntil(() -> server.count("mobile/order/get_order_amount") > 1);

        dialog[0].getDialog().findViewById(R.id.order_show_pay_submit).performClick();
        SchoolServerSession.waitUntil(CardPaymentTest::declineShown);

        assertTrue(declineShown());
        assertFalse(server.requests().contains("/mobile/order/pay {"));
        assertFalse(server.requests().contains("4000000000000002"));
        assertFalse(server.requests().contains("/mobile/order/submitZeroPay"));
    }

    private static boolean declineShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message);
        return message != null && message.getText().toString().equals("Your card was declined.");
    }
}
