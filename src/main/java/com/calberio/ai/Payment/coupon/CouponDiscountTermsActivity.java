/*
 * Shows a coupon's terms page in a WebView, with close controls and an agreement checkbox.
 * onCreate builds the page URL from the intent, wires the buttons and the WebView, then loads the
 * page. Confirming works only when the checkbox is ticked: it saves the coupon code through
 * RequestParams and hands off to CouponsHubActivity, finishing this screen.
 */
package com.calberio.ai.Payment.coupon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

public class CouponDiscountTermsActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private ImageView closeImg;
    private CheckBox termsCheckBox;
    private TextView closeButton;
    private TextView certainButton;
    /**
     * Taken from the "code" extra and saved only when the user confirms.
     */
    private String couponCode;
    /**
     * Built once in parseIntent, then loaded in onCreate.
     */
    private String pageUrl;

    private void initView() {
        closeImg = (ImageView) findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        termsCheckBox = (CheckBox) findViewById(R.id.check_box);
        closeButton = (TextView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        certainButton = (TextView) findViewById(R.id.certain_button);
        certainButton.setOnClickListener(this);
        Drawable gd = DrawableUtils.createRoundedBackground(context, Color.parseColor("#E99D3D"), 6);
        certainButton.setBackground(gd);
        Drawable closeBg = DrawableUtils.createRoundedBackground(context, Color.parseColor("#EEEEEE"), 6);
        closeButton.setBackground(closeBg);
    }

    /**
     * The "url" extra must be non-null, since contains is called on it. The token joins with "?"
     * or "&" depending on whether a query already exists, and the language always joins with "&".
     * For example, /terms becomes /terms?token=T&Accept-Language=L, and /terms?a=1 becomes
     * /terms?a=1&token=T&Accept-Language=L.
     */
    private void parseIntent() {
        couponCode = getIntent().getStringExtra("code");
        pageUrl = getIntent().getStringExtra("url");
        if (pageUrl.contains("?")) {
            pageUrl = pageUrl + "&token=" + RequestParams.getInstance(this).getToken();
        } else {
            pageUrl = pageUrl + "?token=" + RequestParams.getInstance(this).getToken();
        }
        pageUrl = pageUrl + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
    }

    /**
     * JavaScript is on and caching is off, so every load fetches the page again. The object
     * registered as "imagelistner" declares no methods.
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        // 设置是否支持Javascript
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.addJavascriptInterface(new ImageListenerBridge(), "imagelistner");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page is made visible only once loading finishes.
                view.setVisibility(View.VISIBLE);
            }

            // Both buttons of the dialog cancel the handler, so a page with an SSL error is never
            // shown.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();// Android默认的处理方式
                    }
                });
            }

            // Every navigation is loaded in this same WebView, and true tells WebView that it was
            // handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The close icon and the close button both just finish the screen.
        switch (v.getId()) {
            case R.id.close_img:
            case R.id.close_button:
                finish();
                break;
            case R.id.certain_button:
                // Without the tick, a toast is shown and nothing is saved.
                if (!termsCheckBox.isChecked()) {
                    ToastUtils.show(getString(R.string.daily_open_tc_check));
                } else {
                    RequestParams.getInstance(CouponDiscountTermsActivity.this).saveCouponCode(couponCode);
                    openCouponsHub();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_discount_terms);
        parseIntent();
        initView();
        setupWebView();
        webView.loadUrl(pageUrl);
    }

    /**
     * The hub URL is AppConfig.couponsHubUrl plus a query that starts with "?", followed by school
     * code, token, user id, language and app version. This screen finishes after starting the hub,
     * so going back skips the terms page.
     */
    public void openCouponsHub() {
        String appBaseUrl = AppConfig.couponsHubUrl;
        String version = DialogUtils.getVersionName(context);
        RequestParams requestParams = RequestParams.getInstance(this);
        String studentID = requestParams.getUserId();
        String token = requestParams.getToken();
        String schoolCode = requestParams.getSchoolCode();
        String language = requestParams.getLanguage();
        String changeUrl = appBaseUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + studentID + "&Accept-Language=" + language + "&version=" + version;
        Intent intent = new Intent(this, CouponsHubActivity.class);
        intent.putExtra("url", changeUrl);
        startActivity(intent);
        finish();
    }

    /**
     * Empty class registered with the WebView in setupWebView.
     */
    public class ImageListenerBridge {

    }
}
