/*
 * Shows a class dashboard web page in a WebView and turns links tapped in that page into native
 * overview screens. onCreate inflates the layout and reads the school year from the arguments and
 * the class id from CommentBankCache.currentClass. It then configures the WebView and loads a URL
 * built from the session token, school code, class, year and language held by RequestParams.
 * shouldOverrideUrlLoading reads an "action" query parameter from each tapped link, starts the
 * matching activity and keeps the WebView on the page. setYearId reloads the page for a different
 * year.
 */
package com.calberio.ai.commentbank.overview.fragment;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.star.OverViewStarActivity;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerActivity;
import com.calberio.ai.commentbank.overview.subject.OverViewSubjectActivity;
import com.calberio.ai.commentbank.overview.task.OverViewTaskActivity;
import com.calberio.ai.commentbank.overview.type.OverViewTypeActivity;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.Logger;

import org.json.JSONObject;

public class OverViewClassFragment extends BaseFragment {
    private WebView webView;
    private String classId;
    private String yearId;

    /**
     * Only yearId travels in the arguments; the class id is taken from the shared cache in
     * onCreate, so currentClass must be set before the fragment is created.
     */
    public static OverViewClassFragment newInstance(String yearId) {
        OverViewClassFragment fragment = new OverViewClassFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            yearId = getArguments().getString("yearId");
        }

        // If no class is cached, classId stays null.
        JSONObject classObj = CommentBankCache.currentClass;
        if (classObj != null) {
            classId = classObj.optString("id");
        }
    }

    private void loadUrl() {
        // The query values are appended as raw strings, so a null classId or yearId appears in the
        // URL as the text "null".
        String data = AppConfig.dashboardClassesUrl + "?grwthwap_token=" + RequestParams.getInstance(activity).getToken()
                + "&grwthwap_schoolCode=" + RequestParams.getInstance(activity).getSchoolCode()
                + "&classId=" + classId
                + "&baseSchoolYearId=" + yearId
                + "&grwthwap_language=" + RequestParams.getInstance(activity).getLanguage();

        // webView is assigned in initView, so this must run after initView.
        webView.loadUrl(data);
    }

    private void initView() {
        webView = rootView.findViewById(R.id.webView);
        // A transparent background lets the fragment's layout show through wherever the page draws
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);

        // The page relies on its own scripts and DOM storage. LOAD_NO_CACHE makes each load,
        // including a reload after a year change, fetch from the network instead of reusing a
        // cached copy.
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("CommmentBank-link = " + url);

                if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    Uri uri = Uri.parse(url);

                    String action = uri.getQueryParameter("action");
                    // A link with no action is consumed without navigating, so plain links never
                    // leave the dashboard.
                    if (TextUtils.isEmpty(action)) {
                        return true;
                    }

                    Intent intent = null;
                    // An action not listed below leaves intent null, so nothing is started.
                    switch (action) {
                        case "gotoComplimentTagOverView":
                            intent = new Intent(activity, OverViewTypeActivity.class);
                            break;
                        case "gotoComplimentSubjectOverView":
                            intent = new Intent(activity, OverViewSubjectActivity.class);
                            break;
                        case "gotoComplimentStarOverView":
                            intent = new Intent(activity, OverViewStarActivity.class);
                            break;
                        case "gotoComplimentTaskOverView":
                            intent = new Intent(activity, OverViewTaskActivity.class);

                            // Only is4rs equal to "1" adds isToTag=true; a missing or different
                            // value leaves the extra unset.
                            String is4rs = uri.getQueryParameter("is4rs");
                            if ("1".equals(is4rs)) {
                                intent.putExtra("isToTag", true);
                            }

                            break;
                        case "gotoComplimentStickerOverView":
                            intent = new Intent(activity, OverViewStickerActivity.class);
                            break;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                // Returning true for every URL keeps the WebView from loading any tapped link
                // itself.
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

    /**
     * The page reloads at once, so this may only be called after onCreate has created the WebView.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;

        loadUrl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view tree is built in onCreate so that initView can find the WebView before the
        // first load.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_cb_overview_class, null);

        // Arguments must be read first so that loadUrl has the year and class.
        readArguments();
        initView();
        loadUrl();
    }
}
