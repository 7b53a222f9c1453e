/*
 * Shows the detail page of a community activity or course. It takes the item id and page type from
 * the launch intent or from a "coursedetail" link, requests the detail, and on reply fills the
 * author header and bottom bar, then builds the WebView and loads the item's H5 page.
 * shouldOverrideUrlLoading routes links clicked in the page to native screens, main-activity tabs
 * or a browser, and page scripts call back through the JsBridge object. Every server reply,
 * including collect, follow, sponsor and push-setting requests, arrives in onResult2, which
 * updates the shared detailData and authorData objects and redraws the affected controls.
 */
package com.calberio.ai.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.BankCardActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.community.growth.GrowthDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.CommentWebActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.widget.SignupDialogFragment;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.share.ShareDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.KeyboardObserver;
import com.utils.ToastUtils;
import com.utils.X5WebView;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves both item kinds: pageType picks the request endpoints and which bottom-bar
 * controls show, and itemId is the id sent in the detail request and reused as the ladder screen's
 * source_id.
 */
public class ActivityClassDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; when either screen returns, onActivityResult runs
     * a page function so the H5 content refreshes.
     */
    private static final int REQUEST_LADDER = 101;
    private static final int REQUEST_COMMENT = 102;
    /**
     * Values for pageType. Any other value, including the default 0 from a missing extra, makes
     * loadDetail show an error toast and send no request.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_COURSE = 2;
    private X5WebView webView;
    private ProgressBar webProgressBar;
    private int pageType;
    private String itemId;
    /**
     * Detail JSON from the server. It is null until the detail reply arrives, and collectItem,
     * bindDetailViews and updateCollectState return early while it is null. Its "collected" field
     * is changed in place after each collect reply.
     */
    JSONObject detailData;
    /**
     * The detail's "create_user" object, or null if the detail has none. Its "followed" string is
     * flipped between "1" and "2" after each follow reply, and its "id" drives the follow,
     * sponsor-check and channel actions.
     */
    private JSONObject authorData;
    private ImageView authorHeadImg;
    private TextView authorNameText;
    private LinearLayout followBtn;
    private TextView createTimeText;
    private LinearLayout bottomLayout;
    private TextView commentText;
    private TextView commentNumText;
    private RelativeLayout commentLayout;
    private LinearLayout channelLayout;
    private LinearLayout collectLayout;
    private LinearLayout watchLayout;
    private LinearLayout shareLayout;
    private LinearLayout likeLayout;
    private TextView bookmarkBtn;
    private TextView collectText;
    private ImageView collectImg;
    private TextView watchText;
    private ShareDialog shareHelper;
    /**
     * Set from the sponsor-check reply started by loadAuthor. It is false until that reply
     * arrives, so an early tap on the channel button opens the merchants page.
     */
    private boolean isSponsor;

    /**
     * Builds the clients, settings and JS bridge of the page's WebView. Only onResult2 calls it,
     * after the detail reply, so webView is null before then; onDestroy, onKeyDown and onNewIntent
     * check for that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (X5WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before any link is handled, network images are blocked and the cache is
                // bypassed. onPageFinished undoes both once a page has finished loading.
                view.getSettings().setBlockNetworkImage(true);
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                Intent intent = null;

                // "transfer?" links carry a type and an id. Types 1, 3, 4, 5 and 6 open a screen
                // at once. Types 7, 8 and 9 first request data by id, and the matching onResult2
                // case opens the screen. An unknown type opens nothing, but the link is still
                // consumed.
                if (url.contains("transfer?")) {
                    String type = CommonUtils.extractUrlParam(url, "type");
                    String id = CommonUtils.extractUrlParam(url, "id");
                    switch (type) {
                        case "1":
                            intent = DailyArticleDetailActivity.createIntent(context, null, id);
                            break;
                        case "3":
                            intent = DailyTopicDetailActivity.createIntent(context, null, id);
                            break;
                        case "4":
                            // Types 4 and 5 open another instance of this screen, as an activity
                            // or a course, with no jsData attached.
                            intent = createIntent(ActivityClassDetailActivity.this.context, id, null, TYPE_ACTIVITY);
                            break;
                        case "5":
                            intent = createIntent(ActivityClassDetailActivity.this.context, id, null, TYPE_COURSE);
                            break;
                        case "6":
                            intent = new Intent(ActivityClassDetailActivity.this.context, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", id);
                            break;
                        case "7":
                            if (!TextUtils.isEmpty(id)) {
                                // The loading dialog shown here is removed at the top of onResult2
                                // when the reply comes back. An empty id sends nothing and shows
                                // no dialog.
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> p = RequestParams.channelDataParams(id);
                                RequestParams.getInstance(context).startTask(p, ActivityClassDetailActivity.this);
                            }
                            break;
                        case "8":
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> p = RequestParams.baseGoodsTypeParams(id);
                                RequestParams.getInstance(context).startTask(p, ActivityClassDetailActivity.this);
                            }
                            break;
                        case "9":
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> p = RequestParams.goodsTypeParams(id);
                                RequestParams.getInstance(context).startTask(p, ActivityClassDetailActivity.this);
                            }
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    // Returning true stops the WebView from loading the link itself. Every path
                    // out of this method returns true, so the WebView never follows a clicked link
                    // on its own; anything unmatched is dropped.
                    return true;
                }
                // Guests (userType 0) get the login prompt. Logged-in users see the open-push
                // dialog only when getIsPush returns 2; any other value does nothing.
                if (url.contains("openpush?")) { // 打开推送
                    if (userType == 0) {
                        showLoginPrompt();
                    } else {
                        if (RequestParams.getInstance(context).getIsPush() == 2) {
                            showOpenPushDialog();
                        }
                    }
                    return true;
                }
                if (url.contains("paycentre?")) {  // 支付中心
                    if (userType == 0) {
                        // Guests get the login prompt and the URL is handled by the checks below
                        showLoginPrompt();
                    } else {
                        // winindex maps to PaymentActivity tabs out of order: 1 gives tab 1, 2
                        // gives tab 0, 3 gives tab 2 and 4 gives tab 3. For example, winindex=2
                        // opens tab 0. Value 5 opens BankCardActivity, and any other value opens
                        // nothing but still returns true.
                        switch (CommonUtils.extractUrlParam(url, "winindex")) {
                            case "1":
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 1);
                                break;
                            case "2":
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 0);
                                break;
                            case "3":
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 2);
                                break;
                            case "4":
                                intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("currentItem", 3);
                                break;
                            case "5":
                                intent = new Intent(context, BankCardActivity.class);
                                break;
                            default:
                                intent = null;
                                break;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                }
                // The contains checks run in order and the first match wins. For example, a URL
                // holding both "calberio/community" and "login?" only switches to the community tab.
                // finishAllActivitiesExceptMain also closes this screen.
                if (url.contains("calberio/community")) {
                    switchMainTab(0);
                } else if (url.contains("calberio/daily")) { // 到daily頁面
                    switchMainTab(3);
                } else if (url.contains("calberio/mycentre")) { // 到我的
                    switchMainTab(4);
                } else if (url.contains("plaza?")) { // 活動廣場
                    // winindex 1 to 4 becomes sub-index 0 to 3 of main tab 1, and a missing or
                    // other value falls back to 0. If MainActivity is not found, nothing happens
                    // and this screen stays open.
                    Activity activity = CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                    int index = 0;
                    switch (CommonUtils.extractUrlParam(url, "winindex")) {
                        case "1":
                            index = 0;
                            break;
                        case "2":
                            index = 1;
                            break;
                        case "3":
                            index = 2;
                            break;
                        case "4":
                            index = 3;
                            break;
                        default:
                            index = 0;
                            break;
                    }
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).onTabSelected(1, index);
                        CalberioApp.getInstance().finishAllActivitiesExceptMain();
                    }
                } else if (url.contains("login?")) { // 跳转登录页面其他身份
                    // Opens LoginActivity in switch-account mode. A usertype of 1, 2, 3 or 5 is
                    // passed on as "identify"; any other value leaves that extra unset.
                    Intent intent1 = new Intent(ActivityClassDetailActivity.this.context, LoginActivity.class);
                    intent1.putExtra("isSwitchAccount", true);
                    switch (CommonUtils.extractUrlParam(url, "usertype")) {
                        case "1":
                            intent1.putExtra("identify", 1);
                            break;
                        case "2":
                            intent1.putExtra("identify", 2);
                            break;
                        case "3":
                            intent1.putExtra("identify", 3);
                            break;
                        case "5":
                            intent1.putExtra("identify", 5);
                            break;
                    }
                    startActivity(intent1);
                } else if (url.contains("enroll")) {
                    Intent intent1 = new Intent(context, ParentRegisterActivity.class);
                    startActivity(intent1);
                } else if (Patterns.WEB_URL.matcher(url).matches()) {
                    Uri uri = Uri.parse(url);
                    String inAppWebView = CommonUtils.extractUrlParam(url, "inappwebview");
                    if (!TextUtils.isEmpty(inAppWebView) && inAppWebView.equals("1")) {
                        Intent intent1 = new Intent(context, WebViewActivity.class);
                        intent1.putExtra("url", url);
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(url));
                        startActivity(intent2);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The user is told of each SSL error. Confirming and cancelling both call
                // cancel, so the handler gets exactly one answer per dialog.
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
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reverses the settings made in shouldOverrideUrlLoading: cache-first loading
                // returns, network images load again and the progress bar is hidden.
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                view.getSettings().setBlockNetworkImage(false);
                getProgressBar().setVisibility(View.GONE);
                // First calls the page's imgHolder function, then loads the img_click.js asset
                // into the same page through injectImageScript.
                getWebView().loadUrl("javascript:imgHolder()");
                injectImageScript(view);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // 视频播放相关的方法
            View customView;
            View originalView;
            WebChromeClient.CustomViewCallback customViewCallback;

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The frame is removed and the video view is added to the same parent, which
                // places it as that parent's last child.
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.web_filechooser);
                ViewGroup parent = (ViewGroup) frameLayout.getParent();
                parent.removeView(frameLayout);
                parent.addView(view);
                customView = view;
                originalView = frameLayout;
                customViewCallback = callback;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown on every progress change and hidden at 100. onPageFinished
                // hides it as well.
                getProgressBar().setVisibility(View.VISIBLE);
                getProgressBar().setProgress(newProgress);
                if (newProgress == 100) {
                    getProgressBar().setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onHideCustomView() {
                // The callback is told once and then cleared, so a repeated hide does not notify
                // it a second time.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                if (customView != null) {
                    // The player view is detached from whatever parent holds it, and the saved
                    // frame is re-added to that parent.
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    parent.removeView(customView);
                    parent.addView(originalView);
                }
            }
        });
        // JavaScript and DOM storage are on because the page's scripts and the bridge need them.
        // Zoom is turned on here and turned off again further down; the later calls win, so the
        // page cannot be zoomed.
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // The web database path and the geolocation database path point to private app directories
        // created by getDir.
        String appCacheDir = getDir("databases", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(appCacheDir);
        settings.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // The bridge is exposed to page scripts under the name "imagelistner". Only its
        // @JavascriptInterface methods can be called from JavaScript.
        webView.addJavascriptInterface(new JsBridge(context, webView), "imagelistner");
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        // Creates the cookie sync manager for this context and asks it to sync cookies to storage.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Builds the launch intent used inside and outside this class. jsData is stored as a JSON
     * string only when it is non-null. pageType must be TYPE_ACTIVITY or TYPE_COURSE for the new
     * screen to load anything.
     */
    public static Intent createIntent(Context context, String id, JSONObject jsData, int pageType) {
        Intent intent = new Intent(context, ActivityClassDetailActivity.class);
        intent.putExtra("id", id);
        if (jsData != null) {
            intent.putExtra("jsData", jsData.toString());
        }
        intent.putExtra("pageType", pageType);
        return intent;
    }

    private void readIntentExtras() {
        // Links with host "coursedetail" are turned into the same extras that createIntent sets:
        // courseid becomes "id" and type becomes "pageType", with a missing type read as "0". For
        // example, ?courseid=12&type=2 loads course 12 as a course. A non-numeric type makes
        // parseInt throw.
        if (this.getIntent().getData() != null && this.getIntent().getData().getHost().equalsIgnoreCase("coursedetail")) {
            Uri data = this.getIntent().getData();
            String id = data.getQueryParameter("courseid");
            this.getIntent().putExtra("id", id);
            String pageType = TextUtils.isEmpty(data.getQueryParameter("type")) ? "0" : data.getQueryParameter("type");
            this.getIntent().putExtra("pageType", Integer.parseInt(pageType));
            onOpenedFromLink();
        }
        // The fields are read after the link conversion, so both launch paths end up in pageType
        // and itemId the same way.
        pageType = getIntent().getIntExtra("pageType", 0);
        itemId = getIntent().getStringExtra("id");
    }

    /**
     * Binds the fixed views and makes this activity their click listener. The watch layout is
     * hidden here, and bindDetailViews decides which other controls show once the detail arrives.
     */
    private void initView() {
        authorHeadImg = (ImageView) findViewById(R.id.author_head_img);
        authorNameText = (TextView) findViewById(R.id.author_name_tv);
        createTimeText = (TextView) findViewById(R.id.create_time_tv);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        commentNumText = (TextView) findViewById(R.id.comment_num_tv);
        commentNumText.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#F7598F"), 20));
        commentText = (TextView) findViewById(R.id.comment_tv);
        commentText.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#F8F8F8"), 40));
        commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        channelLayout = (LinearLayout) findViewById(R.id.channel_layout);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        watchLayout = (LinearLayout) findViewById(R.id.watch_layout);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        bookmarkBtn = (TextView) findViewById(R.id.bookmark_right_btn);
        channelLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        watchLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        bookmarkBtn.setOnClickListener(this);
        watchLayout.setVisibility(View.GONE);
        followBtn = (LinearLayout) findViewById(R.id.follow_btn);
        followBtn.setOnClickListener(this);
        followBtn.setBackground(DrawableUtils.createStrokeDrawable(this, 50, Color.TRANSPARENT, Color.parseColor("#E99D3D"), 1));
        collectImg = (ImageView) findViewById(R.id.collect_img);
        collectText = (TextView) findViewById(R.id.collect_tv);
        watchText = (TextView) findViewById(R.id.watch_tv);
        webProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
    }

    /**
     * Sends the collect request for the current item, using the endpoint that matches pageType.
     * onResult2 treats any non-error reply as a toggle and flips the local collected flag, so the
     * same call is used to collect and to uncollect.
     */
    private void collectItem() {
        if (detailData == null) return;
        showLoading(DIALOG_LOADING);
        if (pageType == TYPE_ACTIVITY) {
            HashMap<String, Object> p = RequestParams.activityCollectParams(detailData.optString("id"));
            RequestParams.getInstance(this).startTask(p, this);
        }
        if (pageType == TYPE_COURSE) {
            HashMap<String, Object> p = RequestParams.curriculumCollectParams(detailData.optString("id"));
            RequestParams.getInstance(this).startTask(p, this);
        }
    }

    /**
     * Requests the item's detail with the endpoint for pageType. The reply goes to onResult2,
     * which binds the views and creates the WebView.
     */
    private void loadDetail(String id) {
        showLoading(DIALOG_LOADING);
        if (pageType == TYPE_ACTIVITY) {
            HashMap<String, Object> p = RequestParams.activityDetailParams(id);
            RequestParams.getInstance(this).startTask(p, this);
        } else if (pageType == TYPE_COURSE) {
            HashMap<String, Object> p = RequestParams.curriculumDetailParams(id);
            RequestParams.getInstance(this).startTask(p, this);
        } else {
            ToastUtils.showToast("頁面類型錯誤");
        }
    }

    /**
     * Sends a follow request for the author. The onResult2 reply flips the local followed flag and
     * redraws the button; nothing happens without author data.
     */
    private void toggleFollow() {
        if (authorData == null) {
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> p = RequestParams.followUserParams(authorData.optString("id"));
        RequestParams.getInstance(this).startTask(p, this);
    }

    /**
     * Checks whether the author is a sponsor, with no loading dialog shown. The reply sets
     * isSponsor, which openChannelOrAuthor reads.
     */
    private void loadAuthor() {
        if (authorData == null) {
            return;
        }
        HashMap<String, Object> p = RequestParams.checkSponsorParams(authorData.optString("id"));
        RequestParams.getInstance(this).startTask(p, this);
    }

    /**
     * A collected value of 1 shows the "on" icon and text. Any other value, including a missing
     * key (optInt gives 0) or the 2 written after an uncollect, shows the "off" state.
     */
    private void updateCollectState() {
        if (detailData == null) {
            return;
        }
        if (detailData.optInt("collected") == 1) {
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_on);
            collectText.setText(R.string.collected);
        } else {
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_off);
            collectText.setText(R.string.collect);
        }
    }

    /**
     * Fills the bottom bar from detailData. Courses get the comment input and count badge. The
     * bottom bar and its shadow become visible for both types.
     */
    private void bindDetailViews() {
        if (detailData == null) return;
        if (pageType == TYPE_COURSE) {
            commentText.setOnClickListener(this);
            commentLayout.setVisibility(View.VISIBLE);
            commentLayout.setOnClickListener(this);
            showCommentCount(detailData.optInt("comment_num"));
        }
        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.shadow_layout).setVisibility(View.VISIBLE);

        // Activities whose activity_type is not 1 show the sign-up button instead of like and
        // share. Its gradient depends on whether "activityPeriodList" exists, the same test
        // onClick uses before opening sign-up. Every other case hides like and the sign-up button
        // but keeps share.
        if (pageType == TYPE_ACTIVITY && detailData.optInt("activity_type") != 1) {
            likeLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            bookmarkBtn.setVisibility(View.VISIBLE);
            // A 25dp radius converted to pixels, repeated for all eight corner-radius values.
            int t = DensityUtils.dp2px(this, 25.0F);
            if (detailData.has("activityPeriodList")) {
                bookmarkBtn.setBackground(DrawableUtils.createGradientDrawable(new int[]{0xFFEF9420, 0xFFE88406}, new float[]{t, t, t, t, t, t, t, t}));
            } else {
                bookmarkBtn.setBackground(DrawableUtils.createGradientDrawable(new int[]{0xFF9B9B9B, 0xFF646464}, new float[]{t, t, t, t, t, t, t, t}));
            }
            findViewById(R.id.channel_line).setVisibility(View.VISIBLE);
            findViewById(R.id.collect_line).setVisibility(View.VISIBLE);
        } else {
            likeLayout.setVisibility(View.GONE);
            bookmarkBtn.setVisibility(View.GONE);
        }
        // Author fields are filled only when create_user was present. The follow and collect
        // states are also refreshed only here, so without an author both buttons keep their layout
        // defaults until a reply updates them.
        if (authorData != null) {
            ImageLoader2.loadImage(authorData.optString("head_img"), authorHeadImg, ImageLoader2.STYLE_HEAD);
            authorNameText.setText(authorData.optString("name"));
            createTimeText.setText(CommonUtils.formatRelativeDay(this, detailData.optString("publish_time")));
            // optString returns "" for a missing key, and an empty read count is shown as "0".
            watchText.setText(TextUtils.isEmpty(detailData.optString("read_count")) ? "0" : detailData.optString("read_count"));
            updateFollowState();
            updateCollectState();
        }
    }

    private void updateFollowState() {
        if (authorData == null) {
            return;
        }
        // A followed value of "1", in any case, shows the followed state: an outlined button with
        // coloured text. Any other value shows the filled button with white text.
        if (authorData.optString("followed").equalsIgnoreCase("1")) {
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_followed);
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_on);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#E99D3D"));
            followBtn.setBackground(DrawableUtils.createStrokeDrawable(this, 50, Color.TRANSPARENT, Color.parseColor("#E99D3D"), 1));
        } else {
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_follow);
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_off);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.WHITE);
            followBtn.setBackground(DrawableUtils.createRoundDrawable(this.context, Color.parseColor("#E99D3D"), 50));
        }
    }

    private void showSignUpDialog() {
        // The whole detail object is handed to the sign-up dialog; no fields are picked out here.
        SignupDialogFragment dialog = SignupDialogFragment.newInstance(detailData);
        dialog.show(getSupportFragmentManager(), "signUpDialog");
    }

    /**
     * Loads the asset's text as a URL. For it to run inside the current page, the asset must hold
     * a javascript: URL.
     */
    private void injectImageScript(WebView view) {
        String script = DialogUtils.readAsset(context, "img_click.js");
        view.loadUrl(script);
    }

    /**
     * Opens the share sheet with title, share_content and share_url. The image is the first "imgs"
     * entry's "cover", set only when that array exists and is not empty.
     */
    private void shareDetail(JSONObject detail) {
        ShareDialog dialog = new ShareDialog(this);
        dialog.setTitle(detail.optString("title"));
        dialog.setContent(detail.optString("share_content"));
        if (detail.optJSONArray("imgs") != null && detail.optJSONArray("imgs").length() > 0) {
            dialog.setImageUrl(detail.optJSONArray("imgs").optJSONObject(0).optString("cover"));
        }
        dialog.setUrl(detail.optString("share_url"));
        dialog.show();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject object = result instanceof JSONObject ? (JSONObject) result : null;
        switch (taskType) {
            // Both detail replies follow one order: store the data, start the sponsor check, bind
            // the views, then create the WebView and load h5_details. The app language is appended
            // with "&" as one more query parameter.
            case TaskType_GetCommunityActivityDetail:
            case TaskType_GetCommunityCurriculumDetail:
                if (object != null) {
                    detailData = object;
                    authorData = object.optJSONObject("create_user");
                    loadAuthor();
                    bindDetailViews();
                    initWebView();
                    webView.loadUrl(object.optString("h5_details") + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage());
                }
                break;
            case TaskOrMethod_Activity_Collect:
            case TaskType_GetCommunityCollect:
                if (object != null) {
                    try {
                        // Toggles collected between 1 and 2. A reply while collected is 1 sets 2;
                        // any other value, including missing, sets 1.
                        detailData.put("collected", detailData.optInt("collected") == 1 ? 2 : 1);
                        updateCollectState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case TaskType_GetDailySubmitFavUserParams:
                if (object != null) {
                    try {
                        // Toggles followed between "1" and "2" the same way, so a missing value
                        // becomes "1".
                        authorData.put("followed", authorData.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                        updateFollowState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The reply's code is wrapped in a one-element JSON array, for example code "A1"
            // becomes ["A1"], and passed as type_code together with the type name.
            case TaskType_Get_Base_Goods_Types:
                if (object != null) {
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    JSONArray code = new JSONArray();
                    code.put(object.optString("code"));
                    intent.putExtra("type_code", code.toString());
                    intent.putExtra("type_name", object.optString("name"));
                    startActivity(intent);
                }
                break;
            // Same as the base-goods case, plus the reply's channel_id passed as "cancel_id".
            case TaskType_Get_Goods_Types:
                if (object != null) {
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    JSONArray code = new JSONArray();
                    code.put(object.optString("code"));
                    intent.putExtra("type_code", code.toString());
                    intent.putExtra("cancel_id", object.optString("channel_id"));
                    intent.putExtra("type_name", object.optString("name"));
                    startActivity(intent);
                }
                break;
            // Opens the merchants page only when the reply holds a "channel" object, passing its
            // name and id.
            case TaskType_V3_EShop_Channel_Data:
                if (object != null && object.optJSONObject("channel") != null) {
                    Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                    intent.putExtra("name", object.optJSONObject("channel").optString("name"));
                    intent.putExtra("id", object.optJSONObject("channel").optString("id"));
                    startActivity(intent);
                }
                break;
            case TaskType_Sponsor_CheckSponsor:
                isSponsor = object.optBoolean("checkSponsor");
                break;
            // Stores push status 1 locally once the server accepts the change requested from the
            // open-push dialog.
            case TaskType_Update_Push_Status:
                RequestParams.getInstance(context).setPushStatus(1);
                break;
            // After the daily-setting reply, the cached user's close_daily is set to "2" and
            // saved. The logged-in user's first-use record is marked so firstCommunityPush is
            // false. If the daily config has interests, the daily-interest request is sent with a
            // new loading dialog.
            case TaskType_GetDailySetting:
                JSONObject data = RequestParams.getInstance(context).getUserInfo();
                try {
                    data.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(context).saveUserInfo(data);
                FirstUse firstUse = new AppPreferenceStore().getFirstUse(ActivityClassDetailActivity.this, RequestParams.getInstance(ActivityClassDetailActivity.this).getLoginUserId());
                firstUse.firstCommunityPush = false;
                new AppPreferenceStore().saveFirstUse(ActivityClassDetailActivity.this, firstUse);
                if (RequestParams.getInstance(ActivityClassDetailActivity.this).getDailyConfig().isHasDailyInterested()) {
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(ActivityClassDetailActivity.this).startTask(RequestParams.dailyInterestParams(), ActivityClassDetailActivity.this);
                }
                break;
        }
    }

    /**
     * Sponsor authors open SponsorDetailActivity and all others open CommunityMerchantsActivity,
     * both with the author's id. Nothing happens before author data exists.
     */
    public void openChannelOrAuthor() {
        if (authorData == null) {
            return;
        }
        if (isSponsor) {
            Intent intent = new Intent(context, SponsorDetailActivity.class);
            intent.putExtra("id", authorData.optString("id"));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(this, CommunityMerchantsActivity.class);
            intent.putExtra("name", authorData.optString("name"));
            intent.putExtra("id", authorData.optString("id"));
            startActivity(intent);
        }
    }

    ValueCallback<Uri> filePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (filePathCallback != null) {
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                    filePathCallback.onReceiveValue(result);
                    filePathCallback = null;

                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
        if (requestCode == REQUEST_LADDER) {
            webView.loadUrl("javascript:getLadderList()");
        }
        if (requestCode == REQUEST_COMMENT) {
            webView.loadUrl("javascript:initComment()");
        }
    }

    /**
     * Holds the methods that page scripts call. WebView runs them on a background thread, so the
     * methods that touch views post their work through runOnUiThread. Most take a JSON string;
     * malformed JSON is logged and the call does nothing.
     */
    public class JsBridge {
        X5WebView webView;
        private Context context;

        public JsBridge(Context context, X5WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void goToCommentDetail(String data) {
            if (userType == 0) {
                showLoginPrompt();
                return;
            }
            try {
                JSONObject detail = new JSONObject(data);
                Intent intent = new Intent(context, CommentWebActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                intent.putExtra("url", AppConfig.appBaseUrlCurrent + detail.optString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void sendCommentNumber(String data) {
            try {
                JSONObject detail = new JSONObject(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCommentCount(detail.optInt("commentNumber"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToAllComment(String data) {
            if (userType == 0) {
                showLoginPrompt();
                return;
            }
            try {
                JSONObject detail = new JSONObject(data);
                Intent intent = new Intent(context, CommentWebActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_all));
                intent.putExtra("url", AppConfig.appBaseUrlCurrent + detail.optString("url"));
                startActivityForResult(intent, REQUEST_COMMENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goGoodsDetails(String data) {
            JSONObject detail = null;
            try {
                detail = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (detail != null) {
                Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", detail.optString("id"));
                intent.putExtra("name", detail.optString("name"));
                intent.putExtra("price", detail.optString("prices"));
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openImage(String position, String imageUrls) {
            final int index = Integer.parseInt(position);
            if (imageUrls == null || imageUrls.length() == 0) {
                return;
            }
            if (index < 0) {
                return;
            }
            final String[] urlArray = imageUrls.split(",");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index < urlArray.length) {
                        ImageViewerPopup imageViewerPopup = new ImageViewerPopup(context, index);
                        imageViewerPopup.setUrls(urlArray);
                        imageViewerPopup.show(webView);
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareActity(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareDetail(detailData);
                }
            });
        }

        @JavascriptInterface
        public void goActiveDetail(String data) {
            try {
                JSONObject jsData = new JSONObject(data);
                Intent intent = createIntent(context, jsData.optString("id"), jsData, TYPE_ACTIVITY);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goActiveList(String data) {
            try {
                JSONObject jsData = new JSONObject(data);
                Intent intent = new Intent(ActivityClassDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", jsData.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goCourseDetail(String data) {
            try {
                JSONObject jsData = new JSONObject(data);
                Intent intent = createIntent(context, jsData.optString("id"), jsData, TYPE_COURSE);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goCourseList(String data) {
            try {
                JSONObject jsData = new JSONObject(data);
                Intent intent = new Intent(ActivityClassDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", jsData.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getTagLevel(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(data);
                        Intent intent = new Intent(context, GrowthDetailActivity.class);
                        if (RequestParams.isChinese(context)) {
                            intent.putExtra("title", object.optString("tag_Class_NameZh"));
                        } else {
                            intent.putExtra("title", object.optString("tag_Class_NameEn"));
                        }
                        intent.putExtra("tagClassGroupId", object.optString("tagClassGroupId"));
                        intent.putExtra("tagClassId", object.optString("tagClassId"));

                        // Each level gets a leading summary tag that holds the total of its tags' nums
                        JSONArray ladderArray = new JSONArray();
                        JSONArray serverData = object.optJSONArray("data");
                        // Each level is copied, with a summary tag put in front of its tags. A
                        // level that fails with a JSONException is logged and left out, so later
                        // positions shift down by one.
                        for (int s = 0; s < serverData.length(); s++) {
                            try {
                                JSONObject ladderObj = serverData.optJSONObject(s);
                                JSONObject tagObj = new JSONObject();
                                // The summary tag takes the level's allChildTagId as its id and
                                // the level's names and contentNum as its own.
                                tagObj.put("id", ladderObj.optString("allChildTagId"));
                                tagObj.put("nameZh", ladderObj.optString("skillLevelNameZh"));
                                tagObj.put("nameEn", ladderObj.optString("skillLevelNameEn"));
                                tagObj.put("contentNum", ladderObj.optString("contentNum"));
                                int numTotal = 0;
                                if (ladderObj.optJSONArray("tags") != null) {
                                    for (int n = 0; n < ladderObj.optJSONArray("tags").length(); n++) {
                                        numTotal += ladderObj.optJSONArray("tags").optJSONObject(n).optInt("num");
                                    }
                                }
                                // An empty string stands for a zero total. For example, tags with
                                // num 2 and 3 give "5", while no tags or all-zero nums give "".
                                tagObj.put("num", numTotal == 0 ? "" : numTotal + "");
                                JSONArray tagsArray = new JSONArray();
                                tagsArray.put(tagObj);
                                JSONArray tempTagsArray = ladderObj.optJSONArray("tags");
                                for (int t = 0; tempTagsArray != null && t < tempTagsArray.length(); t++) {
                                    tagsArray.put(tempTagsArray.optJSONObject(t));
                                }
                                ladderObj.put("tags", tagsArray);
                                ladderArray.put(ladderObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        int position = 0;
                        // The level shown first is the last one with myLevel true. If none has it,
                        // position stays 0.
                        for (int a = 0; a < ladderArray.length(); a++) {
                            if (ladderArray.optJSONObject(a).optBoolean("myLevel")) {
                                position = a;
                            }
                        }

                        if (ladderArray.length() > 0) {
                        try {
                            ladderArray.optJSONObject(position).put("isCheck", true);
                            String tagId = ladderArray.optJSONObject(position).optString("myCheckTagId");
                            if (!TextUtils.isEmpty(tagId)) {
                                // myCheckTagId is split on "/" and the second part is used when
                                // there is one. For example, "7/42" selects "42", while "42" with
                                // no slash is used as it is. The value "-1" selects the summary
                                // tag at index 0.
                                String[] tempArray = tagId.split("/");
                                String oneId = tempArray.length > 1 ? tempArray[1] : tagId;
                                JSONArray tagsArray = ladderArray.optJSONObject(position).optJSONArray("tags");
                                // Within the chosen level, exactly the matching tag gets myLevel
                                // and isCheck set to true and every other tag gets false. If
                                // nothing matches, no tag stays selected.
                                for (int a = 0; a < tagsArray.length(); a++) {
                                    if (a == 0) {
                                        if ("-1".equals(oneId)) {
                                            tagsArray.optJSONObject(a).put("myLevel", true);
                                            tagsArray.optJSONObject(a).put("isCheck", true);
                                        } else {
                                            tagsArray.optJSONObject(a).put("myLevel", false);
                                            tagsArray.optJSONObject(a).put("isCheck", false);
                                        }
                                    } else {
                                        if (tagsArray.optJSONObject(a).optString("id").equals(oneId)) {
                                            tagsArray.optJSONObject(a).put("myLevel", true);
                                            tagsArray.optJSONObject(a).put("isCheck", true);
                                        } else {
                                            tagsArray.optJSONObject(a).put("myLevel", false);
                                            tagsArray.optJSONObject(a).put("isCheck", false);
                                        }
                                    }
                                }
                            } else {
                                // Without a saved tag id, the summary tag is selected. The other
                                // tags keep whatever flags the page sent.
                                ladderArray.optJSONObject(position).optJSONArray("tags").optJSONObject(0).put("myLevel", true);
                                ladderArray.optJSONObject(position).optJSONArray("tags").optJSONObject(0).put("isCheck", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                        // currPosition tells the ladder screen which level to open at. source
                        // names the item kind and source_id carries itemId, so it can relate its
                        // data to this item.
                        intent.putExtra("currPosition", position);
                        intent.putExtra("data", ladderArray.toString());
                        if (pageType == TYPE_ACTIVITY) {
                            intent.putExtra("source", "activity");
                        } else if (pageType == TYPE_COURSE) {
                            intent.putExtra("source", "course");
                        }
                        intent.putExtra("source_id", itemId);
                        startActivityForResult(intent, REQUEST_LADDER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Opens the class list with the course's curriculum_classes.
         */
        @JavascriptInterface
        public void selectCourse() {
            // Called from the page with no arguments, it reads curriculum_classes from detailData,
            // so it depends on the detail having loaded with that array.
            Intent intent = new Intent(ActivityClassDetailActivity.this, ClassListActivity.class);
            intent.putExtra("data", detailData.optJSONArray("curriculum_classes").toString());
            startActivity(intent);
        }

        @JavascriptInterface
        public void checkToken(String data) {
            showLoginPrompt();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow_btn: // 关注
                if (userType == 0) { // 游客
                    showLoginPrompt();
                } else {
                    toggleFollow();
                }
                break;
            case R.id.channel_layout:
                openChannelOrAuthor();
                break;
            case R.id.share_layout:
                shareDetail(detailData);
                break;
            case R.id.bookmark_right_btn:
                if (userType == 0) { // 游客
                    showLoginPrompt();
                } else {
                    // userType 2 gets a tip dialog instead of sign-up, and the break leaves the
                    // switch. For other users, sign-up opens only when the activity has
                    // activityPeriodList.
                    if (userType == 2) {
                        showMessageDialog(getString(R.string.community_tip1), null, null);
                        break;
                    }
                    if (detailData.has("activityPeriodList")) {
                        showSignUpDialog();
                    }
                }
                break;
            case R.id.comment_tv:
                if (userType == 0) { // 游客
                    showLoginPrompt();
                } else {
                    // Asks the page to open its own comment input rather than a native one.
                    webView.loadUrl("javascript:showCommentInput()");
                }
                break;
            case R.id.comment_layout:
                // Asks the page to run its gotoAll function. No guest check happens here.
                webView.loadUrl("javascript:gotoAll()");
                break;
            case R.id.collect_layout:
                if (userType == 0) { // 游客
                    showLoginPrompt();
                } else {
                    collectItem();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Hardware acceleration is set on the window before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_activity_class_detail);
        readIntentExtras();
        initView();
        loadDetail(itemId);
        KeyboardObserver observer = new KeyboardObserver(findViewById(R.id.content_layout));
        observer.setOnKeyboardListener(new KeyboardObserver.OnKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                getBottomLayout().setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardShown(int keyboardHeight) {
                getBottomLayout().setVisibility(View.GONE);
            }
        });
        if (pageType == TYPE_ACTIVITY) {
            trackEvent(CalberioApp.startPage, "", "click_activity", itemId);
        } else if (pageType == TYPE_COURSE) {
            trackEvent(CalberioApp.startPage, "", "click_curriculum", itemId);
        }
    }

    /**
     * Package-level accessors that the anonymous WebView, keyboard and dialog callbacks use to
     * reach this activity's views and state.
     */
    LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    ProgressBar getProgressBar() {
        return webProgressBar;
    }

    X5WebView getWebView() {
        return webView;
    }

    int getPageType() {
        return pageType;
    }

    /**
     * Selects a main tab with sub-index 0, then closes every activity except MainActivity, this
     * one included. If MainActivity is not found, nothing happens.
     */
    private void switchMainTab(int tab) {
        Activity activity = CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onTabSelected(tab, 0);
            CalberioApp.getInstance().finishAllActivitiesExceptMain();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView == null || !webView.canGoBack()) {
                return super.onKeyDown(keyCode, event);
            }
            webView.goBack();
            if (Integer.parseInt(Build.VERSION.SDK) >= 16) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && webView != null && intent.getData() != null && isDetailPageUri(intent.getData())) {
            webView.loadUrl(intent.getData().toString());
        }
    }

    /**
     * False until detailData exists. A h5_details value with no scheme or host never matches.
     */
    private boolean isDetailPageUri(Uri uri) {
        if (detailData == null) {
            return false;
        }
        Uri page = Uri.parse(detailData.optString("h5_details"));
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(uri.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Zero hides the badge. Counts from 1 to 99 are shown as numbers; larger counts show "99+", so
     * 150 reads "99+".
     */
    public void showCommentCount(int count) {
        if (count == 0) {
            commentNumText.setVisibility(View.GONE);
        } else {
            commentNumText.setVisibility(View.VISIBLE);
            if (count > 99) {
                commentNumText.setText("99+");
            } else {
                commentNumText.setText(count + "");
            }
        }
    }

    @Override
    protected void showLoginPrompt() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", 2);
                    jsonObject.put("page_type", getPageType());
                    // For link launches, this extra was written by readIntentExtras, so the id
                    // matches the item shown.
                    jsonObject.put("id", getIntent().getStringExtra("id"));
                    AppPreferenceStore.saveIntentDetail(ActivityClassDetailActivity.this, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(ActivityClassDetailActivity.this, LoginActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        DialogUtils.setDialogLayout(dialog, this, DensityUtils.dp2px(this, 320.0F), Gravity.CENTER);
    }

    public void showOpenPushDialog() {
        // A dialog 270dp wide. Confirming sends two requests, the daily setting with false and a
        // push status of 1; both replies are handled in onResult2. Closing sends nothing.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View img = view.findViewById(R.id.img_close);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> p = RequestParams.dailySettingParams(false);
                RequestParams.getInstance(context).startTask(p, ActivityClassDetailActivity.this);
                HashMap<String, Object> p1 = RequestParams.updatePushStatusParams(1);
                RequestParams.getInstance(context).startTask(p1, ActivityClassDetailActivity.this);
                dialog.dismiss();
            }
        });
        DialogUtils.setDialogLayout(dialog, this, DensityUtils.dp2px(this, 270.0F), Gravity.CENTER);
    }
}
