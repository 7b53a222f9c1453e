/*
 * Loads a web report in an embedded WebView, with the URL and title taken from the launching
 * intent. The session token, user id and language are appended as query parameters before loading.
 * onCreate binds the views, then configures the WebView and its clients, then loads the page, so
 * settings and the JavaScript bridge are in place before the first load. A progress bar tracks the
 * load, certificate errors raise a dialog, and page JavaScript can hand URLs to other apps through
 * DownloadBridge. On the remit report page, a top-right button reopens this activity on the record
 * page.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;

public class ExportReportActivity extends BaseActivity {

    protected WebView webView;
    private String title, url;
    private ColorProgressBar progressBar;

    private void initView() {
        progressBar = (ColorProgressBar) this.findViewById(R.id.webview_progress_bar);
        webView = (WebView) this.findViewById(R.id.webview_view);
    }

    /**
     * Sets the title from the "title" extra and loads the "url" extra with session parameters
     * appended.
     */
    private void initData() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
        titleView.setText(title);

        // The check runs on the raw extra, before query parameters are added, so it has to stay
        // above the concatenation further down.
        if (url != null && url.equals(AppConfig.growingRemitUrl)) {
            TextView viewRecord = (TextView) this.findViewById(R.id.navbar_top_right_text);
            viewRecord.setVisibility(View.VISIBLE);
            viewRecord.setText(R.string.account_export_record);
            viewRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ExportReportActivity.class);
                    intent.putExtra("url", AppConfig.remitRecordUrl);
                    intent.putExtra("title", ExportReportActivity.this.getString(R.string.account_export_record));
                    ExportReportActivity.this.startActivity(intent);
                }
            });
        }

        url = url + "?token=" + RequestParams.getInstance(this).getToken() + "&studentid=" + RequestParams.getInstance(this).getUserId() +
                "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
        webView.loadUrl(url);
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(true);//设置支持缩放
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        // Returning true from shouldOverrideUrlLoading marks the navigation as handled by the app,
        // so link clicks inside the page do not navigate this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When the page finishes, the bar is hidden and the WebView is made visible.
                getProgressBar().setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            //证书错误时提示用户并取消加载
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                // Both dialog buttons call cancel(), so the load is abandoned whichever one the
                // user taps; the dialog only informs.
                showMessageDialog(ExportReportActivity.this.getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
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
                // Progress arrives in the range 0–100. The bar is shown again on every update and
                // hidden at 100, so a later load shows it once more.
                getProgressBar().setVisibility(View.VISIBLE);
                getProgressBar().setProgress(newProgress);
                if (newProgress == 100) {
                    getProgressBar().setVisibility(View.GONE);
                }

            }
        });

        // Page scripts reach the bridge under the global name "imagelistner", for example
        // imagelistner.downLoad(link).
        webView.addJavascriptInterface(new DownloadBridge(context, webView), "imagelistner");

    }

    private ColorProgressBar getProgressBar() {
        return this.progressBar;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_report);

        // Order matters: initWebView needs webView from initView, and initData starts the load,
        // which should follow client setup.
        initView();
        initWebView();
        initData();
    }


    /**
     * Object exposed to page JavaScript; it holds the context and WebView it was built with.
     */
    public class DownloadBridge {
        private Context context;
        WebView webView;

        public DownloadBridge(Context c, WebView web) {
            this.context = c;
            this.webView = web;
        }

        /**
         * Callable from page JavaScript because of the annotation. It starts an ACTION_VIEW intent
         * for the given URL through the enclosing activity, so the system picks which app opens
         * it.
         */
        @JavascriptInterface
        public void downLoad(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }
}
