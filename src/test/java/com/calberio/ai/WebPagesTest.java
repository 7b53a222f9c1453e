package com.calberio.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.calberio.ai.Payment.coupon.CouponsHubActivity;
import com.calberio.ai.account.AccountSetActivity;
import com.model.AppConfig;
import com.model.RequestParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A web page read inside the app, the settings' Terms of use reached from the app's start; a
 * link on it that asks for the signed-in page opens the H5 container on that page, with the user's
 * token when the page is the app's own, and its language; the bar's back arrow closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /** Signs teacher1 in and opens the settings' Terms of use, a page in the app's web view. */
    private WebViewActivity termsOfUse() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AccountSetActivity settings = Finger.function(main, "Settings");
        Finger.tap(settings, "Terms of use");
        return Finger.next(settings);
    }

    @Test
    public void aPagesLinkOpensTheSignedInPageInTheH5Container() throws Exception {
        WebViewActivity page = termsOfUse();
        Finger.shown(page, "Terms of use");
        assertEquals(AppConfig.sysmEnUrl, shadowOf(page.webView).getLastLoadedUrl());

        String form = AppConfig.webBaseUrl + "form";
        String link = "https://school.example/app?action=gotoTokenWebView&url=" + Uri.encode(form);
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));

        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), next.getComponent().getClassName());
        String token = RequestParams.getInstance(server.context).getToken();
        assertEquals(form + "?token=" + token, next.getStringExtra("url"));
        BaseWebViewActivity h5 = Finger.open(BaseWebViewActivity.class, next);
        WebView h5View = h5.findViewById(R.id.webview_view);
        assertEquals(form + "?token=" + token + "&Accept-Language="
                + RequestParams.getInstance(server.context).getLanguage(), shadowOf(h5View).getLastLoadedUrl());

        // the same link to a page on another host opens it without the token
        link = "https://school.example/app?action=gotoTokenWebView&url=https%3A%2F%2Fweb.example%2Fform";
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));
        assertEquals("https://web.example/form", shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        // a link whose page asks for the token by its placeholder has it filled on the app's own page only
        link = "https://school.example/app?action=gotoParamsWebView&url=" + Uri.encode(form + "?t=grwthwap_token=");
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));
        assertEquals(form + "?t=grwthwap_token=" + token, shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        link = "https://school.example/app?action=gotoParamsWebView&url=https%3A%2F%2Fweb.example%2Fform%3Ft%3Dgrwthwap_token%3D";
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));
        assertEquals("https://web.example/form?t=grwthwap_token=", shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        // the bar's back arrow closes the page, which has no page of its own to go back to
        Finger.tap(page.findViewById(R.id.go_back));
        assertTrue(page.isFinishing());
    }

    /** A page's link to the coupon centre opens the centre in the app, and not the link in a browser too. */
    @Test
    public void aPagesLinkToTheCouponCentreOpensItInTheAppOnly() throws Exception {
        WebViewActivity page = termsOfUse();
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://school.example/app?action=gotoCouponCenter");
        server.request("mobile/couponSystem/qrcode_setting");
        SchoolServerSession.answered();
        assertEquals(new ComponentName(page, CouponsHubActivity.class), shadowOf(page).getNextStartedActivity().getComponent());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** A page's link to a coupon campaign sends the user's token only to the app's own page. */
    @Test
    public void aPagesCouponCampaignLinkGivesTheTokenOnlyToTheAppsOwnPage() throws Exception {
        WebViewActivity page = termsOfUse();
        String token = RequestParams.getInstance(server.context).getToken();
        String language = RequestParams.getInstance(server.context).getLanguage();

        String campaign = AppConfig.webBaseUrl + "coupons/campaign?id=1";
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "https://school.example/app?action=gotoCouponActivity&url=" + Uri.encode(campaign));
        assertEquals(campaign + "&token=" + token + "&studentid=&Accept-Language=" + language,
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "https://school.example/app?action=gotoCouponActivity&url=https%3A%2F%2Fweb.example%2Fcampaign%3Fid%3D1");
        assertEquals("https://web.example/campaign?id=1&Accept-Language=" + language,
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }
}
