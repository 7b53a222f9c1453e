/*
 * Shows one daily article. It fetches the article's detail record from the server by id, then
 * renders the body in a WebView pointed at the record's H5 address, while native views around it
 * show the author, follow state, bookmark state, comment count and a share button. Every server
 * call goes through RequestParams.startTask with this activity as listener, and each reply comes
 * back in onResult2. That method switches on the task type to update articleJson and authorJson,
 * refresh the bottom bar, or open another screen. The page calls back into native code through the
 * JsBridge and through links caught in shouldOverrideUrlLoading, and the activity calls into the
 * page by loading "javascript:" URLs.
 */
package com.calberio.ai.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.CommunitySearchActivity;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.growth.GrowthDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.CommentWebActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.share.ShareDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.KeyboardObserver;
import com.utils.Logger;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView is created and configured only when the detail reply arrives, so webView is null
 * before that. The bottom bar stays INVISIBLE until the same moment, so its buttons, which call
 * webView, cannot be tapped earlier.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DailyArticleDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for child screens opened from the page. On return, onActivityResult asks the
     * page to reload its ladder list (REQUEST_LADDER) or its comments (REQUEST_COMMENT), whatever
     * the result code.
     */
    private static final int REQUEST_LADDER = 101;
    private static final int REQUEST_COMMENT = 102;
    private WebView webView;
    private TextView commentNumTv;
    private TextView commentTv;
    private RelativeLayout commentLayout;
    private LinearLayout channelLayout;
    private LinearLayout collectLayout;
    private LinearLayout watchLayout, likeLayout;
    private LinearLayout shareLayout;
    private ImageView collectImg;
    private TextView collectTv;
    private TextView watchTv;
    private ImageView authorHeadImg;
    private TextView authorName;
    private TextView createTime;
    private LinearLayout followBtn;
    private LinearLayout bottomLayout;
    private ProgressBar progressBar;
    /**
     * Answered and cleared in onActivityResult for request code 0: it gets the picked Uri on
     * RESULT_OK and null on RESULT_CANCELED.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Detail record from the last TaskType_GetDailyArticleDetails reply. Its "collected" value is
     * flipped locally after each successful bookmark call instead of being fetched again.
     */
    private JSONObject articleJson;
    /**
     * The "create_user" object inside articleJson, or null when the record has none. Follow,
     * author page and sponsor check all return early while it is null.
     */
    private JSONObject authorJson;
    /**
     * Parsed from the "jsData" extra. Any parse failure, including the empty string createIntent
     * stores for a null argument, leaves it null.
     */
    private JSONObject intentJsData;
    /**
     * Filled by the TaskType_Sponsor_CheckSponsor reply and false until then. openAuthorPage uses
     * it to choose between the sponsor screen and the merchant screen.
     */
    private boolean isSponsor;

    /**
     * Static accessor used by the anonymous keyboard listener to reach the bottom bar.
     */
    static LinearLayout getBottomLayout(DailyArticleDetailActivity activity) {
        return activity.bottomLayout;
    }

    /**
     * parseIntentData must run before loadArticle, because a deep link only supplies the article
     * id by copying it into the "id" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window format and hardware acceleration are set before setContentView, so they already
        // apply when the layout and WebView are inflated.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_daily_article_detail);

        parseIntentData();
        initView();
        loadArticle(getIntent().getStringExtra("id"));

        // Hides the bottom bar while the soft keyboard is open, for example when the page shows
        // its comment input, so the bar does not sit above the keyboard. It is made visible again
        // when the keyboard closes.
        KeyboardObserver keyboardObserver = new KeyboardObserver(findViewById(R.id.content_layout));
        keyboardObserver.setOnKeyboardListener(new KeyboardObserver.OnKeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                getBottomLayout(DailyArticleDetailActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                getBottomLayout(DailyArticleDetailActivity.this).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A deep link whose host is "articledetail" (any letter case) carries the id in its
     * "articleid" query parameter. For a link ending in "articledetail?articleid=42", the "id"
     * extra becomes "42". Intents without such data keep the "id" extra they were started with.
     */
    private void parseIntentData() {
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("articledetail")) {
            Uri uri = getIntent().getData();
            getIntent().putExtra("id", uri.getQueryParameter("articleid"));
            onOpenedFromLink();
        }

        try {
            intentJsData = new JSONObject(getIntent().getStringExtra("jsData"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every resume, so coming back from a child screen such as the author page or login
     * logs another article event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackEvent(CalberioApp.startPage, "", "click_article", getIntent().getStringExtra("id"));
    }

    /**
     * Back first walks the page's own history. Build.VERSION.SDK is the API level as a string. At
     * API 16 or higher the event is consumed after goBack; below 16 it falls through to super,
     * which also handles back normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack(); //此处可跳到上一页
                if (Integer.parseInt(Build.VERSION.SDK) >= 16)
                    return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing until the author record is known. A sponsor opens SponsorDetailActivity by id
     * only; any other author opens the merchant page with both name and id.
     */
    public void openAuthorPage() {
        if (authorJson == null) return;

        if (isSponsor) {
            Intent intent = new Intent(context, SponsorDetailActivity.class);
            intent.putExtra("id", authorJson.optString("id"));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(this, CommunityMerchantsActivity.class);
            intent.putExtra("name", authorJson.optString("name"));
            intent.putExtra("id", authorJson.optString("id"));
            startActivity(intent);
        }
    }

    /**
     * Badge rule: zero hides the badge, 1 to 99 shows the number, and anything above 99 shows
     * "99+". For example, 7 shows "7" and 150 shows "99+". Called from bindArticleData with the
     * record's comment_num, and later on the UI thread whenever the page reports a new count
     * through sendCommentNumber.
     */
    public void updateCommentCount(int commentCount) {
        if (commentCount != 0) {
            commentNumTv.setVisibility(View.VISIBLE);
            if (commentCount > 99) {
                commentNumTv.setText("99+");
            } else {
                commentNumTv.setText(commentCount + "");
            }
        } else {
            commentNumTv.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one bookmark toggle for the current article. The loading dialog shown here is removed
     * in onResult2, and a successful reply flips articleJson's "collected" value.
     */
    private void collectArticle() {
        if (articleJson == null) return;

        HashMap<String, Object> params;
        showLoading(DIALOG_LOADING);
        params = RequestParams.buildDailyArticleCollectParams(articleJson.optString("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * The id is passed as-is, so it is null when neither the "id" extra nor a deep link supplied
     * one.
     */
    private void loadArticle(String id) {
        HashMap<String, Object> params;
        showLoading(DIALOG_LOADING);
        params = RequestParams.buildDailyArticleDetailsParams(id);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Called from the detail reply. It wires navigation, progress and full-screen video handling,
     * then the settings and the JS bridge, before that reply loads the article URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Undoes what shouldOverrideUrlLoading set when navigation started: cached content
                // is allowed again and network images are unblocked once the page has finished.
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                view.getSettings().setBlockNetworkImage(false);
                getProgressBar(DailyArticleDetailActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Both dialog buttons cancel the handler, so a page with a certificate error is
                // never loaded whichever button is chosen.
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
                view.getSettings().setBlockNetworkImage(true);
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Maps the "type" parameter to a destination: "1" opens another article, "3" a
                // topic, "4" and "5" an activity class with mode 1 or 2, and "6" a goods detail.
                // For example, a link with type=6&id=88 opens EShopGoodsDetailActivity with id
                // "88". Types "7", "8" and "9" first need a server lookup, and onResult2 opens the
                // screen when the reply arrives. Any other type does nothing.
                if (url.contains("transfer?")) {
                    String type = CommonUtils.getUrlParameter(url, "type");
                    String id = CommonUtils.getUrlParameter(url, "id");
                    Intent intent = null;
                    switch (type) {
                        case "1":
                            intent = DailyArticleDetailActivity.createIntent(context, null, id);
                            break;
                        case "3":
                            intent = DailyTopicDetailActivity.createIntent(context, null, id);
                            break;
                        case "4":
                            intent = ActivityClassDetailActivity.createIntent(context, id, null, 1);
                            break;
                        case "5":
                            intent = ActivityClassDetailActivity.createIntent(context, id, null, 2);
                            break;
                        case "6":
                            intent = new Intent(context, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", id);
                            break;
                        case "7":
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                RequestParams.getInstance(context).startTask(RequestParams.buildEShopChannelDataParams(id), DailyArticleDetailActivity.this);
                            }
                            break;
                        case "8":
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                RequestParams.getInstance(context).startTask(RequestParams.baseGoodsTypesParams(id), DailyArticleDetailActivity.this);
                            }
                            break;
                        case "9":
                            if (!TextUtils.isEmpty(id)) {
                                showLoading(DIALOG_LOADING);
                                RequestParams.getInstance(context).startTask(RequestParams.goodsTypesParams(id), DailyArticleDetailActivity.this);
                            }
                            break;
                    }
                    // Only types 1 and 3 to 6 build an intent here; the lookup types start their
                    // screen later from onResult2.
                    if (intent != null) startActivity(intent);
                    return true;
                }

                if (url.contains("openpush?")) {
                    // Guests (userType 0) get the login prompt. Logged-in users see the opt-in
                    // dialog only when getIsPush() returns 2; any other value does nothing.
                    if (userType == 0) {
                        showLoginPrompt();
                    } else {
                        int pushEnabled = RequestParams.getInstance(context).getIsPush();
                        if (pushEnabled == 2)
                            showOpenPushDialog();
                    }
                    return true;
                }

                CommonEventUtil.handleWebEvent(context, view, url, null);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            View customView;
            CustomViewCallback customViewCallback;
            View customViewContainer;

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            // The bar is shown on every progress update and hidden at 100. onPageFinished hides it
            // as well.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                getProgressBar(DailyArticleDetailActivity.this).setVisibility(View.VISIBLE);
                getProgressBar(DailyArticleDetailActivity.this).setProgress(newProgress);

                if (newProgress == 100) {
                    getProgressBar(DailyArticleDetailActivity.this).setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            // Full-screen video: the page's video view is placed in frame_web_video, and the
            // screen is forced to landscape and full screen. onHideCustomView reverses each of
            // these steps.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                FrameLayout fullscreen = (FrameLayout) findViewById(R.id.frame_web_video);
                fullscreen.addView(view);
                customViewCallback = callback;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                // The callback is told once that the view is hidden and then dropped, so a second
                // hide call does not notify it again.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                FrameLayout fullscreen = (FrameLayout) findViewById(R.id.frame_web_video);
                fullscreen.removeAllViews();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        // Zoom is switched on here and switched off again further down. The later calls win, so
        // the page ends up without zoom or zoom controls.
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabasePath(this.getDir("databases", 0).getPath());
        webSettings.setGeolocationDatabasePath(this.getDir("geolocation", 0).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Exposes the bridge to page scripts as the global "imagelistner". Its
        // @JavascriptInterface methods are called on a WebView background thread, which is why
        // several of them post their work with runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(context, webView), "imagelistner");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);

        // Creates the legacy cookie sync manager and pushes the current cookies, once per WebView
        // setup.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Sends one follow toggle for the author. A successful reply flips authorJson's "followed"
     * between "1" and "2" and redraws the button.
     */
    private void followMerchant() {
        if (authorJson == null) return;

        HashMap<String, Object> params;
        showLoading(DIALOG_LOADING);
        params = RequestParams.buildDailySubmitFavUserParams(authorJson.optString("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Asks the server whether the author is a sponsor. No loading dialog is shown, so the request
     * runs without blocking the screen, and the reply only sets isSponsor.
     */
    private void loadAuthorInfo() {
        if (authorJson == null) return;

        HashMap<String, Object> params;
        params = RequestParams.buildCheckSponsorParams(authorJson.optString("id"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * "followed" equal to "1" means followed: an outlined button with accent-colored text. Any
     * other value, including a missing key, shows a filled accent button with white text. initView
     * starts the button as outlined until this runs.
     */
    private void updateFollowState() {
        if (authorJson == null) return;

        if (authorJson.optString("followed").equalsIgnoreCase("1")) {
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_on);
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_followed);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#E99D3D"));
            followBtn.setBackground(DrawableUtils.createStrokeDrawable(context, 50, 0, Color.parseColor("#E99D3D"), 1));
        } else {
            ((ImageView) findViewById(R.id.follow_img)).setImageResource(R.drawable.icon_follow_mer_off);
            ((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_follow);
            ((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.WHITE);
            followBtn.setBackground(DrawableUtils.createFillDrawable(context, Color.parseColor("#E99D3D"), 50));
        }
    }

    /**
     * Only a "collected" value of 1 counts as bookmarked. The value 2 written after an
     * un-bookmark, or a missing key read as 0, shows the plain state.
     */
    private void updateCollectState() {
        if (articleJson == null) return;

        if (articleJson.optInt("collected") == 1) {
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_on);
            collectTv.setText(R.string.collected);
        } else {
            collectImg.setImageResource(R.drawable.icon_bookmark_collect_off);
            collectTv.setText(R.string.collect);
        }
    }

    /**
     * The first entry's "cover" becomes the share image only when "imgs" is a non-empty array;
     * otherwise no image is set.
     */
    private void shareArticle() {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setShareTitle(articleJson.optString("title"));
        shareDialog.setShareContent(articleJson.optString("share_content"));
        if (articleJson.optJSONArray("imgs") != null && articleJson.optJSONArray("imgs").length() > 0)
            shareDialog.setShareImage(articleJson.optJSONArray("imgs").optJSONObject(0).optString("cover"));
        shareDialog.setShareUrl(articleJson.optString("share_url"));
        shareDialog.showShare();
    }

    /**
     * The comment count is bound even when the record has no author. Author header, time, read
     * count, follow state and bookmark state are bound only when "create_user" is present.
     */
    private void bindArticleData() {
        if (articleJson == null) return;
        updateCommentCount(articleJson.optInt("comment_num"));

        if (authorJson == null) return;
        ImageLoader2.loadImage(authorJson.optString("head_img"), authorHeadImg, ImageLoader2.STYLE_HEAD);
        authorName.setText(authorJson.optString("name"));
        // publish_time is read as a string and turned into display text by CommonUtils.formatTime.
        createTime.setText(CommonUtils.formatTime(this, articleJson.optString("publish_time")));
        watchTv.setText(articleJson.optString("read_count"));
        updateFollowState();
        updateCollectState();
    }

    /**
     * Binds the views and registers this activity as their click handler. The bottom bar starts
     * INVISIBLE, the like and watch sections are hidden, and the comment section is shown.
     */
    private void initView() {
        authorHeadImg = (ImageView) findViewById(R.id.author_head_img);
        authorName = (TextView) findViewById(R.id.author_name_tv);
        createTime = (TextView) findViewById(R.id.create_time_tv);

        followBtn = (LinearLayout) findViewById(R.id.follow_btn);
        followBtn.setOnClickListener(this);
        followBtn.setBackground(DrawableUtils.createStrokeDrawable(context, 50, 0, Color.parseColor("#E99D3D"), 1));
        bottomLayout = findViewById(R.id.bottom_layout);
        commentNumTv = (TextView) findViewById(R.id.comment_num_tv);
        commentNumTv.setBackground(DrawableUtils.createFillDrawable(context, Color.parseColor("#F7598F"), 20));
        commentTv = findViewById(R.id.comment_tv);
        commentTv.setBackground(DrawableUtils.createFillDrawable(context, Color.parseColor("#F8F8F8"), 40));
        commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        channelLayout = (LinearLayout) findViewById(R.id.channel_layout);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        watchLayout = (LinearLayout) findViewById(R.id.watch_layout);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);

        commentTv.setOnClickListener(this);
        channelLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        watchLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);

        commentLayout.setVisibility(View.VISIBLE);
        likeLayout.setVisibility(View.GONE);

        collectImg = (ImageView) findViewById(R.id.collect_img);
        collectTv = findViewById(R.id.collect_tv);
        collectTv.setText(R.string.collect);

        watchTv = (TextView) findViewById(R.id.watch_tv);
        watchLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        bottomLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The loading dialog is dismissed for every reply, whichever request opened it. An Error
     * payload is passed to openNoticeLink and nothing else runs. Any payload that is not a
     * JSONObject leaves jsData null, and most cases below stop on null.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskTypeTaskType, Object o) {
        super.onResult2(taskTypeTaskType, o);
        removeDialog(DIALOG_LOADING);

        if (o instanceof Error) {
            openNoticeLink(((Error) o).getMessage());
            return;
        }
        JSONObject jsData = null;
        if (o instanceof JSONObject) jsData = (JSONObject) o;

        switch (taskTypeTaskType) {
            // Order matters: the records are stored first, because loadAuthorInfo and
            // bindArticleData read them, and the WebView must exist before loadUrl.
            case TaskType_GetDailyArticleDetails: {
                if (jsData == null) break;
                articleJson = jsData;
                authorJson = jsData.optJSONObject("create_user");
                loadAuthorInfo();
                bindArticleData();
                initWebView();
                // The language is appended with "&", so h5_details is expected to already contain
                // a query string.
                String url = jsData.optString("h5_details") + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
                Logger.debug(url);
                webView.loadUrl(url);
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                // isShare equal to 1 hides the share button; any other value shows it.
                if (articleJson.optInt("isShare") == 1) {
                    shareLayout.setVisibility(View.GONE);
                } else {
                    shareLayout.setVisibility(View.VISIBLE);
                }
            }
            break;
            // The category code is wrapped in a one-element JSON array for "type_code". For
            // example, code "A1" is sent as ["A1"].
            case TaskType_Get_Base_Goods_Types: {
                //一级分类列表
                if (jsData == null) break;
                Intent intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("title", getString(R.string.community_classification));
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsData.optString("code"));
                intent.putExtra("type_code", jsonArray.toString());
                intent.putExtra("type_name", jsData.optString("name"));
                startActivity(intent);
            }
            break;
            // Same as the first-level case, plus the category's channel_id passed under the
            // "cancel_id" key.
            case TaskType_Get_Goods_Types: {
                //二级分类列表
                if (jsData == null) break;
                Intent intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("title", getString(R.string.community_classification));
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsData.optString("code"));
                intent.putExtra("type_code", jsonArray.toString());
                intent.putExtra("cancel_id", jsData.optString("channel_id"));
                intent.putExtra("type_name", jsData.optString("name"));
                startActivity(intent);
            }
            break;
            // Both the reply and its "channel" object must be present; the merchant page opens
            // with that channel's name and id.
            case TaskType_V3_EShop_Channel_Data: {
                if (jsData == null || jsData.optJSONObject("channel") == null) break;
                Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                intent.putExtra("name", jsData.optJSONObject("channel").optString("name"));
                intent.putExtra("id", jsData.optJSONObject("channel").optString("id"));
                startActivity(intent);
            }
            break;
            case TaskType_GetDailySubmitFavUserParams: {
                if (jsData == null) break;
                try {
                    // The flip is local after the server accepts the toggle: "1" becomes "2", and
                    // any other value becomes "1". The author record is not fetched again.
                    authorJson.put("followed", authorJson.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                    updateFollowState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case TaskType_GetDailyArticleCollect: {
                if (jsData == null) break;
                try {
                    // Same local flip for the bookmark: 1 becomes 2, and any other value becomes
                    // 1.
                    articleJson.put("collected", articleJson.optInt("collected") == 1 ? 2 : 1);
                    updateCollectState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case TaskType_Sponsor_CheckSponsor: {
                // A reply without "checkSponsor" sets the flag to false.
                isSponsor = jsData.optBoolean("checkSponsor");
            }
            break;
            // Reply to the daily-setting request sent from the push dialog. The stored user info
            // gets close_daily set to "2", the first-community-push flag is cleared and saved, and
            // the interests list is requested when the daily config says it has one.
            case TaskType_GetDailySetting: {
                JSONObject jsonObject = RequestParams.getInstance(context).loadUserInfo();
                try {
                    jsonObject.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(context).setUserInfo(jsonObject);
                FirstUse firstUse = new AppPreferenceStore().getFirstUse(this, RequestParams.getInstance(this).getLoginUserId());
                firstUse.firstCommunityPush = false;
                new AppPreferenceStore().saveFirstUse(this, firstUse);
                if (RequestParams.getInstance(this).buildDailyConfig().isHasDailyInterested()) {
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(this).startTask(RequestParams.buildDailyInterestedParams(), this);
                }
            }
            break;
            case TaskType_Update_Push_Status: {
                // Records locally that push is now enabled, after the server accepted the change.
                RequestParams.getInstance(context).setPushEnabled(1);
            }
            break;
        }

    }

    /**
     * Both requests sent by the confirm button run without a loading dialog. Their replies,
     * TaskType_GetDailySetting and TaskType_Update_Push_Status, are handled in onResult2. The
     * dialog is 270dp wide and centered.
     */
    public void showOpenPushDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_open_push, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        layout.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams.getInstance(context).startTask(RequestParams.dailySettingParams(false), DailyArticleDetailActivity.this);
                RequestParams.getInstance(context).startTask(RequestParams.buildUpdatePushStatusParams(1), DailyArticleDetailActivity.this);
                dialog.dismiss();
            }
        });

        DialogUtils.setWindowAttributes(dialog, this, DensityUtils.dpToPx(this, 270.0F), Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 0 hands the chosen Uri to the page's file chooser, and a
        // cancel hands it null. The callback is cleared either way so it is answered only once.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (filePathCallback != null) {
                        Uri selectedImage = null;
                        if (data != null && resultCode == Activity.RESULT_OK) {
                            selectedImage = data.getData();
                        }
                        filePathCallback.onReceiveValue(selectedImage);
                        filePathCallback = null;
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
        // These page refreshes run after the result switch and regardless of resultCode, so
        // returning from the ladder or comment screen always reloads that part of the page.
        if (requestCode == REQUEST_LADDER) {
            webView.loadUrl("javascript:getLadderList()");
        }
        if (requestCode == REQUEST_COMMENT) {
            webView.loadUrl("javascript:initComment()");
        }
    }

    /**
     * A null jsData is stored as "", which parseIntentData cannot parse, so the new screen's
     * intentJsData stays null.
     */
    public static Intent createIntent(Context context, JSONObject jsData, String id) {
        Intent intent = new Intent(context, DailyArticleDetailActivity.class);
        intent.putExtra("jsData", jsData != null ? jsData.toString() : "");
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * Guests (userType 0) get the login prompt for follow, bookmark and comment input. The author
     * section, the comment list and share work without logging in.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow_btn: {
                if (userType == 0) {
                    showLoginPrompt();
                } else
                    followMerchant();
            }
            break;
            case R.id.channel_layout: {
                openAuthorPage();
            }
            break;
            case R.id.collect_layout: {
                if (userType == 0) {
                    showLoginPrompt();
                } else {
                    collectArticle();
                }
            }
            break;
            case R.id.comment_layout: {
                // Asks the page script to show all comments.
                webView.loadUrl("javascript:gotoAll()");
            }
            break;
            case R.id.comment_tv: {
                if (userType == 0) {
                    showLoginPrompt();
                } else {
                    webView.loadUrl("javascript:showCommentInput()");
                }
            }
            break;
            case R.id.share_layout: {
                shareArticle();
            }
            break;
        }
    }

    /**
     * Before opening the login screen, type 1, the launch jsData and the article id are saved
     * through saveIntentDetail. When intentJsData is null, JSONObject.put removes the "data" key,
     * so only type and id are stored. The dialog is 320dp wide.
     */
    @Override
    protected void showLoginPrompt() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        layout.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", 1);
                    jsonObject.put("data", getArticleJson(DailyArticleDetailActivity.this));
                    jsonObject.put("id", getIntent().getStringExtra("id"));
                    AppPreferenceStore.saveIntentDetail(DailyArticleDetailActivity.this, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(new Intent(DailyArticleDetailActivity.this, LoginActivity.class));
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        DialogUtils.setWindowAttributes(dialog, this, DensityUtils.dpToPx(this, 320.0F), Gravity.CENTER);
    }

    /**
     * Static accessors used by the anonymous listeners and the bridge.
     */
    static JSONObject getArticleJson(DailyArticleDetailActivity activity) {
        return activity.intentJsData;
    }

    static ProgressBar getProgressBar(DailyArticleDetailActivity activity) {
        return activity.progressBar;
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView only if a detail reply ever created it.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Inner class, so its methods can reach the activity's fields, dialogs and startActivity. The
     * context it holds is the activity's own context field, passed in initWebView.
     */
    public class JsBridge {
        WebView webView;
        private Context context;

        public JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        /**
         * The JSON is parsed on the bridge thread and the badge is updated on the UI thread. A
         * missing "commentNumber" reads as 0, which hides the badge. Malformed JSON is only
         * logged.
         */
        @JavascriptInterface
        public void sendCommentNumber(final String json) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCommentCount(jsonObject.optInt("commentNumber"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens a new article screen with the whole JSON as its jsData and its "id" as the article
         * to load.
         */
        @JavascriptInterface
        public void goArticleDetail(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Intent intent = DailyArticleDetailActivity.createIntent(context, jsonObject, jsonObject.optString("id"));
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void checkToken(String json) {
            // The argument is ignored; the page uses this call only to ask for the login prompt.
            showLoginPrompt();
        }

        /**
         * Builds the level list for GrowthDetailActivity and opens it for REQUEST_LADDER, so the
         * page reloads its ladder on return.
         */
        @JavascriptInterface
        public void getTagLevel(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        Intent intent = new Intent(DailyArticleDetailActivity.this.context, GrowthDetailActivity.class);
                        if (RequestParams.isChineseLocale(DailyArticleDetailActivity.this.context))
                            intent.putExtra("title", jsonObject.optString("tag_Class_NameZh"));
                        else
                            intent.putExtra("title", jsonObject.optString("tag_Class_NameEn"));
                        intent.putExtra("tagClassGroupId", jsonObject.optString("tagClassGroupId"));
                        intent.putExtra("tagClassId", jsonObject.optString("tagClassId"));
                        // Each level gets a new first tag that sums its tags' "num". For example,
                        // tags with 3 and 4 give "7", and a level without tags gives "". The
                        // level's original tags follow that summary tag.
                        JSONArray jsonArray = new JSONArray();
                        JSONArray sourceArray = jsonObject.optJSONArray("data");
                        for (int i = 0; i < sourceArray.length(); i++) {
                            JSONObject item = sourceArray.optJSONObject(i);
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("id", item.optString("allChildTagId"));
                            jsonObject1.put("nameZh", item.optString("skillLevelNameZh"));
                            jsonObject1.put("nameEn", item.optString("skillLevelNameEn"));
                            jsonObject1.put("contentNum", item.optString("contentNum"));
                            int num = 0;
                            if (item.optJSONArray("tags") != null) {
                                for (int j = 0; j < item.optJSONArray("tags").length(); j++) {
                                    num += item.optJSONArray("tags").optJSONObject(j).optInt("num");
                                }
                            }
                            jsonObject1.put("num", num == 0 ? "" : (num + ""));
                            JSONArray tags = new JSONArray();
                            tags.put(jsonObject1);
                            JSONArray sourceTags = item.optJSONArray("tags");
                            for (int j = 0; sourceTags != null && j < sourceTags.length(); j++) {
                                tags.put(sourceTags.optJSONObject(j));
                            }
                            item.put("tags", tags);
                            jsonArray.put(item);
                        }

                        // Later matches overwrite earlier ones, so the last level with myLevel
                        // true is chosen. If none has it, the first level is chosen.
                        int currPos = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.optJSONObject(i).optBoolean("myLevel")) {
                                currPos = i;
                            }
                        }
                        jsonArray.optJSONObject(currPos).put("isCheck", true);
                        String myCheckTagId = jsonArray.optJSONObject(currPos).optString("myCheckTagId");
                        // A value like "x/y" keeps only the part after the first slash. "-1"
                        // selects the summary tag at index 0; otherwise the tag whose id matches
                        // is selected and all others are cleared. With no myCheckTagId at all, the
                        // summary tag is selected.
                        if (!TextUtils.isEmpty(myCheckTagId)) {
                            String[] checkTagIdList = myCheckTagId.split("/");
                            if (checkTagIdList.length > 1)
                                myCheckTagId = checkTagIdList[1];
                            JSONArray tagsArray = jsonArray.optJSONObject(currPos).optJSONArray("tags");
                            for (int j = 0; j < tagsArray.length(); j++) {
                                if (j == 0) {
                                    if ("-1".equals(myCheckTagId)) {
                                        tagsArray.optJSONObject(j).put("myLevel", true);
                                        tagsArray.optJSONObject(j).put("isCheck", true);
                                    } else {
                                        tagsArray.optJSONObject(j).put("myLevel", false);
                                        tagsArray.optJSONObject(j).put("isCheck", false);
                                    }
                                } else if (tagsArray.optJSONObject(j).optString("id").equals(myCheckTagId)) {
                                    tagsArray.optJSONObject(j).put("myLevel", true);
                                    tagsArray.optJSONObject(j).put("isCheck", true);
                                } else {
                                    tagsArray.optJSONObject(j).put("myLevel", false);
                                    tagsArray.optJSONObject(j).put("isCheck", false);
                                }
                            }
                        } else {
                            jsonArray.optJSONObject(currPos).optJSONArray("tags").optJSONObject(0).put("myLevel", true);
                            jsonArray.optJSONObject(currPos).optJSONArray("tags").optJSONObject(0).put("isCheck", true);
                        }
                        intent.putExtra("currPosition", currPos);
                        intent.putExtra("data", jsonArray.toString());
                        intent.putExtra("source", "article");
                        intent.putExtra("source_id", getIntent().getStringExtra("id"));
                        startActivityForResult(intent, REQUEST_LADDER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The position is parsed to an index and the list is split on commas. For example, "1"
         * with "a,b" opens the viewer at the second image. The viewer opens only when the index is
         * below the number of split entries.
         */
        @JavascriptInterface
        public void openImage(String position, String urlList) {
            final int index = Integer.parseInt(position);
            if (urlList == null || urlList.length() == 0 || index < 0 || index < 0 || index >= urlList.length())
                return;
            final String[] urls = urlList.split(",");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index < urls.length) {
                        ImageViewerPopup popup = new ImageViewerPopup(DailyArticleDetailActivity.this.context, index);
                        popup.setUrls(urls);
                        popup.show(webView);
                    }
                }
            });
        }

        /**
         * Opens community search with the tag's "name" as the keyword.
         */
        @JavascriptInterface
        public void goArticleList(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Intent intent = new Intent(DailyArticleDetailActivity.this, CommunitySearchActivity.class);
                intent.putExtra("keyword", jsonObject.optString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goAuthor() {
            // Same action as tapping the author section in the bottom bar.
            openAuthorPage();
        }

        /**
         * Guests are sent to login instead. The page sends a relative url, which is appended to
         * AppConfig.appBaseUrlCurrent.
         */
        @JavascriptInterface
        public void goToCommentDetail(String json) {
            if (userType == 0) {
                showLoginPrompt();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                Intent intent = new Intent(DailyArticleDetailActivity.this.context, CommentWebActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                intent.putExtra("url", AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Opened for REQUEST_COMMENT, so the page runs initComment again when the user comes back
         * from the full comment list.
         */
        @JavascriptInterface
        public void goToAllComment(String json) {
            if (userType == 0) {
                showLoginPrompt();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                Intent intent = new Intent(DailyArticleDetailActivity.this.context, BaseWebViewActivity.class);
                intent.putExtra("title", getString(R.string.eshop_comment_all));
                intent.putExtra("url", AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                Logger.debug(AppConfig.appBaseUrlCurrent + jsonObject.optString("url"));
                startActivityForResult(intent, REQUEST_COMMENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
