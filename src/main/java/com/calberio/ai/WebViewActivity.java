/*
 * Hosts a WebView screen that loads a URL or inline HTML passed in the launching intent, and lets
 * the page talk back to the app through intercepted links. initWebView reads the intent, adjusts
 * the URL and navbar, configures the WebView and installs the two clients. The picture flow runs
 * from a localaccess link to PictureDialog, camera or gallery, collectSelectedMedia and
 * Base64UploadActivity. It ends in onActivityResult, which hands the returned paths to the page's
 * setUploadImg function. Push-permission links open a dialog whose network tasks report back
 * through onResult2.
 */
package com.calberio.ai;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.AppConfig;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utilslibrary.DialogUtils;
import com.utils.widget.ColorProgressBar;

import com.utils.DensityUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    /**
     * Protected so subclasses can reach the same WebView; the lifecycle overrides below check it
     * for null before use.
     */
    protected WebView webView;
    /**
     * The start URL after language rewriting; shouldOverrideUrlLoading consults this field, not
     * the link being clicked, to decide page-wide rules.
     */
    private String url;
    private ColorProgressBar progressBar;
    /**
     * Set only for the conditions, shop-help, coupon-rule and freight-rule pages, whose document
     * titles then replace the intent title.
     */
    private boolean autoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        initWebView();
    }

    private void initWebView() {
        TextView title = findViewById(R.id.navbar_top_title);
        title.setText(getIntent().getStringExtra("title"));

        // Optional colored navbar style: switches the background, back icon and title color
        // together so they stay readable against each other.
        if(getIntent().getBooleanExtra("topbar_color",false)){
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#08b8bf"));
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
            title.setTextColor(Color.parseColor("#ffffff"));
        }

        Intent intent=getIntent();
        url = getIntent().getStringExtra("url");
        // A missing extra becomes an empty string so the equals and contains checks below cannot
        // throw, and the empty value later selects the textHtml branch.
        if (url == null) {
            url = "";
        }
        // Read here but used only at the end, when url is empty.
        String text = intent.getStringExtra("textHtml");
        // Exact matches carry no query yet, so the language is added with "?", e.g. conditionsUrl
        // becomes conditionsUrl?Accept-Language=<lang>.
        if (url.equals(AppConfig.conditionsUrl)
                ||url.equals(AppConfig.eshopHelpUrl)) {
            autoTitle = true;
            url = url + "?Accept-Language=" + RequestParams.getInstance(this).getLanguage();
        }

        // Matched with contains and joined with "&", so the language is added to a query the
        // caller already built, e.g. ...?id=3 becomes ...?id=3&Accept-Language=<lang>.
        if (url.contains(AppConfig.couponRuleSetUrl)){
            autoTitle = true;

            url = url + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
        }

        if (url.contains(AppConfig.freightRulesUrl)){
            autoTitle = true;

            url = url + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
        }

        // The grade-analysis page shows a cross instead of a back arrow; its links are also
        // blocked in shouldOverrideUrlLoading.
        if (url.contains(AppConfig.gradeAnalysisUrl)) {
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_cross);
        }

        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        final WebSettings settings=webView.getSettings();
        settings.setSupportZoom(true);
        // Wide viewport starts off and is switched on 500 ms later by the posted runnable, so the
        // first layout uses the device width.
        settings.setUseWideViewPort(false);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // Created on the UI thread in onCreate, so the delayed runnable also runs on the UI
        // thread, where WebView settings may be changed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setUseWideViewPort(true);
            }
        },500);
        settings.setLoadWithOverviewMode(false);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        try {
            // Forces software rendering on API 11 and above; the try block keeps a failing version
            // check from aborting setup.
            if (DialogUtils.getSdkVersion() >= 11) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Made visible on every progress callback, so the bar reappears for each new
                // navigation after onPageFinished hid it.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only pages flagged in initWebView get their title copied; null titles are
                // ignored.
                if (autoTitle && title != null) {
                    TextView titleView = findViewById(R.id.navbar_top_title);
                    titleView.setText(title);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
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
                // Checks run in order and the first match wins: page-wide rules based on the start
                // URL, then localaccess links, then profile, openpush, and finally the common
                // handler.
                if (WebViewActivity.this.url.contains(AppConfig.leaveDetailUrl)) {
                    webView.reload();
                    // On the leave-detail page any navigation just reloads the current page.
                    return true;
                }
                if (WebViewActivity.this.url.contains(AppConfig.gradeAnalysisUrl)) {
                    return true;
                }
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme.equalsIgnoreCase("localaccess")) {
                    if (uri.getQueryParameterNames() != null) {
                        Logger.info("uri=" + uri);
                        if (host.equals("gotopage")) {
                            String type = uri.getQueryParameter("type");
                            if (type.equalsIgnoreCase("appuploadimg")) {
                                //提交图片
                                showPictureDialog();
                                return true;

                            }
                        }
                    }
                }

                // Returning false lets the WebView itself load profile links inside this screen.
                if(url.contains(AppConfig.profileIUrl)){
                    return false;
                }

                // Always consumed: guests (userType 0) get a login prompt, and users whose push
                // status is 2 get the open-push dialog; anyone else gets no visible reaction.
                if(url.contains("openpush?")){
                    if(userType == 0){
                        showLoginPrompt();
                    }else if(RequestParams.getInstance(context).getIsPush()==2){
                        showOpenPushDialog();
                    }
                    return true;
                }
                //其他action事件处理
                CommonEventUtil.handleWebEvent(context, view, url, null);
                return true;
            }

        });

        if (url != null && !url.equalsIgnoreCase("")) {
            // PDFs are shown through a hosted viewer URL built from AppConfig.local plus the raw
            // document URL.
            if (url.toLowerCase().endsWith(".pdf")) {
                webView.loadUrl(com.model.AppConfig.local("http://docs.google.com/gview?embedded=true&url=") + url);
            } else {
                webView.loadUrl(url);
            }
        } else if (text != null) {
            // A null base URL means relative links in the inline HTML have no origin to resolve
            // against.
            webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        }
    }

    /**
     * 后台，暂停或恢复加载
     */
    @Override
    protected void onPause() {
        // Below API 11 the timers are paused globally, the page is blanked when the activity is
        // finishing, and onPause is called by reflection; newer versions call onPause directly.
        super.onPause();
        if (webView != null) {
            if (DialogUtils.getSdkVersion() < 11) {
                webView.pauseTimers();
                if(isFinishing()){
                    webView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                invokeWebViewMethod("onPause");
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            if (DialogUtils.getSdkVersion() < 11) {
                // Mirrors onPause: reflection below API 11, the direct call otherwise; timers
                // paused there are not resumed here.
                invokeWebViewMethod("onResume");
            } else {
                webView.onResume();
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; any lookup or invocation
     * failure is silently ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try{
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            }catch (Exception e){

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            ((ViewGroup) webView).removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        // The back button walks the WebView history first and only closes the screen when there is
        // nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBtnBackClick(view);
        }
    }

    //图片添加
    PictureDialog pictureDialog;

    /**
     * Greater than 1, so launchGallery always picks multiple selection.
     */
    private int maxSelectNum = 6;
    private ArrayList<MediaBean> selectedMedia;

    /**
     * The dialog is built once and reused; its third item only dismisses it.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // pos carries the clicked view's id, not a list index.
                    if (pos == R.id.dialog_item1) {//take a photo
                        launchCamera();
                    } else if (pos == R.id.dialog_item2) {//go to photo
                        launchGallery();
                    } else if (pos == R.id.dialog_item3) {

                        pictureDialog.dismiss();
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Takes a single photo; cancel does nothing, and a result follows the same path as a gallery
     * pick.
     */
    private void launchCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        collectSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * setSelectionMode is called twice; the second call, based on maxSelectNum, is the one that
     * applies.
     */
    private void launchGallery() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        collectSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Rebuilds selectedMedia on the UI thread, skipping anything that is neither image nor video,
     * and tags videos 2 and images 1. It then starts the upload screen even if every item was
     * skipped and the list is empty.
     */
    private void collectSelectedMedia(ArrayList<LocalMedia> selectList){
        runOnUiThread(() -> {
            selectedMedia = new ArrayList<>();
            for (int i = 0; i < selectList.size(); i++) {
                LocalMedia media = selectList.get(i);
                if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                    continue;
                }
                int mediaType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                MediaBean mediaBean = new MediaBean();
                mediaBean.setLocalMedia(media);
                mediaBean.setMediaType(mediaType);
                mediaBean.setFileName(media.getFileName());
                mediaBean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                selectedMedia.add(mediaBean);

            }

            startBase64Upload();
        });
    }
    /**
     * Builds a POST file-upload task whose file name is the current epoch milliseconds plus
     * ".jpg"; the result comes back through the task callback.
     */
    private void uploadFile(String filePath) {
        HashMap params = new HashMap();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", true);
        params.put("params_file", filePath);
        params.put("params_fileName", new Date().getTime() + ".jpg");
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Hands the media list to the upload activity; its result returns to onActivityResult under
     * Base64UploadActivity.REQUEST_CODE.
     */
    private void startBase64Upload() {
        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("mediaList", selectedMedia);
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }
    public void sendImagesToPage(String images) {
        Logger.debug(images);
        // 转义后放入 JS 单引号字符串
        String escaped = images.replace("\\", "\\\\").replace("'", "\\'");
        String jsCommand = String.format("javascript:setUploadImg('%s')", escaped);
        webView.loadUrl(jsCommand);
    }

    /**
     * Confirm starts two tasks, a daily-setting change and a push status update to 1, both
     * reporting to onResult2 on this activity, then closes the dialog; the close icon or an
     * outside tap just dismisses it.
     */
    public void showOpenPushDialog(){
        Dialog dialog = new Dialog(this,R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_push,null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams.getInstance(context).startTask(RequestParams.dailySettingParams(false) , WebViewActivity.this);
                RequestParams.getInstance(context).startTask(RequestParams.buildUpdatePushStatusParams(1), WebViewActivity.this);
                dialog.dismiss();
            }
        });
        DialogUtils.showCenterDialog(dialog,this, DensityUtils.dpToPx(this,270), Gravity.CENTER);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2( taskType,  data);
        removeDialog(DIALOG_LOADING);

        if (data == null){
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        }
        if(data instanceof Error){
            Error error = (Error) data;
            showMessageDialog(error.getMessage(), null, null);
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        }
        JSONObject object = null;
        if(data instanceof JSONObject){
            object = (JSONObject)data;
        }
        switch (taskType) {
            // After the daily-setting task, the cached user gets close_daily "2" and
            // firstCommunityPush is cleared for the logged-in user. If the daily config has
            // interests, they are submitted next with a loading dialog shown.
            case TaskType_GetDailySetting:
                JSONObject jsonObject = RequestParams.getInstance(context).loadUserInfo();
                try {
                    jsonObject.optJSONObject("user").put("close_daily", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(context).setUserInfo(jsonObject);
                FirstUse firstUse = new AppPreferenceStore().getFirstUse(WebViewActivity.this, RequestParams.getInstance(WebViewActivity.this).getLoginUserId());
                firstUse.firstCommunityPush= false;
                new AppPreferenceStore().saveFirstUse(WebViewActivity.this, firstUse);

                if(RequestParams.getInstance(this).buildDailyConfig().isHasDailyInterested()) {
                    showLoading(DIALOG_LOADING);
                    RequestParams.getInstance(WebViewActivity.this).startTask(RequestParams.dailyInterestSubmitParams(), this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == Base64UploadActivity.REQUEST_CODE) {
                // Replaces the local list with the one the upload screen returned, whose paths are
                // read below.
                selectedMedia = data.getParcelableArrayListExtra("mediaList");
                if (selectedMedia != null) {
                    String images = "";
                    // Joins paths with commas and then drops the trailing comma, e.g. a.jpg and
                    // b.jpg give "a.jpg,b.jpg"; an empty list sends nothing to the page.
                    for (MediaBean bean : selectedMedia) {
                        String url = bean.getPath();
                        images += url+",";
                    }
                    if (!TextUtils.isEmpty(images)) {
                        sendImagesToPage(images.substring(0, images.length()-1));
                    }
                }
            }
        }

    }

}
