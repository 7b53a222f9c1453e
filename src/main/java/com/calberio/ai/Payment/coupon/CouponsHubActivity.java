/*
 * Hosts the coupon hub web page and shows a progress bar while it loads. A JavaScript bridge lets
 * the page claim coupons, start a code scan and open app screens. Claims go through
 * exchangeCouponCode. Its reply lands in onResult2, which reloads the page after a success. A scan
 * returns through onActivityResult under request code 1005 and feeds the scanned code into the
 * same claim path. The start URL comes from the "url" extra.
 */
package com.calberio.ai.Payment.coupon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.ToastUtils;
import com.utils.widget.ColorProgressBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponsHubActivity extends BaseActivity {
    private WebView webView;
    /**
     * Shown on every progress change and hidden when a page finishes.
     */
    private ColorProgressBar progressBar;

    private void setupWebView() {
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
        // The page script reaches CouponJsBridge under the name "imagelistner", so renaming it
        // would break calls from the page.
        webView.addJavascriptInterface(new CouponJsBridge(), "imagelistner");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both buttons of the dialog cancel the handler, so a page with an SSL error is
                // never shown.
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs accepted by isAppSiteUrl stay in this WebView. Others go to the system
                // through ACTION_VIEW. When no app can handle one, the exception is printed and
                // nothing opens. Returning true in both cases stops WebView from loading the URL
                // itself.
                if (CommonEventUtil.isAppSiteUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Visibility is set again on each change because onPageFinished hides the bar.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * The loading dialog shown here is removed in onResult2 on both success and error. The result
     * comes back through this activity's callback.
     */
    private void exchangeCouponCode(String code) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> requestParams = RequestParams.couponSystemGiveCouponParams(code);
        RequestParams.getInstance(this).startTask(requestParams, this);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.my_coupons_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PaymentActivity on item 1, and adds isGoods only when the inherited
                // userType is 1.
                Intent intent = new Intent(context, PaymentActivity.class);
                if (userType == 1) {
                    intent.putExtra("isGoods", true);
                }
                intent.putExtra("currentItem", 1);
                startActivity(intent);
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        setupWebView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog is removed before the error check, so it never stays on screen after
        // a reply.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject resultJsonObject = (result instanceof JSONObject ? (JSONObject) result : null);
        switch (taskType) {
            case TaskType_CouponSystem_GiveCoupon:
                ToastUtils.show("領取成功");
                // The reload lets the page show the coupon that was just claimed.
                webView.reload();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1005 matches the request code used in scanCode. The code is read from the returned
        // intent's couponCode extra.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            //调用优惠码
            String code = data.getStringExtra("couponCode");
            exchangeCouponCode(code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_hub);

        initView();

        // Loaded after initView, because webView is assigned there.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    public class CouponJsBridge {
        @JavascriptInterface
        public void exchangeCoupon(String next) {
            exchangeCouponCode(next);
        }

        @JavascriptInterface
        public void scanCode() {
            Intent intent = new Intent(context, MipcaActivityCapture.class);
            // getCouponCode marks the scan as a coupon-code request. The result returns to
            // onActivityResult.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("getCouponCode", true);
            startActivityForResult(intent, 1005);
        }

        @JavascriptInterface
        public void gotoMyCoupons(String next) {
            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra("currentItem", 1);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goToGoodsDetail(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", jsonObject.optString("goodsId"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToCouponsTerms(String json) {
            try {
                RequestParams requestParams = RequestParams.getInstance(context);
                String studentID = requestParams.getUserId();
                String token = requestParams.getToken();
                JSONObject jsonObject = new JSONObject(json);
                String url = AppConfig.appBaseUrlCurrent + jsonObject.optString("couponClauseUrl");
                String changeUrl = url + "&token=" + token + "&studentid=" + studentID;
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                intent.putExtra("url", changeUrl);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToBindCard(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String url = AppConfig.appBaseUrlCurrent + jsonObject.optString("couponClauseUrl");
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToPage(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                CommonEventUtil.handleDataClick(jsonObject.optJSONObject("data"), context, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
