/*
 * Each test starts on payment management, opened from the centre's menu tap as the centre would
 * open it, with the centre kept behind it. The first test hands the management screen's result
 * back to the centre and checks that the pager moved. The second checks that the fingerprint
 * switch starts the sign-up screen and sends no fingerprint request.
 */
package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.account.ParentRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Payment management, opened from the payment centre's menu: a redeemed code takes the centre to
 * its coupons, and fingerprint payment is not turned on without a pay password.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManageActivityTest {

    private SchoolServerSession server;
    private PaymentActivity centre;
    private PaymentManageActivity manage;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
        centre = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Screens started while the centre was being set up are dropped, so that the peek below
        // finds the one opened by the menu tap.
        shadowOf(centre).clearNextStartedActivities();
        centre.findViewById(R.id.img_menu).performClick();
        // The intent is peeked and stays queued, so that the redeem test can take it later and
        // pair it with the result.
        Intent opened = shadowOf(centre).peekNextStartedActivityForResult().intent;
        manage = Robolectric.buildActivity(PaymentManageActivity.class, opened).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRedeemedCodeShowsTheCouponPage() throws Exception {
        ((EditText) manage.findViewById(R.id.coupon_edit)).setText("UNI20");
        manage.findViewById(R.id.coupon_btn).performClick();
        SchoolServerSession.waitUntil(manage::isFinishing);

        assertTrue(server.requests().contains("/mobile/couponSystem/giveCoupon"));
        Intent opened = shadowOf(centre).getNextStartedActivityForResult().intent;
        // Delivers manage's result code and intent to the centre, as Android does when a screen
        // started for a result finishes.
        shadowOf(centre).receiveResult(opened, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        assertEquals(1, centre.viewPager.getCurrentItem());
    }

    @Test
    public void fingerprintPaymentAsksForAPayPasswordFirst() throws Exception {
        manage.findViewById(R.id.finger_switch).performClick();
        // settle gives the switch's request about 300 ms to come, so that the check below finds no
        // fingerprint request.
        SchoolServerSession.settle();

        assertEquals(ParentRegisterActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.requests().contains("/mobile/user/set_fingerprint"));
    }
}
