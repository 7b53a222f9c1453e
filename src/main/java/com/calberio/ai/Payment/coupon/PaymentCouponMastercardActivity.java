/*
 * Hosts a coupon web page, loaded from the "url" intent extra, in a `WebView`. It exposes
 * `JsBridge` to the page's JavaScript as "jsInterface". The page's bind call shows a login dialog
 * when `userType` is 0; otherwise it sends a Mastercard bind check. `onResult2` answers that check
 * with a result dialog, with the bank-card add screen, or with the server's error message. The
 * same callback loads "activity_url" for the coupon-activity request. File-chooser results are
 * passed back to the `WebView` through the pending `uploadMessage` callback.
 */
package com.calberio.ai.Payment.coupon;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.BankCardAddActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.ColorProgressBar;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class PaymentCouponMastercardActivity extends BaseActivity {

    private WebView webView;
    private ColorProgressBar progressBar;
    /**
     * Pending `WebView` file-upload callback. `handleFileChooserResult` answers it once and then
     * clears it, so later results are ignored.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;


    /**
     * Returns early for other request codes or when no callback is pending. On `RESULT_OK`,
     * multi-select clip data becomes one Uri per item; a cancel or a null intent delivers null.
     * For example, three picked images with clip data and no data string give three Uris.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || uploadMessage == null)
            return;

        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent carries both, the single data-string Uri replaces the clip-data
                // array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessage.onReceiveValue(results);
        uploadMessage = null;
    }


    /**
     * Asks for openable images, with multi-select allowed. The result comes back through
     * `onActivityResult` under `FILE_CHOOSER_REQUEST_CODE`.
     */
    private void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_REQUEST_CODE);
    }


    private void initView() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        initWebView();
    }

    private void initWebView() {
        WebSettings seting = webView.getSettings();
        seting.setSupportZoom(true);          //支持缩放
        seting.setUseWideViewPort(false);
        seting.setBuiltInZoomControls(true);  // 设置缩放的显示支持缩放
        seting.setDisplayZoomControls(false);
        seting.setDomStorageEnabled(true);
        seting.setAllowFileAccess(true);
        seting.setLoadWithOverviewMode(false);

        seting.setJavaScriptEnabled(true);                            //设置与Js交互的权限
        seting.setCacheMode(WebSettings.LOAD_NO_CACHE);  //设置不使用缓存，只从网络获取数据
        seting.setJavaScriptCanOpenWindowsAutomatically(true); //允许JS弹窗

        seting.setPluginState(WebSettings.PluginState.ON);
        // Page scripts reach `JsBridge` methods through the name "jsInterface". Android invokes
        // these methods on a `WebView` background thread, not the UI thread.
        webView.addJavascriptInterface(new PaymentCouponMastercardActivity.JsBridge(), "jsInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar shown in `onProgressChanged` is hidden only here, when a page
                // finishes loading.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both dialog buttons call `handler.cancel()`, so a page with a certificate error
                // is never loaded whichever button is pressed.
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
                // Every link is loaded inside this `WebView`, and returning true stops the system
                // from handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });

    }


    /**
     * The loading dialog shown here is removed in `onResult2` for both success and error.
     */
    private void sendBindMasterCardRequest() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildMasterCardBindCheckParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    public class JsBridge {


        @JavascriptInterface
        public void bang_ka() {
            // Posted to the UI thread because this method runs on the `WebView` thread, while the
            // dialogs and request below touch views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When `userType` is 0 the login dialog is shown instead and no bind check is
                    // sent.
                    if (userType == 0) {
                        showLoginPrompt();
                        return;
                    }
                    sendBindMasterCardRequest();
                }
            });
        }

        @JavascriptInterface
        public void go_back() {
            finish();
        }

    }


    /**
     * Its response, handled under `TaskType_Coupon_Activity`, loads "activity_url" into the
     * `WebView`.
     */
    private void requestActivityInfo() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.couponActivityParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Non-cancelable dialog. give_type 1, 2 and 3 fill the tip with 40, 20 or 60 and pick the
     * matching image; type 3 has a separate image for non-Chinese locales. Other values keep the
     * layout's image and the unformatted tip text set above.
     */
    public void showGiveResultDialog(JSONObject jsonObject) {

        Dialog dialog = new Dialog(this, R.style.AwardDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_mastercard_final, null);
        TextView title = view.findViewById(R.id.title_tv);
        TextView tip2 = view.findViewById(R.id.tip2_tv);
        tip2.setText(getString(R.string.coupon_dialog_tip2));
        TextView tip3 = view.findViewById(R.id.tip3_tv);
        tip3.setText(getString(R.string.coupon_dialog_tip3));
        TextView more = view.findViewById(R.id.more_tv);
        ImageView priceImg = view.findViewById(R.id.price_img);
        int giveType = jsonObject.optInt("give_type");
        switch (giveType) {
            case 1:
                tip2.setText(String.format(context.getString(R.string.coupon_dialog_tip2), "40"));
                priceImg.setImageResource(R.drawable.icon_price_40);
                break;
            case 2:
                tip2.setText(String.format(context.getString(R.string.coupon_dialog_tip2), "20"));
                priceImg.setImageResource(R.drawable.icon_price_20);
                break;
            case 3:
                tip2.setText(String.format(context.getString(R.string.coupon_dialog_tip2), "60"));
                if (RequestParams.isChineseLocale(this)) {
                    priceImg.setImageResource(R.drawable.icon_price_60);
                } else {
                    priceImg.setImageResource(R.drawable.icon_price_60_en);
                }
                break;
        }


        // 5dp is converted to pixels so the rounding of the button's last four corner entries
        // scales with screen density.
        int dp = DensityUtils.dp2px(this, 5.0F);
        int[] gradientColors = new int[]{0xFFEF9420, 0xFFE88406};
        float[] radius = new float[]{0, 0, 0, 0, dp, dp, dp, dp};
        more.setBackground(DrawableUtils.createGradientDrawable(gradientColors, radius));
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Broadcasts the "MASTERCARD_BIND_RESULT" action to any registered receivers
                // before closing this screen.
                Intent intent = new Intent("MASTERCARD_BIND_RESULT");
                sendBroadcast(intent);
                finish();
            }
        });


        dialog.setContentView(view);
        // The dialog is centered and limited to a width of 320dp, converted to pixels.
        int dialogMaxWidth = DensityUtils.dp2px(this, 320.0F);
        DialogUtils.setDialogLayout(dialog, this, dialogMaxWidth, Gravity.CENTER);
        dialog.show();
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // Both requests made here show the loading dialog, so it is removed before any result is
        // handled.
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        } else {

            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }


            switch (taskType) {

                case TaskType_CheckBindMasterCard:

                    // When there is no "error_msg", hasBindMasterCard 1 shows the reward dialog
                    // and 2 opens the card-add screen with pageType 1 and closes this one. Any
                    // other value does nothing.
                    if (!jsonObject.has("error_msg")) {

                        if (jsonObject.optInt("hasBindMasterCard") == 1) {
                            showGiveResultDialog(jsonObject);
                        } else if (jsonObject.optInt("hasBindMasterCard") == 2) {
                            Intent intent = new Intent(this, BankCardAddActivity.class);
                            intent.putExtra("pageType", 1);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Shows "msg" from the "error_msg" object; confirming the dialog closes
                        // this activity.
                        showMessageDialog(jsonObject.optJSONObject("error_msg").optString("msg"), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        }, null);
                    }
                    break;

                case TaskType_Coupon_Activity:
                    webView.loadUrl(jsonObject.optString("activity_url"));
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only forwarded when this code's chooser is pending; `handleFileChooserResult` repeats
        // the same check itself.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && uploadMessage != null)
            handleFileChooserResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_coupon_mastercard);
        initView();
        // `initView` must run first so `webView` is set. The same "url" extra is what the login
        // prompt stores.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void showLoginPrompt() {

        // Dismissable by touching outside. The login button saves `{type: 5, url}` via
        // `AppPreferenceStore` before starting `LoginActivity`, and leaves this activity open
        // underneath.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        View login = view.findViewById(R.id.login_btn);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONObject jsonObject = new JSONObject();

                // A failed put is only logged; the login screen still opens.
                try {
                    jsonObject.put("type", 5);
                    jsonObject.put("url",getIntent().getStringExtra("url"));
                    AppPreferenceStore.saveIntentDetail(PaymentCouponMastercardActivity.this, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(new Intent(PaymentCouponMastercardActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        int dialogMaxWidth = DensityUtils.dp2px(this, 320.0F);
        DialogUtils.setDialogLayout(dialog, this, dialogMaxWidth, Gravity.CENTER);
    }

}
