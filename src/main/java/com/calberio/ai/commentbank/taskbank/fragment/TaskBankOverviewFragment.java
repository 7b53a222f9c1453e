/*
 * Hosts a WebView that loads one page in onCreate and, a second after each page finishes, fixes
 * the view's height to its measured content height. Link navigation stays inside the same WebView,
 * and the chrome client overrides only pass through to the default behaviour.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;

public class TaskBankOverviewFragment extends BaseFragment {

    private WebView webView;

    private void initWebView(){
        webView = rootView.findViewById(R.id.webView);
        //h5页面透明
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(1f);

        // 设置可以支持缩放
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        // 扩大比例的缩放
        webSettings.setUseWideViewPort(true);
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons stay
        // hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //支持插件
        webSettings.setPluginState(WebSettings.PluginState.ON);



        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Waits one second after the page reports finished, giving scripts and layout time
                // to settle before measuring.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int width = 0;
                        int height = 0;
                        // Both specs are 0, which MeasureSpec reads as UNSPECIFIED, so the WebView
                        // measures its full content height rather than a parent-imposed limit.
                        webView.measure(width,height);

                        int webHeight = webView.getMeasuredHeight();
                        ViewGroup.LayoutParams params = webView.getLayoutParams();
                        // The view becomes as tall as the measured page instead of keeping the
                        // height from the layout.
                        params.height = webHeight;
                        webView.setLayoutParams(params);
                    }
                }, 1000);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView and returns true so the URL is not handed
                // to another app.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_taskbank_overview, null);

        initWebView();

        // Loading starts only after initWebView has installed the clients, so the height fix also
        // runs for this first page.
        webView.loadUrl(com.model.AppConfig.local("https://www.baidu.com"));
    }
}
