package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.Payment.coupon.CouponGroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 12 and 14: the records and coupon pages of the payment centre, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCentreTest {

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

    private PaymentActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("currentItem", page);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void theRecordsOfTheCurrentSchoolYearAreShownWithTheirTotal() throws Exception {
        PaymentFragment records = (PaymentFragment) open(2).fragments.get(2);
        // The total heads the list once the records have come.
        SchoolServerSession.waitUntil(() -> "$120.00".equals(total(records)));

        // The year comes first; the records are then asked for that year.
        assertTrue(server.requests().indexOf("/mobile/user/get_current_school_year") < server.requests().indexOf("/mobile/order/listyear"));
        assertTrue(server.requests().substring(server.requests().indexOf("/mobile/order/listyear")).contains("selectedYear=2026"));
        assertEquals("$120.00", total(records));
    }

    private static String total(PaymentFragment records) {
        TextView total = records.getView() == null ? null : records.getView().findViewById(R.id.head_peyment_price);
        return total == null ? null : total.getText().toString();
    }

    @Test
    public void aRedeemedCodeReachesTheServerAndTheCouponsAreLoadedAgain() throws Exception {
        PaymentActivity activity = open(1);
        CouponGroupFragment coupons = (CouponGroupFragment) activity.fragments.get(1);
        SchoolServerSession.waitUntil(() -> server.count("mobile/coupon/user_coupon_group_list") == 1 && coupons.getView() != null
                && coupons.getView().findViewById(R.id.coupon_code_edit) != null);

        ((EditText) coupons.getView().findViewById(R.id.coupon_code_edit)).setText("UNI20");
        coupons.getView().findViewById(R.id.coupon_code_submit).performClick();
        SchoolServerSession.waitUntil(() -> server.count("mobile/coupon/user_coupon_group_list") == 2);

        assertTrue(server.requests().substring(server.requests().indexOf("/mobile/couponSystem/giveCoupon")).contains("code=UNI20"));
        assertTrue(server.requests().indexOf("/mobile/couponSystem/giveCoupon") < server.requests().lastIndexOf("/mobile/coupon/user_coupon_group_list"));
    }
}
