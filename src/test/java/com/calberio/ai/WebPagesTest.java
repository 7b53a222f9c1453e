package com.calberio.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.model.RequestParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * T7: a web page read inside the app; a link on it that asks for the signed-in page opens the H5
 * container on that page with the user's token and language.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aPagesLinkOpensTheSignedInPageInTheH5Container() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        Intent open = new Intent(server.context, WebViewActivity.class)
                .putExtra("title", "School rules").putExtra("url", "https://school.example/rules.html");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals("https://school.example/rules.html", shadowOf(page.webView).getLastLoadedUrl());

        String link = "https://school.example/app?action=gotoTokenWebView&url=https%3A%2F%2Fschool.example%2Fform";
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));

        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), next.getComponent().getClassName());
        String token = RequestParams.getInstance(server.context).getToken();
        assertEquals("https://school.example/form?token=" + token, next.getStringExtra("url"));
        BaseWebViewActivity h5 = Robolectric.buildActivity(BaseWebViewActivity.class, next).setup().get();
        WebView h5View = h5.findViewById(R.id.webview_view);
        assertEquals("https://school.example/form?token=" + token + "&Accept-Language="
                + RequestParams.getInstance(server.context).getLanguage(), shadowOf(h5View).getLastLoadedUrl());
    }
}
