package com.calberio.ai.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.model.ApiTask;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The Mastercard campaign page, opened from the parent's Functions; the page's bind
 * button gives the coupon to a parent whose cards hold a Mastercard, once, and takes a parent
 * without one to bind one.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCouponMastercardActivityTest {

    private SchoolServerSession server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        main = Finger.start(server, "91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The campaign page from the Functions tab, its bind button pressed (the page calls the bridge,
     * on the web view's own thread, as a device's page does).
     */
    private PaymentCouponMastercardActivity pressBind() throws Exception {
        PaymentCouponMastercardActivity campaign = Finger.function(main, "Mastercard coupons");
        WebView page = campaign.findViewById(R.id.webView);
        PaymentCouponMastercardActivity.JsBridge bridge = (PaymentCouponMastercardActivity.JsBridge) shadowOf(page).getJavascriptInterface("jsInterface");
        int dialogs = ShadowDialog.getShownDialogs().size();
        Thread call = new Thread(bridge::bang_ka);
        call.start();
        call.join();
        shadowOf(Looper.getMainLooper()).idle();
        // the page waits under the loading sign for the reply
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.subList(dialogs, shown.size()).stream().anyMatch(dialog -> dialog instanceof LoadingDialog));
        return campaign;
    }

    @Test
    public void aParentWithAMastercardGetsTheCampaignsCoupons() throws Exception {
        PaymentCouponMastercardActivity campaign = pressBind();

        Finger.shown(campaign, campaign.getString(R.string.coupon_dialog_tip2, "20"));
        Finger.tap(campaign, "More");
        assertTrue(campaign.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("MASTERCARD_BIND_RESULT", sent.get(sent.size() - 1).getAction());
        Finger.back(main, campaign);

        // pressed again, the page tells that it was received, and gives it not again
        PaymentCouponMastercardActivity again = pressBind();
        Finger.shown(again, "You have already received this coupon");
        Finger.tap(Finger.view(again, R.id.confirm_btn));
        Finger.back(main, again);

        // the coupon is once among the parent's coupons, with the bound cards' offers
        PaymentActivity payments = Finger.function(main, "Payments");
        Finger.tap(payments, "Coupons");
        TextView offers = Finger.shown(payments, payments.getString(R.string.mastercard_binding_discount));
        ListView coupons = Finger.beside(offers, R.id.coupon_list);
        assertEquals(1, coupons.getAdapter().getCount());
        Finger.shown(coupons, "HK$20 off with Mastercard");
    }

    @Test
    public void theBindButtonLeadsToBindingOnceTheMastercardIsUnbound() throws Exception {
        // the parent's Mastercard unbound, as the card list's unbind sends it
        RequestParams.getInstance(server.context).startTask(RequestParams.buildRelieveCardParams("card_1"), new ApiTask.TaskCallback() {
            public void onResult2(ApiTask.TaskType taskType, Object result) {}
            public void onCancel2(ApiTask.TaskType taskType) {}
            public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {}
            public void onStart2(ApiTask.TaskType taskType) {}
            public void onProgress2(ApiTask.TaskType taskType, int p, int count) {}
        });
        SchoolServerSession.answered();
        PaymentCouponMastercardActivity campaign = pressBind();

        SchoolServerSession.waitUntil(campaign::isFinishing);
        Intent bind = shadowOf(campaign).getNextStartedActivity();
        assertEquals(BankCardAddActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(1, bind.getIntExtra("pageType", 0));
    }
}
