/*
 * Shows a web page in a WebView under a title bar with a progress bar, taking the title and url
 * from the launching intent. onCreate builds the views, adds the app's language to the url as an
 * Accept-Language query parameter when the url lacks one, then loads it. All navigation stays
 * inside the WebView. A JavaScript bridge registered as "imagelistner" lets the page open a
 * comment detail in a new instance of this activity, or show images in a full-screen viewer.
 * Bridge methods are called off the UI thread, so the viewer is shown through runOnUiThread.
 */
package com.calberio.ai.eshop;

import android.content.Context;
import android.content.Intent;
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
import com.calberio.ai.R;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentWebActivity extends BaseActivity {
    private ColorProgressBar progressBar;
    private WebView webView;
    /**
     * The url from the intent, possibly with the language parameter appended in onCreate.
     */
    private String url;

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        // Must run after webView and progressBar are assigned, because the clients set up there
        // use both fields.
        configureWebView();
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);
        // Each load goes to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both dialog buttons call handler.cancel(), so a page with a certificate error is
                // not loaded whichever button is pressed.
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
                // Loads every link in this same WebView and returns true, so the system does not
                // hand the url to another app.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown again on each progress update; only onPageFinished hides it.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        // Page scripts reach the bridge as window.imagelistner, and only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(new CommentJsBridge(context, webView), "imagelistner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_web);
        initView();
        TextView title = findViewById(R.id.navbar_top_title);
        title.setText(getIntent().getStringExtra("title"));
        url = getIntent().getStringExtra("url");
        // For this one fixed address the toolbar and its divider line are hidden.
        if ("https://helpdesk.example/".equals(url)) {
            View toolbarLayout = findViewById(R.id.toolbar_layout);
            toolbarLayout.setVisibility(View.GONE);
            View line = findViewById(R.id.line);
            line.setVisibility(View.GONE);
        }
        if (!url.contains("Accept-Language")) {
            if (url.contains("?")) {
                url += "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
            } else {
                url += "?Accept-Language=" + RequestParams.getInstance(this).getLanguage();
            }
        }
        webView.loadUrl(url);
    }

    public class CommentJsBridge {
        private Context context;
        WebView webView;

        public CommentJsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void goToCommentDetail(String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                Intent intent = new Intent(CommentWebActivity.this.context, CommentWebActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                intent.putExtra("url", AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openImage(String index, String imgs) {
            // A non-numeric index throws NumberFormatException here, and it is not caught.
            final int curr = Integer.parseInt(index);
            if (imgs != null && !imgs.isEmpty()) {
                if (curr < 0 || curr < 0 || curr >= imgs.length()) return;
                // 获取大图列表
                final String[] imgUrlArray = imgs.split(",");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked against the split array: index "2" with "a,b" shows nothing.
                        if (curr < imgUrlArray.length) {
                            ImageViewerPopup imageViewerPopup = new ImageViewerPopup(CommentWebActivity.this.context, curr);
                            imageViewerPopup.setUrls(imgUrlArray);
                            imageViewerPopup.show(webView);
                        }
                    }
                });
            }
        }
    }
}
