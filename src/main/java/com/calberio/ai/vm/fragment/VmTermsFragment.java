/*
 * Shows a terms page in a full-screen WebView, loaded from a configured base URL with the school
 * code and language appended as query parameters. The WebView runs JavaScript and DOM storage,
 * skips the cache and cancels navigation requested by links in the page. It is made visible once a
 * page finishes loading, and the back arrow closes the host activity.
 */
package com.calberio.ai.vm.fragment;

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
import android.widget.LinearLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;

import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.Logger;

import com.utils.ScreenUtils;

public class VmTermsFragment extends BaseFragment {
    private LinearLayout topLayout;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vm_terms, null);
        applyTopPadding();
        initView();
        initWebView();
        // For example, a school code S1 and language en give
        // base?grwthwap_schoolCode=S1&Accept-Language=en.
        String url = AppConfig.futureBotProtocolUrl + "?grwthwap_schoolCode=" +
                RequestParams.getInstance(activity).getSchoolCode() + "&Accept-Language=" +
                RequestParams.getInstance(activity).getLanguage();
        Logger.debug(url);
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = rootView.findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(false);
        ws.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each opening fetch the page from the network instead of using a
        // cached copy.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the new URL, so tapping a link
                // leaves the terms page in place.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Visibility is set here, after loading, so a view hidden in the layout stays
                // hidden until the page has rendered.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // certificate errors are handled by the platform default, which cancels the load
                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String sHead) {
                super.onReceivedTitle(view, sHead);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {


            }
        });
    }

    private void applyTopPadding() {
        topLayout = rootView.findViewById(R.id.top_layout);
        // Only padding is applied, unlike the other tabs' headers, so the bar keeps its layout
        // height while its content clears the status bar.
        int stateBarHeight = ScreenUtils.getStatusBarHeight(activity);
        topLayout.setPadding(0, stateBarHeight, 0, 0);
    }

    private void initView() {
        View back = rootView.findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
