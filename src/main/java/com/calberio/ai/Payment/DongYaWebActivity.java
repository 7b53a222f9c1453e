/*
 * Starts a card payment by sending a fixed payment request to the server, then shows the HTML page
 * the server returns inside a WebView. onCreate configures the WebView before sending the request,
 * so the page can load as soon as onResult2 receives it. Navigation stays inside the WebView. Page
 * script can close the screen through the bridge registered as "jsInterface" or through any
 * JavaScript alert, whose OK button finishes the activity. A progress bar tracks loading and is
 * hidden when a page finishes.
 */
package com.calberio.ai.Payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class DongYaWebActivity extends BaseActivity {

    private WebView webView;
    private ColorProgressBar progressBar;

    private String checkoutHtml = "<html>\n" +
            "    <head>\n" +
            "        <script src=\"" + com.model.AppConfig.local("https://ap-gateway.mastercard.com/checkout/version/50/checkout.js") + "\"\n" +
            "                data-error=\"errorCallback\"\n" +
            "                data-cancel=\"cancelCallback\">\n" +
            "        </script>\n" +
            "\n" +
            "        <script type=\"text/javascript\">\n" +
            "            function errorCallback(error) {\n" +
            "                  console.log(JSON.stringify(error));\n" +
            "                  alert('aa');\n" +
            "            }\n" +
            "            function cancelCallback() {\n" +
            "                  console.log('Payment cancelled');\n" +
            "                  alert('aa');\n" +
            "            }\n" +
            "\n" +
            "            Checkout.configure({\n" +
            "                merchant: 'YOUR_MERCHANT_ID',\n" +
            "                order: {\n" +
            "                    amount: function() {\n" +
            "                        //Dynamic calculation of amount\n" +
            "                        return 80 + 20+20;\n" +
            "                    },\n" +
            "                    currency: 'HKD',\n" +
            "                    description: 'Ordered goods\u00c9\u00cc\u00c6\u00b7',\n" +
            "                   id: '20190102122400001'\n" +
            "                },\n" +
            "                interaction: {\n" +
            "                    merchant: {\n" +
            "                        name: 'Your merchant name',\n" +
            "                        address: {\n" +
            "                            line1: '200 Sample St',\n" +
            "                            line2: '1234 Example Town'            \n" +
            "                        }    \n" +
            "                    }\n" +
            "                                                                }\n" +
            "            });\n" +
            "        </script>\n" +
            "    </head>\n" +
            "    <body>\n" +
            "        ...\n" +
            "        <input type=\"button\" value=\"Pay with Lightbox\" onclick=\"Checkout.showLightbox();\" />\n" +
            "        <input type=\"button\" value=\"Pay with Payment Page\" onclick=\"Checkout.showPaymentPage();\" />\n" +
            "        ...\n" +
            "    </body>\n" +
            "</html>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_coupon_mastercard);
        initView();
        // Called after initView, so the WebView is configured before the reply can be loaded.
        submitMasterCardPayment();
    }

    private void initView() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        setupWebView();
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setLoadWithOverviewMode(false);
        // JavaScript and DOM storage are on, so the returned payment page can run scripts and call
        // the bridge; nothing is cached, so each load goes back to the network.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        // Page scripts reach JsBridge as window.jsInterface; only its methods marked
        // @JavascriptInterface can be called from them.
        webView.addJavascriptInterface(new JsBridge(), "jsInterface");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView is made visible only here, so on the first load it appears after the
                // page has finished.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // An SSL error always ends with the load cancelled: the confirm and the cancel
                // listener both call handler.cancel(), and the dialog only informs the user.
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true stops the system
                // from opening it elsewhere.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // A JavaScript alert becomes a non-cancellable native dialog; pressing OK confirms
                // the alert and also closes the whole screen.
                AlertDialog.Builder b = new AlertDialog.Builder(DongYaWebActivity.this);
                b.setTitle("Alert");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        finish();
                    }
                });

                b.setCancelable(false);
                b.create().show();

                // The alert is answered right away, so page script continues without waiting for
                // the dialog, while the dialog stays open until OK is pressed.
                result.cancel();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown again on every progress change, so a new page load brings the bar back
                // until onPageFinished hides it.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

            }
        });

    }

    private void submitMasterCardPayment() {
        // The loading dialog shown here is removed at the top of onResult2 on every reply, whether
        // it is an error or a success.
        showLoading(DIALOG_LOADING);

        HashMap<String, Object> params = RequestParams.buildMasterCardPaySubmitParams
                (
                        "10", "测试订单", "456761456", "", "", ""
                );

        RequestParams.getInstance(this).startTask(params, this);
    }


    @Override
    public void onResult2(ApiTask.TaskType tag, Object obj) {
        super.onResult2(tag, obj);

        removeDialog(DIALOG_LOADING);

        // An Error reply only shows its message, and the WebView stays empty.
        if (obj instanceof Error) {
            showMessageDialog(((Error) obj).getMessage(), null, null);
            return;
        }

        JSONObject result = obj instanceof JSONObject ? (JSONObject) obj : null;

        switch (tag) {
            case TaskType_MasterCard_Pay_Submit:

                // The server sends the page URL-encoded in the "html" field, so it is decoded
                // before loading.
                String html = URLDecoder.decode(result.optString("html"));

                // With a null base URL the markup is loaded directly as text/html in UTF-8,
                // without fetching it from an address.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                break;

        }
    }

    public class JsBridge {

        /**
         * Lets the page close this screen from script, for example from a back button in the
         * payment page.
         */
        @JavascriptInterface
        public void go_back() {
            finish();
        }

        @JavascriptInterface
        public void bang_ka() {

        }
    }

}
