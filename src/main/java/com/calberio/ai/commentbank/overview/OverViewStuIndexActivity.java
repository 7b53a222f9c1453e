/*
 * Shows one student's overview dashboard for a chosen school year in a WebView, and turns links
 * tapped inside that page into native overview screens. onCreate reads the student from the
 * launching intent and the year list and preset year from CommentBankCache. It then settles which
 * year to show, configures the WebView and loads the dashboard URL. The two arrow buttons move
 * yearIndex, read currentYear again from the list and reload the page with the new year id. Page
 * links that carry an action query parameter start one of five overview activities, passing along
 * the student id, avatar and current year.
 */
package com.calberio.ai.commentbank.overview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.star.OverViewStarActivity;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerStuActivity;
import com.calberio.ai.commentbank.overview.subject.OverViewSubjectActivity;
import com.calberio.ai.commentbank.overview.task.OverViewTaskActivity;
import com.calberio.ai.commentbank.overview.type.OverViewTypeActivity;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverViewStuIndexActivity extends BaseActivity {

    /**
     * Comes from the "userId" extra; it is appended to the student dashboard URL and passed on to
     * every overview activity started from the page.
     */
    private String userId;

    private JSONObject coverInfo;

    private JSONArray yearList;

    /**
     * Position of currentYear within yearList; the arrow handlers keep it between 0 and length
     * minus 1 before refreshYear reads the entry at that position.
     */
    private int yearIndex;

    /**
     * Year whose id is sent as baseSchoolYearId; it starts as the cached year and
     * refreshYear(true) replaces it with the matching list entry.
     */
    private JSONObject currentYear;

    private TextView yearTV;

    private TextView subtitleTV;

    private ImageView headImg;

    private TextView titleTV;

    private TextView lastTV;

    private TextView nextTV;


    private WebView webView;


    private String schoolId;

    public String getCurrentYearId(){
        // With no year resolved this returns an empty string, so the URL then carries an empty
        // baseSchoolYearId value.
        if(currentYear==null){
            return "";
        }
        return currentYear.optString("id");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_stu_index);
        loadIntentData();
        initView();
        initWebView();
        loadWebPage();
    }



    private void loadIntentData(){
        userId = getIntent().getStringExtra("userId");
        yearList = CommentBankCache.yearList;
        currentYear = CommentBankCache.currentYear;
        // Only the id of the cached class is kept, stored as schoolId.
        JSONObject coverInfo = CommentBankCache.currentClass;
        if(coverInfo!=null){
            schoolId = coverInfo.optString("id");
        }
    }

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            finish();
        });
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#FBEEFF"));

        yearTV = findViewById(R.id.year_tv);
        lastTV = findViewById(R.id.last_tv);
        nextTV = findViewById(R.id.next_tv);
        // Next moves toward index 0 and does nothing once the first entry is reached. Last, below,
        // moves toward the end of the list. Each step picks up the new year and reloads the page.
        nextTV.setOnClickListener(view -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex = yearIndex - 1;
            refreshYear(false);
            loadWebPage();
        });
        lastTV.setOnClickListener(view -> {
            if (yearList == null) {
                return;
            }
            // Stops at the final entry; with three years, index 2 is the furthest this reaches.
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex = yearIndex + 1;
            refreshYear(false);
            loadWebPage();
        });
        // Run with init true so the preset year is looked up in the list and its index recorded,
        // before the header text is filled in.
        refreshYear(true);

        titleTV = findViewById(R.id.title_tv);
        subtitleTV = findViewById(R.id.subtitle_tv);
        headImg = findViewById(R.id.head_img);
        titleTV.setText(getIntent().getStringExtra("name"));
        // classNo is placed inside the cb_brackets format string.
        subtitleTV.setText(getString(R.string.cb_brackets,getIntent().getStringExtra("classNo")));
        ImageLoader.loadAvatar(headImg,getIntent().getStringExtra("icon"));
    }

    /**
     * With init true, CommentBankCache.currentYear is matched against yearList by integer id and
     * its index is recorded. The loop does not stop at a match, so with duplicate ids the last one
     * wins. With init false it simply takes the entry at yearIndex. The label is left unchanged
     * while no year is resolved.
     */
    private void refreshYear(boolean init){
        if(yearList!=null){
            if(init){
                JSONObject match = null;
                for (int i = 0; i < yearList.length(); i++) {
                    JSONObject yearInfo = yearList.optJSONObject(i);
                    if(CommentBankCache.currentYear!=null && yearInfo.optInt("id")==CommentBankCache.currentYear.optInt("id")){
                        match = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                // When no entry matches the year preset from the cache in loadIntentData, falls
                // back to the first listed year.
                if (match != null) {
                    currentYear = match;
                } else if (yearList.length() > 0) {
                    currentYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            }else {
                currentYear = yearList.optJSONObject(yearIndex);
            }

        }

        if(currentYear!=null){
            yearTV.setText(currentYear.optString("start_year")+" - "+currentYear.optString("end_year"));
        }
    }

    private void initWebView(){
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(1);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);//是否可以缩放，默认true
        settings.setUseWideViewPort(true);					//是否使用一个宽视角
        settings.setBuiltInZoomControls(true);				//是否启用内置的缩放设置,默认false
        settings.setDisplayZoomControls(false);				//是否显示缩放按钮,默认true
        settings.setAllowFileAccess(true);					//是否允许访问文件
        settings.setLoadWithOverviewMode(false);			//页面是否以概览模式加载,默认false
        settings.setDomStorageEnabled(true);//设置是否允许html的dom缓存，默认false功能
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用webview缓存
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);//启用支持javascript

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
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
                Logger.debug("CommmentBank-link = " + url);
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    Uri dataUri = Uri.parse(url);
                    String action = dataUri.getQueryParameter("action");
                    Intent intent = null;
                    if (TextUtils.isEmpty(action)) {
                        return true;
                    }
                    // An action not listed here leaves intent null, so nothing starts. For
                    // example, a query of ?action=gotoComplimentTaskOverView&is4rs=1 opens
                    // OverViewTaskActivity with isToTag set. If is4rs has any other value or is
                    // absent, the extra is not set.
                    switch (action) {
                        case "gotoComplimentTagOverView":
                            intent = new Intent(context, OverViewTypeActivity.class);
                            break;
                        case "gotoComplimentSubjectOverView":
                            intent = new Intent(context, OverViewSubjectActivity.class);
                            break;
                        case "gotoComplimentStarOverView":
                            intent = new Intent(context, OverViewStarActivity.class);
                            break;
                        case "gotoComplimentTaskOverView":
                            intent = new Intent(context, OverViewTaskActivity.class);
                            String is4rs = dataUri.getQueryParameter("is4rs");
                            if("1".equals(is4rs)){
                                intent.putExtra("isToTag",true);
                            }
                            break;
                        case "gotoComplimentStickerOverView":
                            intent = new Intent(context, OverViewStickerStuActivity.class);
                            break;
                    }
                    // Nothing is launched while no year is resolved. Otherwise the year goes as
                    // its JSON text in yearObj, along with isUser true and the student's id and
                    // avatar.
                    if(intent!=null && currentYear!=null){
                        intent.putExtra("isUser",true);
                        intent.putExtra("userId",userId);
                        intent.putExtra("headImg",getIntent().getStringExtra("icon"));
                        intent.putExtra("yearObj",currentYear.toString());
                        context.startActivity(intent);
                    }
                }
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
     * A userType of 1 loads the student dashboard with the userId parameter; any other value loads
     * the profile dashboard without it. Both URLs carry the token, school code, year id and
     * language from RequestParams. Both branches put a '?' in the URL, so the logging substring
     * never gets an index of -1.
     */
    public void loadWebPage(){
        String url;
        if(userType==1){
            url = AppConfig.dashboardStudentUrl+"?grwthwap_token="+RequestParams.getInstance(context).getToken()+"&grwthwap_schoolCode="+RequestParams.getInstance(context).getSchoolCode()+"&userId="+userId
                    +"&baseSchoolYearId="+getCurrentYearId()
                    +"&grwthwap_language="+RequestParams.getInstance(this).getLanguage();
        }else {
            url = AppConfig.dashboardProfileUrl+"?grwthwap_token="+RequestParams.getInstance(context).getToken()+"&grwthwap_schoolCode="+RequestParams.getInstance(context).getSchoolCode()
                    +"&baseSchoolYearId="+getCurrentYearId()
                    +"&grwthwap_language="+RequestParams.getInstance(this).getLanguage();
        }
        // log only the address without the query, which carries the token
        Logger.debug(url.substring(0, url.indexOf('?')));
        webView.loadUrl(url);
    }
}
