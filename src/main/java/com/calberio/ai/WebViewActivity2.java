/*
 * Fragment that shows one web page in a WebView, with an optional top bar. The caller sets the
 * title, URL and bar visibility through the setters. onCreate then inflates the layout, builds the
 * WebView and loads the URL. Every link is loaded inside the same view, a progress bar follows
 * loading progress, and the WebView is destroyed along with the fragment.
 */
package com.calberio.ai;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.widget.ColorProgressBar;

public class WebViewActivity2 extends BaseFragment {

    WebView webView;

    private ColorProgressBar progressBar;
    private String url;
    private String title;
    private boolean showNavbar = false;

    public WebViewActivity2() {
    }

    /**
     * Read only in initView during onCreate, so a title set after that does not change the bar;
     * the same applies to setUrl and setShowNavbar.
     */
    public void setPageTitle(String page_title){
        title = page_title;
    }

    public void setUrl(String openUrl){
        url = openUrl;
    }

    public void setShowNavbar(boolean isShow){
        showNavbar = isShow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.webview_layout, null);
        progressBar = rootView.findViewById(R.id.webview_progress_bar);

        rootView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back through this WebView's own history only; it does not close the
                // fragment.
                webView.goBack();
            }
        });

        ((TextView)rootView.findViewById(R.id.navbar_top_title)).setText(title);
        if(showNavbar){
            rootView.findViewById(R.id.navbar_top).setVisibility(View.VISIBLE);
        }else {
            rootView.findViewById(R.id.navbar_top).setVisibility(View.GONE);
        }
        initWebView();
        // The page load is started during onCreate, so url must be set before then.
        this.webView.loadUrl(this.url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = rootView.findViewById(R.id.webview_view);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);//支持缩放
        // With wide viewport and overview mode both off, the page is laid out to the view's own
        // width rather than zoomed out to fit.
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);//设置内置的缩放控件
        // Pinch zoom still works through the built-in controls; only the on-screen zoom buttons
        // are hidden.
        settings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        settings.setDomStorageEnabled(true);//开启DOM
        settings.setAllowFileAccess(true);//设置可以访问文件
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);//支持JS
        // Every load goes to the network, so the page is fetched fresh each time it opens.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不缓存
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // 加载完毕后隐藏进度条
                progressBar.setVisibility(View.GONE);
                // Keeps the WebView visible once a page has finished, in case the layout starts it
                // hidden.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                // 由用户决定是否继续加载证书有问题的页面
                WebViewActivity2.this.showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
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
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // Loads each clicked link in this same WebView and returns true, so navigation
                // never leaves for an external browser.
                webView.loadUrl(s);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The bar is shown again on every progress update, so it comes back for each new
                // navigation and is hidden again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is only assigned in initWebView, so this check covers a fragment destroyed
        // before its views were built.
        if (webView != null) {
            webView.removeAllViews();
            // Child views are removed first, then destroy releases the WebView's resources; the
            // view must not be used after this.
            webView.destroy();
        }
    }
}
