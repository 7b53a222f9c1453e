package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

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
 * Job 7: a goods order on its way is followed on its detail page and its receipt confirmed.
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

    @Test
    public void theReceiptOfADeliveredOrderIsConfirmed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra(OrderDetailActivity.EXTRA_PAGE_TYPE, OrderDetailActivity.PAGE_TYPE_VIEW)
                .putExtra(OrderDetailActivity.EXTRA_DATA, new JSONObject().put("id", "5001").toString());
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> activity.findViewById(R.id.confirm_delivery) != null);

        // The order, then its delivery details by trade number.
        assertTrue(server.requests().indexOf("/mobile/order/get_order_amount") < server.requests().indexOf("/daily/eshoporder/showEshopOrderDetail"));
        assertTrue(server.requests().substring(server.requests().indexOf("/daily/eshoporder/showEshopOrderDetail")).contains("tradeno=T5001"));
        View confirm = activity.findViewById(R.id.confirm_delivery);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        confirm.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        SchoolServerSession.waitUntil(() -> confirm.getVisibility() == View.GONE);

        assertTrue(server.requests().substring(server.requests().indexOf("/daily/eshoporder/set_complete_state")).contains("orderNo=T5001"));
        assertEquals(View.GONE, confirm.getVisibility());
    }
}
