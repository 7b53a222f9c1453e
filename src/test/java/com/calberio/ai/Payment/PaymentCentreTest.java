package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.eshop.CommentListActivity;
import com.calberio.ai.Payment.coupon.CouponGroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
    public void theRecordsOfTheCurrentSchoolYearAreShownAndADeliveryIsConfirmed() throws Exception {
        PaymentActivity activity = open(2);
        PaymentFragment records = (PaymentFragment) activity.fragments.get(2);
        // The total heads the list once the records have come.
        SchoolServerSession.waitUntil(() -> "$750.00".equals(total(records)));

        // The year comes first; the records are then asked for that year.
        assertTrue(server.requests().indexOf("/mobile/user/get_current_school_year") < server.requests().indexOf("/mobile/order/listyear"));
        assertTrue(server.request("mobile/order/listyear").contains("selectedYear=2026"));
        // Each month shows its orders, each with its name and amount.
        assertNotNull(ScreenText.find(records.getView(), "2026-11"));
        assertNotNull(ScreenText.find(records.getView(), "Summer uniform shirt"));
        assertNotNull(ScreenText.find(records.getView(), "$280.00"));

        // The goods order on its way offers to confirm its receipt, then to review its goods.
        ScreenText.tap(records.getView(), activity.getString(R.string.eshop_delivery_confirm));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(server.request("daily/eshoporder/set_complete_state").contains("orderNo=T5101"));
        SchoolServerSession.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("T5101", review.getStringExtra("orderNumber"));
        assertEquals(3, review.getIntExtra("dataType", 0));
    }

    private static String total(PaymentFragment records) {
        TextView total = records.getView() == null ? null : records.getView().findViewById(R.id.head_peyment_price);
        return total == null ? null : total.getText().toString();
    }

    @Test
    public void aRedeemedCodeAddsItsCouponAndAnUnknownOneIsRefused() throws Exception {
        PaymentActivity activity = open(1);
        CouponGroupFragment coupons = (CouponGroupFragment) activity.fragments.get(1);
        // The user's coupons show once they have come.
        SchoolServerSession.waitUntil(() -> coupons.getView() != null && ScreenText.find(coupons.getView(), "HK$30 off sports camps") != null);
        assertNull(ScreenText.find(coupons.getView(), "HK$20 off uniforms"));

        ((EditText) coupons.getView().findViewById(R.id.coupon_code_edit)).setText("UNI20");
        coupons.getView().findViewById(R.id.coupon_code_submit).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(coupons.getView(), "HK$20 off uniforms") != null);
        assertTrue(server.request("mobile/couponSystem/giveCoupon").contains("code=UNI20"));
        assertEquals(2, server.count("mobile/coupon/user_coupon_group_list"));

        ((EditText) coupons.getView().findViewById(R.id.coupon_code_edit)).setText("NOSUCH1");
        coupons.getView().findViewById(R.id.coupon_code_submit).performClick();
        // the refusal, among the dialogs shown (the first-use hint may open after it)
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.message) != null);
        assertEquals("This coupon code does not exist", ((TextView) ScreenText.inShownDialog(R.id.message)).getText().toString());
        assertEquals(2, server.count("mobile/coupon/user_coupon_group_list"));
    }
}
