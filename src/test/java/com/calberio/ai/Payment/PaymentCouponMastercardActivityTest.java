package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 16: the Mastercard campaign page; a parent without a bound Mastercard is taken to bind one.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCouponMastercardActivityTest {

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
    public void theCampaignsBindButtonLeadsToBindingAMastercard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentCouponMastercardActivity.class)
                .putExtra("url", "http://127.0.0.1/web/coupons/mastercard");
        PaymentCouponMastercardActivity activity = Robolectric.buildActivity(PaymentCouponMastercardActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.webView);

        // The page's bind button calls the bridge.
        ((PaymentCouponMastercardActivity.JsBridge) shadowOf(page).getJavascriptInterface("jsInterface")).bang_ka();
        SchoolServerSession.waitUntil(activity::isFinishing);

        Intent bind = shadowOf(activity).getNextStartedActivity();
        assertEquals(BankCardAddActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(1, bind.getIntExtra("pageType", 0));
    }
}
