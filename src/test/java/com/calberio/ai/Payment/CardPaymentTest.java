package com.calberio.ai.Payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.Payment.coupon.PaymentCouponSelectActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * A pending school bill opened from the payment centre and paid with a typed card, and a
 * service order paid through Alipay with a coupon. The card service stand-in declines every card
 * and Alipay can't be had, so the orders stay unpaid.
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

        // The channel list's card entry opens the card screen, where the typed card's scheme and
        // region are checked with the school's server before it is handed back.
        ScreenText.tap(dialog[0].getDialog().findViewById(R.id.pay_mode_text));
        ListView modes = dialog[0].getDialog().findViewById(R.id.mode_listview);
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
        Intent cardScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        BankCardAddActivity card = Robolectric.buildActivity(BankCardAddActivity.class, cardScreen).setup().get();
        ((EditText) card.findViewById(R.id.card_number_ed)).setText("4000 0000 0000 0002");
        ((EditText) card.findViewById(R.id.user_name_ed)).setText("Wong Ka Yan");
        ((EditText) card.findViewById(R.id.exp_date_ed)).setText("12/30");
        ((EditText) card.findViewById(R.id.card_cvs_ed)).setText("123");
        card.findViewById(R.id.next_tv).performClick();
        SchoolServerSession.waitUntil(card::isFinishing);
        assertTrue(server.request("mobile/order/checkiin").contains("cardNum=4000 0000 0000 0002"));
        // Handed back, the card is priced again for its channel.
        shadowOf(activity).receiveResult(cardScreen, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        SchoolServerSession.waitUntil(() -> priced(2));

        dialog[0].getDialog().findViewById(R.id.order_show_pay_submit).performClick();
        SchoolServerSession.waitUntil(CardPaymentTest::declineShown);

        assertTrue(declineShown());
        assertFalse(server.requests().contains("/mobile/order/pay {"));
        assertFalse(server.requests().contains("4000000000000002"));
        assertFalse(server.requests().contains("/mobile/order/submitZeroPay"));
    }

    @Test
    public void aServiceOrderIsPricedWithTheChosenCouponAndHandedToAlipay() throws Exception {
        // As community "Mine > orders" opens the payment centre: on the service orders.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("isGoods", true).putExtra("currentItem", 3);
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        PaymentFragment orders = (PaymentFragment) activity.fragments.get(3);
        SchoolServerSession.waitUntil(() -> orders.getView() != null && ScreenText.find(orders.getView(), "Junior football camp") != null);
        ScreenText.tap(orders.getView(), "Junior football camp");
        PayDetailFragment[] dialog = new PayDetailFragment[1];
        SchoolServerSession.waitUntil(() -> (dialog[0] = (PayDetailFragment) orders.getChildFragmentManager()
                .findFragmentByTag("payDetailFragment")) != null);
        assertTrue(server.request("mobile/order/get_order_amount").contains("orderId=5201"));

        // Alipay from the channel list, then the user's coupon from the coupon row.
        ScreenText.tap(dialog[0].getDialog().findViewById(R.id.pay_mode_text));
        ListView modes = dialog[0].getDialog().findViewById(R.id.mode_listview);
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        SchoolServerSession.waitUntil(() -> priced(2));
        ScreenText.tap(dialog[0].getDialog().findViewById(R.id.coupon_name_tv));
        Intent couponScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        PaymentCouponSelectActivity coupons = Robolectric.buildActivity(PaymentCouponSelectActivity.class, couponScreen).setup().get();
        ListView couponList = ((FullListView) coupons.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> ScreenText.find(couponList, "HK$30 off sports camps") != null);
        ScreenText.tap(couponList, "HK$30 off sports camps");
        shadowOf(activity).receiveResult(couponScreen, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        TextView total = dialog[0].getDialog().findViewById(R.id.totle_money_text);
        SchoolServerSession.waitUntil(() -> "370.00".equals(total.getText().toString()));
        assertTrue(server.request("mobile/order/get_order_amount").contains("couponId=c305"));

        dialog[0].getDialog().findViewById(R.id.order_show_pay_submit).performClick();
        String prepay = server.request("mobile/order/prepay");
        assertTrue(prepay.contains("payCode=03"));
        assertTrue(prepay.contains("orderId=5201"));
        assertTrue(prepay.contains("couponId=c305"));
        assertTrue(prepay.contains("amount=370.00"));
        // Alipay can't be had here: its SDK answers that the payment didn't go through, the user
        // is told so and the order stays unpaid.
        String cancelled = activity.getString(R.string.payment_cancel);
        SchoolServerSession.waitUntil(() -> cancelled.equals(message()));
        assertTrue(dialog[0].isAdded());
        assertFalse(server.requests().contains("/mobile/order/pay {"));
    }

    /** The order has been priced this many times and the last price is shown (its spinner is closed). */
    private boolean priced(int times) {
        return server.count("mobile/order/get_order_amount") == times && !ShadowDialog.getLatestDialog().isShowing();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static boolean declineShown() {
        return "Your card was declined.".equals(message());
    }
}
