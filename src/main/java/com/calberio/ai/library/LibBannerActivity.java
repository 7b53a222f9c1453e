/*
 * Shows a banner page whose title and content come from intent extras; the content appears both as
 * plain text and as HTML in a JavaScript-enabled WebView. The WebView stays on the loaded content,
 * answers certificate errors with a dialog in which either button cancels the load, and passes
 * page titles to the activity title. Page scripts can call two methods under the name
 * "imagelistner" to open payment screens.
 */
package com.calberio.ai.library;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.Payment.BankCardAddActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;

public class LibBannerActivity extends BaseActivity {
    private WebView webView;

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Zoom stays available through pinch gestures, while the on-screen zoom buttons are
        // hidden.
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        // Every load skips the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Scripts reach WebJsInterface through this global name; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new WebJsInterface(), "imagelistner");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView is made visible once a page has finished loading.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL, and nothing else opens it,
                // so taps on links inside the content go nowhere.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                           SslError error) {
                // Both the confirm and the cancel path call handler.cancel(), so a page with a
                // certificate error is never shown.
                showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                });
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Sets the activity title; the title_tv view keeps the title from the intent
                // extra.
                setTitle(title);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_banner);
        setTopPaddingHeight(Color.parseColor("#99C81F"));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.content_tv);
        String content = getIntent().getStringExtra("content");
        // The same content extra is shown as raw text here and rendered as HTML below.
        textView.setText(content);
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        String title = getIntent().getStringExtra("title");
        titleTv.setText(title);
        initWebView();
        // With a null base URL, relative links and resources in the HTML have no origin to resolve
        // against.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "utf-8", null);
    }

    // js通信接口
    public class WebJsInterface {

        //银行卡认证
        @JavascriptInterface
        public void Binding(String id) {
            // The id argument is not used; pageType 1 is passed to the bank card screen.
            Intent i = new Intent(context, BankCardAddActivity.class);
            i.putExtra("pageType", 1);
            startActivity(i);
        }

        @JavascriptInterface
        public void gotoMyCoupons(String id) {
            Intent intent = new Intent(context, PaymentActivity.class);
            // userType comes from BaseActivity; a value of 1 adds the goods flag, and the screen
            // always opens on item 1.
            if (userType == 1) {
                intent.putExtra("isGoods", true);
            }
            intent.putExtra("currentItem", 1);
            startActivity(intent);
        }
    }
}
