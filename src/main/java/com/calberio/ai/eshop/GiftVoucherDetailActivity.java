/*
 * Displays the page given by the "url" intent extra in a WebView, under a fixed voucher-detail
 * title. When that URL equals AppConfig.growingRemitUrl, an extra title-bar button opens the
 * export-record screen. setupWebView enables JavaScript, blocks in-page navigation, tracks load
 * progress and registers a bridge object. loadVoucher then loads the URL, so the setup must happen
 * first. Pages open outside links and image viewers through the bridge, which calls back into
 * openExternalUrl and the activity's UI thread.
 */
package com.calberio.ai.eshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.ExportReportActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.utils.ToastUtils;
import com.utils.widget.ColorProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftVoucherDetailActivity extends BaseActivity {
    /**
     * Protected, unlike the other fields, so subclasses can reach the WebView.
     */
    protected WebView webView;
    private ColorProgressBar progressBar;

    private String voucherTitle;
    private String voucherUrl;

    private void initView()
    {
        progressBar = (ColorProgressBar)findViewById(R.id.webview_progress_bar);
        webView = (WebView)findViewById(R.id.webview_view);
    }

    private void loadVoucher(){
        Intent intent = getIntent();

        voucherUrl = intent.getStringExtra("url");
        voucherTitle = getString(R.string.voucher_detail);
        ((TextView)findViewById(R.id.navbar_top_title)).setText(voucherTitle);

        // The export-record button appears only for this exact URL; every other voucher URL shows
        // no right-hand action.
        if(AppConfig.growingRemitUrl.equals(voucherUrl)){
            TextView textView=(TextView)findViewById(R.id.navbar_top_right_text);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.account_export_record);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent =new Intent(context,ExportReportActivity.class);
                    // The export screen receives remitRecordUrl and the same export-record title
                    // as its extras.
                    intent.putExtra("url", AppConfig.remitRecordUrl);
                    intent.putExtra("title",getString(R.string.account_export_record));
                    startActivity(intent);
                }
            });
        }
        webView.loadUrl(voucherUrl);
    }

    private void setupWebView()
    {
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(false);
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient()
        {
            // Navigation inside the page is blocked; links open via the JS bridge instead
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // A finished page hides the progress bar and makes the WebView visible, in case it
                // started hidden.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError sslerror) {
                // Both the confirm and cancel buttons call cancel, so a page with a certificate
                // error is never loaded and the dialog only informs the user.
                showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        sslerrorhandler.cancel();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        sslerrorhandler.cancel();
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // The bar is shown on every progress tick and hidden at 100, so it reappears for
                // each new load.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Page scripts reach the bridge under the name "imagelistner", spelled as it is here.
        webView.addJavascriptInterface(new WebJsBridge(context, webView), "imagelistner");
    }

    public void openExternalUrl(String link) {

        // Only non-empty http or https links are opened; anything else shows the payment_link_null
        // toast.
        if (!TextUtils.isEmpty(link) && (link.startsWith("http://") || link.startsWith("https://"))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(link);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                // If no app handles the VIEW intent, this tries the stock browser component by
                // explicit class name, and any failure there shows payment_web_null.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link));
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils
                            .showToast(R.string.payment_web_null);
                }
            }
        } else {
            ToastUtils.showToast(R.string.payment_link_null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_voucher_detail);

        initView();
        setupWebView();

        loadVoucher();
    }

    public class WebJsBridge {
        WebView webView;
        private Context context;

        public WebJsBridge(Context context,WebView webView) {
            this.context=context;
            this.webView=webView;
        }

        @JavascriptInterface
        public void goToUrl(String jsStr) {
            try {
                // The argument is a JSON object with a "url" key. Malformed JSON is only logged,
                // and a missing key gives an empty string, which openExternalUrl answers with a
                // toast.
                JSONObject object = new JSONObject(jsStr);
                String url = object.optString("url");
                openExternalUrl(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openImage(String indexStr, String urlsStr) {
            // indexStr must be a decimal integer, and urlsStr is a comma-separated list. For
            // example, index "1" with "a.jpg,b.jpg" opens the second image after both entries get
            // the base URL prefix.
            final int index = Integer.parseInt(indexStr);
            final String urlArr[] = urlsStr.split(",");
            // An empty list or a negative index ends the call without showing anything; this check
            // runs after the split.
            if (urlsStr.length() == 0 || index < 0) {
                return;
            }
            for (int i = 0; i < urlArr.length; i++) {
                // Any entry without "http" anywhere in it is treated as relative and gets
                // AppConfig.appBaseUrlCurrent prepended.
                if (!urlArr[i].contains( "http")) {
                    urlArr[i] = AppConfig.appBaseUrlCurrent + urlArr[i];
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An index past the end of the list is ignored, so no viewer opens.
                    if (index < urlArr.length) {
                        ImageViewerPopup viewerPopup = new ImageViewerPopup(context, index);
                        viewerPopup.setUrls(urlArr);
                        viewerPopup.show(webView);
                    }
                }
            });
        }
    }
}
