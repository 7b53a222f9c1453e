/*
 * Shows a web page inside the app. onCreate lays out the screen and configures the WebView through
 * initView. It then loads the url extra with the session token appended and logs the visit. A
 * progress bar tracks loading and hides when a page finishes, and every link opens in the same
 * WebView. Script on the page can call goToAppClass on the bridge to open GrowthTypeActivity for a
 * tag class group, and an ad dialog is offered on each creation.
 */
package com.calberio.ai.community.growth;

import android.content.Context;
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
import android.widget.ImageView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;
import com.utils.widget.DrawableUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthMoreWebActivity extends BaseActivity {
    private ImageView backButton;
    private WebView webView;
    private ColorProgressBar webProgressBar;

    /**
     * Must run before any load, since it assigns webView and installs its clients and bridge.
     */
    private void initView() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        // Gives the back button a round, partly transparent white background.
        backButton.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#55ffffff"), 100));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        webProgressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        configureWebView();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches each page from the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar and reveals the page once it finishes; onProgressChanged shows the
                // bar again whenever a new load reports progress.
                webProgressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both the confirm and the cancel choice call handler.cancel, so a page with a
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same view and returns true so no other app takes the
                // url.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webProgressBar.setVisibility(View.VISIBLE);
                webProgressBar.setProgress(newProgress);
            }

        });
        // Exposes goToAppClass to the page's script under the name imagelistner.
        webView.addJavascriptInterface(new GrowthJsBridge(context, webView), "imagelistner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_more_web);
        initView();

        // The token becomes the query string: an extra ending in /intro loads /intro?token=
        // followed by the token.
        String parameter = "?token=" + RequestParams.getInstance(this).getToken();
        webView.loadUrl(getIntent().getStringExtra("url") + parameter);
        // Logs the entry with the previous startPage as origin before overwriting it, so the next
        // screen sees this page as its origin.
        trackEvent(CalberioApp.startPage, "", "enter_growth_path_indroduce_h5", "");
        CalberioApp.startPage = "growth_path_indroduce_h5";
        showIntroDialog();
    }

    public void showIntroDialog() {
        AdvertiseDialog dialog = new AdvertiseDialog(this, 4);
        dialog.showAdIfNeeded();
    }

    public class GrowthJsBridge {
        private Context context;
        WebView webView;

        public GrowthJsBridge(Context c, WebView view) {
            this.context = c;
            this.webView = view;
        }

        /**
         * Expects JSON text with tagClassGroupId and the two class names, passed on as id, nameZh
         * and nameEn; malformed JSON is printed and nothing opens. It starts the activity from the
         * outer activity's context, not from the bridge's own context field.
         */
        @JavascriptInterface
        public void goToAppClass(String data) {
            JSONObject json;
            try {
                json = new JSONObject(data);
                Intent it = new Intent(GrowthMoreWebActivity.this.context, GrowthTypeActivity.class);
                it.putExtra("id", json.optString("tagClassGroupId"));
                it.putExtra("nameZh", json.optString("tag_Class_NameZh"));
                it.putExtra("nameEn", json.optString("tag_Class_NameEn"));
                GrowthMoreWebActivity.this.context.startActivity(it);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
