package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A goods order on its way, followed on its detail page from the payment records, is
 * confirmed received, and opened again shows it received; from the same records, an unpaid
 * order is cancelled and a paid one asked to be refunded, each with a reason from the server's
 * list, and the order then shows it (a cancelled one is no longer among the bills to pay).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

    private SchoolServerSession server;
    private MainActivity main;
    private PaymentActivity payments;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        main = Finger.start(server, "91234567", "parent123", 3, "852");
        payments = Finger.function(main, "Payments");
        Finger.tap(payments, "Records");
        Finger.shown(payments, "Art workshop");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps a button of the order's sections below its card, once it shows the text. */
    private static void click(OrderDetailActivity detail, int id, String text) {
        SchoolServerSession.waitUntil(() -> detail.findViewById(id) != null && detail.findViewById(id).isShown()
                && ((TextView) detail.findViewById(id)).getText().toString().equals(text));
        Finger.tap(detail.findViewById(id));
    }

    /** Taps the confirm button of the dialog shown. */
    private static void confirm() {
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.confirm_btn) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.confirm_btn));
    }

    /** What the order's card says of its state (refund or cancellation), once it says it. */
    private static String state(OrderDetailActivity detail) {
        SchoolServerSession.waitUntil(() -> detail.findViewById(R.id.refund_status) != null
                && detail.findViewById(R.id.refund_status).isShown());
        return ((TextView) detail.findViewById(R.id.refund_status)).getText().toString();
    }

    @Test
    public void theReceiptOfADeliveredOrderIsConfirmedAndTheOrderShowsItReceived() throws Exception {
        Finger.tap(payments, "Summer uniform shirt");
        OrderDetailActivity detail = Finger.next(payments);
        // The order by its id, then its delivery details by trade number.
        assertTrue(server.request("mobile/order/get_order_amount").contains("orderId=5101"));
        assertTrue(server.request("daily/eshoporder/showEshopOrderDetail").contains("tradeno=T5101"));
        assertTrue(server.requests().indexOf("/mobile/order/get_order_amount") < server.requests().indexOf("/daily/eshoporder/showEshopOrderDetail"));

        click(detail, R.id.confirm_delivery, "Confirm delivery");
        confirm();
        SchoolServerSession.waitUntil(() -> detail.findViewById(R.id.confirm_delivery).getVisibility() == View.GONE);
        assertTrue(server.request("daily/eshoporder/set_complete_state").contains("orderNo=T5101"));

        // opened again, it is received and offers a review
        Finger.tap(payments, "Summer uniform shirt");
        OrderDetailActivity again = Finger.next(payments);
        Finger.shown(again, again.getString(R.string.eshop_status_4));
        // (below the card, where activity_order_detail.xml gives no height)
        assertTrue(ScreenText.find(again.getWindow().getDecorView(), "Comment").isShown());
    }

    @Test
    public void anUnpaidOrderIsCancelledAndAPaidOneAskedToBeRefunded() throws Exception {
        Finger.tap(payments, "Sports day fee");
        OrderDetailActivity unpaid = Finger.next(payments);
        Finger.tap(unpaid, unpaid.getString(R.string.eshop_order_cancel_btn));
        EShopCancelActivity cancel = Finger.next(unpaid);
        Finger.tap(cancel.findViewById(R.id.change_reason_tv));
        ChooseReasonActivity reasons = Finger.next(cancel);
        Finger.tap(reasons, "Wrong size");
        Finger.back(cancel, reasons);
        ((EditText) cancel.findViewById(R.id.remark_ed)).setText("Bought two");
        Finger.tap(cancel.findViewById(R.id.cancel_btn));
        // nothing is sent before the user confirms
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/order/cancel"));
        confirm();
        Finger.shown(cancel, cancel.getString(R.string.eshop_cancel_success));
        confirm();
        Finger.back(unpaid, cancel);
        String cancelled = server.request("mobile/order/cancel");
        assertTrue(cancelled, cancelled.contains("tradeNo=T5102") && cancelled.contains("reason=c2") && cancelled.contains("remark=Bought two"));
        // the order, reopened, is cancelled
        OrderDetailActivity reopened = Finger.next(unpaid);
        assertEquals(reopened.getString(R.string.eshop_refund_status4), state(reopened));
        // and the bills to pay, on the payments' first page, no longer hold it
        PaymentActivity bills = Finger.function(main, "Payments");
        Finger.shown(bills, "Summer uniform shirt");
        assertNull(Finger.shown(bills.getWindow().getDecorView(), "Sports day fee"));
        // the one bill left is the whole list: no later page is asked for, nor the empty list's words shown
        SchoolServerSession.answered();
        String pending = server.request("mobile/order/list");
        assertTrue(pending, pending.matches(".*\\bpageNum=1\\b.*"));
        assertNull(Finger.shown(bills.getWindow().getDecorView(), bills.getString(R.string.payment_no_waitings)));

        Finger.tap(payments, "Art workshop");
        OrderDetailActivity paid = Finger.next(payments);
        click(paid, R.id.operate_btn, paid.getString(R.string.eshop_refund_app));
        EShopRefundActivity refund = Finger.next(paid);
        Finger.tap(refund.findViewById(R.id.change_reason_tv));
        ChooseReasonActivity refundReasons = Finger.next(refund);
        Finger.tap(refundReasons, "Damaged");
        Finger.back(refund, refundReasons);
        ((EditText) refund.findViewById(R.id.contact_ed)).setText("Wong Ka Yan");
        ((EditText) refund.findViewById(R.id.phone_ed)).setText("91234567");
        Finger.tap(refund.findViewById(R.id.refund_btn));
        confirm();
        Finger.shown(refund, refund.getString(R.string.eshop_app_success));
        confirm();
        Finger.back(paid, refund);
        String asked = server.request("mobile/order/refund");
        assertTrue(asked, asked.contains("tradeno=T5103") && asked.contains("reason=r2"));
        // the order, loaded again, waits for the refund's review
        assertEquals(paid.getString(R.string.eshop_refund_status1), state(paid));
    }
}
