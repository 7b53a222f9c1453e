/*
 * Shows a web page or an HTML string in an X5WebView under a thin progress bar, and turns in-page
 * links into native navigation. createIntent packs the title, url and html extras. onCreate reads
 * url and html and builds the view 100 ms later through a Handler, which onDestroy clears before
 * destroying the view. The WebViewClient routes push, payment, home-tab, plaza, login and
 * registration links to app screens, while the chrome client drives the progress bar and swaps in
 * full-screen custom views.
 */
package com.calberio.ai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calberio.ai.Payment.BankCardActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.X5WebView;
import com.utils.widget.ColorProgressBar;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

public class X5WebViewActivity extends NavbarActivity {

    /**
     * Built in initWebView, so it is null until the delayed init runs, and onDestroy sets it back
     * to null.
     */
    X5WebView webView;
    ColorProgressBar progressBar;
    /**
     * Read from the intent extras; url takes precedence, and html is loaded only when url is null.
     */
    String url;
    String html;
    /**
     * Used only to delay initWebView. It is created during construction on the main thread, so the
     * runnable runs there.
     */
    private final Handler initHandler = new Handler();

    /**
     * title is stored as an extra, but nothing in this class reads it.
     */
    public static Intent createIntent(Context context, String title, String url, String html) {
        Intent intent = new Intent(context, X5WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("html", html);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra("url");
        html = getIntent().getStringExtra("html");

        // Web view creation waits 100 ms after onCreate. If the activity is destroyed first,
        // onDestroy removes the pending runnable, so initWebView never runs on a finished
        // activity.
        initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebView();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        initHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // Child views are removed before destroy(), and the field is cleared so that nothing
            // touches the destroyed view.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void initWebView() {
        webView = new X5WebView(this, null);
        progressBar = new ColorProgressBar(this, Color.parseColor("#63A5F3"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A vertical stack: a 2 dp progress bar on top and the web view filling the rest, added to
        // contentLayout with match-parent width and wrap-content height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dp2px(context, 2));
        layout.addView(progressBar, params);
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden when a page finishes; onProgressChanged makes it visible again for the
                // next load.
                progressBar.setVisibility(View.GONE);
            }

            // URLs are tested with contains() in the order below, so a URL that holds several
            // markers takes the first matching branch. Every path returns true, so the web view
            // never loads a clicked link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("openpush?")) { //打开推送
                    // A userType of 0 gets the login prompt. Other users see the open-push dialog
                    // only when getIsPush() returns 2, and the link is consumed either way.
                    if (userType == 0) {
                        showLoginPrompt();
                    } else {
                        if (RequestParams.getInstance(context).getIsPush() == 2) {
                            showOpenPushDialog();
                        }
                    }
                    return true;
                }

                if (url.contains("paycentre?")) { //支付中心
                    if (userType == 0) {
                        showLoginPrompt();
                        return true;
                    } else {
                        Intent intent = null;
                        // winindex 1, 2, 3 and 4 open PaymentActivity on items 1, 0, 2 and 3, and
                        // 5 opens BankCardActivity; any other value starts nothing. For example,
                        // paycentre?winindex=2 opens PaymentActivity with currentItem 0.
                        String winIndex = CommonUtils.extractUrlParam(url, "winindex");
                        switch (winIndex) {
                            case "1": {
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 1);
                            } break;
                            case "2": {
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 0);
                            } break;
                            case "3": {
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 2);
                            } break;
                            case "4": {
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 3);
                            } break;
                            case "5": {
                                intent = new Intent(context, BankCardActivity.class);
                            } break;
                            default: {
                            } break;
                        }
                        if (intent != null) startActivity(intent);
                        return true;
                    }
                }

                if (url.contains("calberio/community")) { //返回首页社区
                    // This branch and the next two select MainActivity tabs 0, 3 and 4, then
                    // finish every activity except the main one, which closes this page as well.
                    // If MainActivity is not found, nothing happens, but the link is still
                    // consumed.
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(0, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    }
                    return true;
                }

                if (url.contains("calberio/daily")) { //首页日程
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(3, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    }
                    return true;
                }

                if (url.contains("calberio/mycentre")) { //返回首页我
                    MainActivity mainActivity = (MainActivity) CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                    if (mainActivity != null) {
                        mainActivity.onTabSelected(4, 0);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    }
                    return true;
                }

                if (url.contains("plaza?")) {
                    // winindex 1 to 4 maps to tab 0 to 3, and any other value maps to 0; that
                    // number then becomes the plaza sub-tab. So winindex=3 gives currentTab 2 and
                    // then onTabSelected(1, 2).
                    int currentTab = 0;
                    Activity activity = CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                    String winIndex = CommonUtils.extractUrlParam(url, "winindex");
                    switch (winIndex) {
                        case "1": currentTab = 0; break;
                        case "2": currentTab = 1; break;
                        case "3": currentTab = 2; break;
                        case "4": currentTab = 3; break;
                        default:  currentTab = 0; break;
                    }

                    int currentSubTab = 0;
                    switch (currentTab) {
                        case 1:  currentSubTab = 1; break;
                        case 2:  currentSubTab = 2; break;
                        case 3:  currentSubTab = 3; break;
                        default: currentSubTab = 0; break;
                    }

                    if (activity != null && activity instanceof MainActivity) { //跳转plaza
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.onTabSelected(1, currentSubTab);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    }
                    return true;
                }


                if (url.contains("login?")) { //登陆链接
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Opens login in switch-account mode. A usertype of 1, 2, 3 or 5 is passed on
                    // as the identify extra, and any other value leaves it unset. Inside this
                    // branch the local userType string shadows the inherited userType.
                    intent.putExtra("isSwitchAccount", true);
                    String userType = CommonUtils.extractUrlParam(url, "usertype");
                    switch (userType) {
                        case "1": intent.putExtra("identify", 1); break;
                        case "2": intent.putExtra("identify", 2); break;
                        case "3": intent.putExtra("identify", 3); break;
                        case "5": intent.putExtra("identify", 5); break;
                        default: break;
                    }
                    startActivity(intent);
                    return true;
                }

                if (url.contains("enroll")) { //注册连接
                    // Any URL containing "enroll" anywhere lands here, provided none of the
                    // earlier checks matched.
                    Intent intent = new Intent(context, ParentRegisterActivity.class);
                    startActivity(intent);
                    return true;
                }

                // Remaining links that match Android's WEB_URL pattern open in WebViewActivity
                // when inappwebview=1, and otherwise through an ACTION_VIEW intent. Links that do
                // not match are consumed with no action.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    Uri uri = Uri.parse(url);
                    String inAppWebView = CommonUtils.extractUrlParam(url, "inappwebview");
                    if (!TextUtils.isEmpty(inAppWebView) && inAppWebView.equals("1")) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Full-screen state kept between onShowCustomView and onHideCustomView: the page's
            // view, the layout it replaced, and the callback to notify on exit.
            View customView;
            View originalView;
            CustomViewCallback callback;

            @Override
            public void onHideCustomView() {
                // Tells the page that full screen has ended, then puts the original layout back
                // into the parent that held the custom view.
                if (callback != null) {
                    callback.onCustomViewHidden();
                    callback = null;
                }
                if (customView != null) {
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    parent.removeView(customView);
                    parent.addView(originalView);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                // Replaces the view with id web_filechooser by the page's full-screen view in the
                // same parent; the replaced view and the callback are stored so onHideCustomView
                // can undo the swap.
                FrameLayout normalView = (FrameLayout) findViewById(R.id.web_filechooser);
                // 得到父容器
                ViewGroup viewGroup = (ViewGroup) normalView.getParent();
                // 删除之
                viewGroup.removeView(normalView);
                // 添加自己的视图
                viewGroup.addView(view);
                // 记录全屏的布局和视图
                customView = view;
                originalView = normalView;
                callback = customViewCallback;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);

        // DOM storage, JavaScript and geolocation are enabled, and their database paths point to
        // app-private directories returned by getDir.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // These calls override the zoom settings made above, so the final state is no zoom and no
        // zoom controls.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        // createInstance must run before getInstance(); sync then pushes the current cookie state.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        // With neither url nor html, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            webView.loadHtml(html);
        }
    }


    /**
     * Dialog 270 dp wide that closes on an outside touch. Confirm starts two requests with this
     * activity as the callback, a daily setting with false and a push-status update to 1, and then
     * dismisses; close only dismisses.
     */
    public void showOpenPushDialog() {
        final Dialog openPushDialog = new Dialog(this, R.style.AwardDialog);
        View openPushView =  LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        openPushDialog.setContentView(openPushView);
        openPushDialog.setCanceledOnTouchOutside(true);
        openPushDialog.show();

        //取消按钮
        openPushView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPushDialog.dismiss();
            }
        });

        //确定
        openPushView.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams.getInstance(context).startTask(RequestParams.dailySettingParams(false), X5WebViewActivity.this);

                //改变isPush的值
                RequestParams.getInstance(context).startTask(RequestParams.updatePushStatusParams(1), X5WebViewActivity.this);

                openPushDialog.dismiss();
            }
        });

        DialogUtils.setDialogLayout(openPushDialog, this, DensityUtils.dp2px(this, 270), Gravity.CENTER);
    }
}
