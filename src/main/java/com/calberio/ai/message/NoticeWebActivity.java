/*
 * Shows a notice page in a WebView, filling the title, validity range, overdue marker and
 * replenish marker in the native header from the notice JSON passed in the "data" extra, then
 * loading the "url" extra. onCreate runs initView first, so noticeData is parsed before the page
 * can call back. The page calls back through the NoticeJsBridge object registered as
 * "imagelistner". Each callback builds a reply URL from the notice id, the session token and the
 * question and option ids, and opens it in WebViewActivity.
 */
package com.calberio.ai.message;

import android.content.Context;
import android.content.Intent;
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
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeWebActivity extends BaseActivity {

    private ColorProgressBar progressBar;
    protected WebView webView;
    /**
     * Stays null when the "data" extra is missing, and the bridge then ignores page callbacks.
     */
    private JSONObject noticeData;

    private void initView() {
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView)findViewById(R.id.webview_view);
        try {
            // Returns before any header views are filled, so the title, dates and markers keep
            // their layout defaults.
            if(getIntent().getStringExtra("data") == null )
                return;
            noticeData = new JSONObject(getIntent().getStringExtra("data"));
            ((TextView)findViewById(R.id.navbar_top_title)).setText(noticeData.optString("title"));

            String strStartdate = noticeData.optString("start_date");
            String strEnddate = noticeData.optString("end_date");
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
            try {
                Date startDate = formatter.parse(strStartdate);
                Date endDate = formatter.parse(strEnddate);


                // Both dates are parsed and then reformatted, so the label only appears when both
                // parse. If either fails, the exception below leaves the label unset.
                String strDate = formatter.format(startDate) + getString(R.string.notice_to) + formatter.format(endDate);
                ((TextView)findViewById(R.id.notice_start_date)).setText(strDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // optString gives an empty string for a missing end_date, which fails to parse, so
            // isOverdue returns false and the marker stays hidden.
            if(isOverdue(noticeData.optString("end_date"))){
                findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_out_date).setVisibility(View.GONE);
            }

            // optInt yields 0 for a missing or non-numeric value, so the replenish view is shown
            // only when the field is exactly 3.
            if(noticeData.optInt("student_status") == 3 ) {
                findViewById(R.id.notice_replenish).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_replenish).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(true);

        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        // 设置可以运行JS
        settings.setJavaScriptEnabled(true);

        // 不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 允许js访问windows
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        // Each link is loaded inside this same WebView rather than handed to another app, because
        // returning true tells WebView the navigation is handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // Both dialog buttons call handler.cancel(), so a page with a certificate error
                // never loads whichever button the user picks.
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
                view.loadUrl(url);
                return true;
            }
        });
        // The bar is made visible on every progress tick and hidden again only in onPageFinished.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        // Exposes the bridge to page JavaScript as window.imagelistner; only methods annotated
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(new NoticeJsBridge(context, webView), "imagelistner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_web);
        initView();
        initWebView();
        String strUrl = getIntent().getStringExtra("url");
        webView.loadUrl(strUrl);
    }

    /**
     * Today is formatted and parsed back to drop the time of day, so both sides are midnight
     * values. A notice ending today is not overdue, because the comparison is strictly greater.
     * Unparseable input returns false.
     */
    protected boolean isOverdue(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        try {
            Date endTime = formatter.parse(strDate); //传入时间和规定的格式一样
            strDate = formatter.format(new Date());
            Date beginTime = formatter.parse(strDate);
            if(beginTime.getTime()>endTime.getTime())
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public class NoticeJsBridge {
        private Context context;
        WebView webView;
        public NoticeJsBridge(Context context, WebView webView) {
            this.context=context;
            this.webView=webView;
        }

        /**
         * WebView calls this on a background thread, so the parsed data is handed to runOnUiThread
         * before touching noticeData or starting an activity. Empty or non-JSON input is dropped
         * silently.
         */
        @JavascriptInterface
        public void annunciate(String strParams) {
            if(TextUtils.isEmpty(strParams))
                return;
            final JSONObject data;
            try {
                data = new JSONObject(strParams);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (noticeData == null)
                        return;
                    // Missing keys in the page data become empty query values through optString,
                    // and the values are concatenated without URL encoding.
                    String strUrl = AppConfig.appBaseUrlCurrent + "calberio_h5/mobile/app-nest/#/WritingReply?noticeId=" + noticeData.optString("id")
                            + "&token=" + RequestParams.getInstance(NoticeWebActivity.this).getToken() + "&questionid=" + data.optString("questionid")
                            + "&optionid=" + data.optString("optionid");
                    Intent intent = new Intent(NoticeWebActivity.this, WebViewActivity.class);
                    intent.putExtra("url", strUrl);
                    // The title reads as question label, questionIndex, option label, optionIndex,
                    // then the page-supplied title, separated by colons.
                    String strTitle = "問題" + data.optString("questionIndex") + ":選項" + data.optString("optionIndex") + ":" + data.optString("title");
                    intent.putExtra("title", strTitle);
                    startActivity(intent);
                }
            });
        }
    }
}
