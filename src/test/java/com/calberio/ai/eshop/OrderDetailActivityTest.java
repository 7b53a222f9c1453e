package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.Payment.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: a goods order on its way is followed on its detail page, opened from the payment
 * records, and its receipt confirmed; job 8: from the same records, an unpaid order offers to be
 * cancelled and a paid one to be refunded.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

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

    /** The detail of the order with this name, as its row in the payment records opens it. */
    private OrderDetailActivity openFromRecords(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("currentItem", 2);
        PaymentActivity centre = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // The records' page is the one that shows the months.
        View[] records = new View[1];
        SchoolServerSession.waitUntil(() -> {
            for (Fragment page : centre.getSupportFragmentManager().getFragments()) {
                records[0] = page.getView() != null && ScreenText.find(page.getView(), "2026-11") != null ? page.getView() : records[0];
            }
            return records[0] != null;
        });
        shadowOf(centre).clearNextStartedActivities();
        ScreenText.tap(records[0], name);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        return Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
    }

    @Test
    public void theReceiptOfADeliveredOrderIsConfirmed() throws Exception {
        OrderDetailActivity activity = openFromRecords("Summer uniform shirt");
        SchoolServerSession.waitUntil(() -> activity.findViewById(R.id.confirm_delivery) != null);

        // The order by its id, then its delivery details by trade number.
        assertTrue(server.request("mobile/order/get_order_amount").contains("orderId=5101"));
        assertTrue(server.requests().indexOf("/mobile/order/get_order_amount") < server.requests().indexOf("/daily/eshoporder/showEshopOrderDetail"));
        assertTrue(server.request("daily/eshoporder/showEshopOrderDetail").contains("tradeno=T5101"));
        View confirm = activity.findViewById(R.id.confirm_delivery);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        confirm.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        SchoolServerSession.waitUntil(() -> confirm.getVisibility() == View.GONE);

        assertTrue(server.request("daily/eshoporder/set_complete_state").contains("orderNo=T5101"));
        assertEquals(View.GONE, confirm.getVisibility());
    }

    @Test
    public void anUnpaidOrderIsOfferedCancellingAndAPaidOneARefund() throws Exception {
        assertEquals("5102", new JSONObject(offered("Sports day fee", R.string.eshop_order_cancel_btn, EShopCancelActivity.class)
                .getStringExtra("data")).getString("id"));
        assertEquals("5103", new JSONObject(offered("Art workshop", R.string.eshop_refund_app, EShopRefundActivity.class)
                .getStringExtra("data")).getString("id"));
    }

    /** Opens the order's detail from the records and taps its operation, which must be the one given and open the screen given. */
    private Intent offered(String name, int operation, Class<?> screen) {
        OrderDetailActivity activity = openFromRecords(name);
        SchoolServerSession.waitUntil(() -> activity.findViewById(R.id.operate_btn) != null);
        TextView button = activity.findViewById(R.id.operate_btn);
        assertEquals(activity.getString(operation), button.getText().toString());
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
