/*
 * Drives the payment centre under Robolectric, with a signed-in server session made before each
 * test and stopped after it. A test opens PaymentActivity either from the main screen's Functions
 * through Finger or straight onto a page chosen by the "currentItem" extra. It then waits for text
 * on the screen and reads the server's printed request lines for their order, their parameters and
 * how many times each path came. The pages used are the records, read per school year with their
 * totals, and the coupons, which grow by a redeemed code.
 */
package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.Payment.coupon.CouponGroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The records of each school year and the coupon pages of the payment centre,
 * against the server stand-in.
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

    /**
     * The page index given here is also the index into activity.fragments that the tests read: 1
     * for the coupons and 2 for the records.
     */
    private PaymentActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("currentItem", page);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    @Test
    public void theRecordsOfTheSchoolYearChosenAreShownWithTheirTotals() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        PaymentActivity activity = Finger.function(main, "Payments");
        Finger.tap(activity, "Records");
        PaymentFragment records = (PaymentFragment) activity.fragments.get(2);

        // The current school year's months, each with its orders; the totals are theirs.
        Finger.shown(activity, "Art workshop");
        // indexOf finds the first line of each path, so the school year request must be printed
        // before the year's order list that is sent with it.
        assertTrue(server.requests().indexOf("/mobile/user/get_current_school_year") < server.requests().indexOf("/mobile/order/listyear"));
        assertTrue(server.request("mobile/order/listyear").contains("selectedYear=2026"));
        Finger.shown(activity, "2026-11");
        Finger.shown(activity, "Summer uniform shirt");
        // The header total is the sum of the three tab totals: 350.00 + 400.00 + 0.00 = 750.00.
        assertEquals("$750.00 $350.00 $400.00 $0.00", totals(records));
        // find also counts the rows the list's adapter makes, so this checks that the other year's
        // order is not in this year's list.
        assertNull(ScreenText.find(records.getView(), "Summer reading club"));

        // The year before: its own order, and its totals.
        Finger.tap(records.getView().findViewById(R.id.time_layout));
        // The year row is tapped in the picker that the time_layout tap opened.
        Finger.tap(activity, "2025-2026");
        Finger.shown(activity, "Summer reading club");
        assertTrue(server.request("mobile/order/listyear").contains("selectedYear=2025"));
        // For the year before, the 150.00 total is all school service: 0.00 + 150.00 + 0.00.
        assertEquals("$150.00 $0.00 $150.00 $0.00", totals(records));
        assertNull(ScreenText.find(records.getView(), "Art workshop"));
    }

    @Test
    public void theFirstBackTellsWhereTheOrdersAreAndKeepsThePageOpen() throws Exception {
        PaymentActivity activity = open(0);
        // The same key is dispatched twice: the first shows the hint and leaves the activity
        // running, and only the second finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertTrue(ScreenText.dialogShows("All order details can be viewed in"));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    /** The records' total, then their notice, school service and community totals. */
    private static String totals(PaymentFragment records) {
        // The texts are joined with single spaces, with no leading space before the first one, so
        // the result compares directly with the expected string.
        String shown = "";
        for (int id : new int[]{R.id.head_peyment_price, R.id.tab1_price_tv, R.id.tab2_price_tv, R.id.tab3_price_tv}) {
            shown += (shown.isEmpty() ? "" : " ") + ((TextView) records.getView().findViewById(id)).getText();
        }
        return shown;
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
        // The coupon list is fetched once when the page opens and once more after the code is
        // given, which makes two.
        assertEquals(2, server.count("mobile/coupon/user_coupon_group_list"));

        ((EditText) coupons.getView().findViewById(R.id.coupon_code_edit)).setText("NOSUCH1");
        coupons.getView().findViewById(R.id.coupon_code_submit).performClick();
        // the refusal, among the dialogs shown (the first-use hint may open after it)
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.message) != null);
        assertEquals("This coupon code does not exist", ((TextView) ScreenText.inShownDialog(R.id.message)).getText().toString());
        // The count stays at 2, so the refused code did not fetch the list again.
        assertEquals(2, server.count("mobile/coupon/user_coupon_group_list"));
    }
}
