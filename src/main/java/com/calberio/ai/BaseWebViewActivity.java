/*
 * Hosts a web page in a WebView and connects it to native screens. onCreate looks up the views,
 * configures the WebView, adds the app language to the intent's URL and loads it. Link clicks on
 * pages other than the help page go to CommonEventUtil, which reports back through
 * webActionListener to show a choice sheet, start an upload screen or open the album picker. Those
 * paths store the page's JavaScript callback name in callbackName. onActivityResult then gathers
 * the returned items into uploadResults and calls that function through a javascript: URL, and
 * pages can also reach the JsBridge object or get Event_Web_Result data.
 */
package com.calberio.ai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.Payment.BankCardAddActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.cos.CosUploadActivity;
import com.calberio.ai.photoalbum.ImageCompressEngine;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.CustomBottomDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ResultListener;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.ColorProgressBar;

import com.utils.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仅作为H5网页视图的H5容器
 */
public class BaseWebViewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Starts as the intent's "url" extra; onCreate may extend it with an Accept-Language
     * parameter, and that extended form is what the copy-link menu item puts on the clipboard.
     */
    private String url;
    private ColorProgressBar progressBar;
    private TextView titleText;
    /**
     * Set only when the launch URL equals the help-center address; it makes clicked links load
     * inside this WebView instead of going through CommonEventUtil.
     */
    private boolean helpPage;
    private FrameLayout btnMoreSetting;
    private String shareText;
    /**
     * Request codes that let onActivityResult tell which screen is returning results.
     */
    private static final int REQUEST_COS_UPLOAD = 101;
    private static final int REQUEST_ALBUM_PICK = 102;
    /**
     * Selection limits for the upload screens, starting at 1; openAlbumPicker overwrites them, and
     * launchCosUpload then reuses whatever values the last album request left behind.
     */
    private int blockCanNum = 1;
    private int blockMaxNum = 1;

    /**
     * Must run after initView, because it reads webView and the clients it installs use
     * progressBar and titleText.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        //设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);
        //去除webview下面的缩放按钮
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);//启用js脚本解析h5 页面效果，否则无法呈现出页面交互效果

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  // 使用JS打开新窗口
        webSettings.setPluginState(WebSettings.PluginState.ON);//设置html5插件支持

        // Exposes JsBridge to page scripts under the name "imagelistner"; its annotated methods
        // become callable as imagelistner.Binding(...) and imagelistner.gotoMyCoupons(...).
        webView.addJavascriptInterface(new JsBridge(), "imagelistner");

        //重点代码，不加的话，不支持应用内，点击之后 跳转到外部浏览器
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onProgressChanged shows the bar on every progress step, and this hides it again
                // once the page is done.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            /**
             * 处理 webView 回调, 处理证书认证问题
             */
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both dialog buttons call handler.cancel(), so a page with a certificate error is
                // never loaded, whichever button is chosen.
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
                // Returning true on either branch stops the WebView from following the link by
                // itself; only the help page reloads the link in place.
                if (helpPage) {
                    webView.loadUrl(url);
                } else {
                    // CommonEventUtil decides what the link means and reports back through
                    // webActionListener, which can close this screen, show a menu or start an
                    // upload flow.
                    CommonEventUtil.handleWebEvent(context, view, url, webActionListener);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                updateTitle(title);
            }
        });
    }

    /**
     * A non-empty "title" intent extra always wins over the page's own title; onCreate calls this
     * with "" so the extra appears before loading, or the title stays blank until the page reports
     * one.
     */
    private void updateTitle(String title) {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            titleText.setText(getIntent().getStringExtra("title"));
        } else {
            titleText.setText(title);
        }
    }



    /**
     * Builds a bottom sheet with three rows: refresh (type 1), copy link (type 2) and cancel (type
     * 0); picking cancel only closes the sheet.
     */
    private void showMoreMenu() {
        ListView list = new ListView(context);
        list.setDividerHeight(0);
        list.setBackgroundColor(Color.parseColor("#ededed"));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        final CustomBottomDialog detailDialog = new CustomBottomDialog(context, list);

        final BaseAdapter adapter = new BaseAdapter(context) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView title;
                if (view == null) {
                    FrameLayout frameLayout = new FrameLayout(context);
                    view = frameLayout;
                    title = new TextView(context);
                    title.setTextSize(16);
                    title.setTextColor(Color.parseColor("#282828"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 45));
                    // The layout parameters are chosen only when a row view is first created; the
                    // last row gets a 3dp gap above it to set it apart, and the other rows get a
                    // 1dp gap below.
                    if (i == dataArray.length() - 1) {
                        params.topMargin = DensityUtils.dp2px(context, 3);
                    } else {
                        params.topMargin = DensityUtils.dp2px(context, 0);
                        params.bottomMargin = DensityUtils.dp2px(context, 1);
                    }
                    params.gravity = Gravity.CENTER;
                    title.setLayoutParams(params);
                    title.setGravity(Gravity.CENTER);
                    title.setBackgroundColor(Color.WHITE);

                    frameLayout.addView(title);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // A reused row view already holds its TextView as the first child, so only the
                    // text is refreshed below.
                    title = (TextView) ((FrameLayout) view).getChildAt(0);
                }
                JSONObject jsonObject = dataArray.optJSONObject(i);
                title.setText(jsonObject.optString("title"));
                return view;
            }
        };
        list.setAdapter(adapter);
        final JSONArray arr = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("title", getString(R.string.refresh));
            obj.put("type", 1);
            JSONObject obj1 = new JSONObject();
            obj1.put("title", getString(R.string.copy_link));
            obj1.put("type", 2);
            JSONObject cancel = new JSONObject();
            cancel.put("title", getString(R.string.cancel));
            cancel.put("type", 0);
            arr.put(obj);
            arr.put(obj1);
            arr.put(cancel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rows are shown in the order they were put into arr, so the click position i maps
        // directly onto arr's entries.
        adapter.setData(arr);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The sheet is closed first, whatever the choice, before the chosen action runs.
                detailDialog.dismissDialog();
                JSONObject obj = arr.optJSONObject(i);
                int type = obj.optInt("type");
                switch (type) {
                    case 1:
                        if (null != webView) {
                            webView.reload();
                        }
                        break;
                    case 2:
                        //获取剪贴板管理器：
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将链接放到系统剪贴板里。
                        cm.setText(url);
                        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        detailDialog.showDialog();

    }

    /**
     * Shows the page-supplied items as a bottom sheet; each item may carry a "title", and either a
     * "link" or a "value" that is returned to the page's callbackName function.
     */
    private void showCallbackMenu(final JSONArray items, final String callbackName) {
        ListView list = new ListView(context);
        list.setDividerHeight(0);
        list.setBackgroundColor(Color.parseColor("#ededed"));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        final CustomBottomDialog dialog = new CustomBottomDialog(context, list);

        final BaseAdapter adapter = new BaseAdapter(context) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView title;
                if (view == null) {
                    FrameLayout frameLayout = new FrameLayout(context);
                    view = frameLayout;
                    title = new TextView(context);
                    title.setTextSize(16);
                    title.setTextColor(Color.parseColor("#64A5F4"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 45));
                    if (i == dataArray.length() - 1) {
                        params.topMargin = DensityUtils.dp2px(context, 3);
                    } else {
                        params.topMargin = DensityUtils.dp2px(context, 0);
                        params.bottomMargin = DensityUtils.dp2px(context, 1);
                    }
                    params.gravity = Gravity.CENTER;
                    title.setLayoutParams(params);
                    title.setGravity(Gravity.CENTER);
                    title.setBackgroundColor(Color.WHITE);

                    frameLayout.addView(title);
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    title = (TextView) ((FrameLayout) view).getChildAt(0);
                }
                JSONObject jsonObject = dataArray.optJSONObject(i);
                title.setText(jsonObject.optString("title"));
                return view;
            }
        };
        list.setAdapter(adapter);
        // Appends a Cancel entry to the caller's array itself, so it is always the last index; the
        // click handler below relies on that position.
        if (null != items) {
            final JSONObject cancel = new JSONObject();
            try {
                cancel.put("title", getString(R.string.cancel));
                items.put(cancel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setData(items);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismissDialog();
                // With items of length 3, index 2 is the added Cancel row and does nothing beyond
                // closing the sheet.
                if (i == items.length() - 1) {
                    return;
                }
                JSONObject item = items.optJSONObject(i);
                String link = item.optString("link");
                String value = item.optString("value");
                // An item with a link is handled as a native action; otherwise the page function
                // is called with the value as a quoted JS string, e.g. value a"b becomes
                // cb("a\"b").
                if (!TextUtils.isEmpty(link)) {
                    CommonEventUtil.handleLinkAction(context, link, webActionListener);
                } else {
                    webView.loadUrl("javascript:" + callbackName + "(" + JSONObject.quote(value) + ")");
                }
            }
        });
        dialog.showDialog();

    }

    /**
     * Name of the page function that should receive results; each new upload or picker request
     * overwrites it, so only the most recent request's callback is answered.
     */
    private String callbackName;

    /**
     * Routes CommonEventUtil's outcomes: onFinish closes the screen, onDataReceived shows a choice
     * sheet, onError starts the upload screen and onResult opens the album picker.
     */
    ResultListener webActionListener = new ResultListener() {
        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onDataReceived(JSONArray data, String callback) {
            showCallbackMenu(data, callback);
        }

        @Override
        public void onError(String callback) {
            launchCosUpload(callback);
        }

        @Override
        public void onResult(String callback, String maxCount) {
            openAlbumPicker(callback, maxCount);
        }
    };
    /**
     * Items collected in onActivityResult, rebuilt for each returned request before
     * sendUploadResults reads it.
     */
    private JSONArray uploadResults;

    /**
     * The JSON array is percent-encoded so that quotes and other special characters cannot break
     * the single-quoted JS string literal; the page receives the encoded text.
     */
    private void sendUploadResults() {
        String uriString = uploadResults.toString();
        uriString = Uri.encode(uriString);
        webView.loadUrl("javascript:" + callbackName + "('" + uriString + "')");
    }

    /**
     * Stores the callback before starting the screen so onActivityResult can answer the right page
     * function; the current limits go along as "canNum" and "maxNum".
     */
    private void launchCosUpload(String callback) {
        callbackName = callback;
        Intent intent = new Intent(BaseWebViewActivity.this.context, CosUploadActivity.class);
        intent.putExtra("canNum", blockCanNum);
        intent.putExtra("maxNum", blockMaxNum);
        startActivityForResult(intent, REQUEST_COS_UPLOAD);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }


    /**
     * maxCount "3" sets both limits to 3 and multi-select; "0" becomes 1 and single-select; an
     * unparsable string throws before either field changes, so the previous limits stay.
     */
    private void openAlbumPicker(String callback, String maxCount) {
        callbackName = callback;
        if (!TextUtils.isEmpty(maxCount)) {
            try {
                blockCanNum = Integer.parseInt(maxCount);
                blockMaxNum = Integer.parseInt(maxCount);
                if (blockCanNum == 0) {
                    blockCanNum = 1;
                }
                if (blockMaxNum == 0) {
                    blockMaxNum = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a limit above 1 allows picking several images; 1 or a negative number gives single
        // selection.
        int chooseMode = blockCanNum > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE;
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(chooseMode)
                .setCompressEngine(new ImageCompressEngine())
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        ArrayList<MediaBean> mediaBeans = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            int type = 1;
                            LocalMedia media = result.get(i);
                            // Videos are tagged type 2, images keep type 1, and anything else is
                            // dropped from the list.
                            if (PictureMimeType.isHasVideo(media.getMimeType())) {
                                type = 2;
                            } else if (!PictureMimeType.isHasImage(media.getMimeType())) {
                                continue;
                            }
                            MediaBean mediaBean = new MediaBean();
                            mediaBean.setLocalMedia(media);
                            mediaBean.setType(type);
                            mediaBean.setFileName(media.getFileName());
                            String formatDuration = DateUtils.formatDurationTime(media.getDuration());
                            mediaBean.setDuration(formatDuration);
                            mediaBeans.add(mediaBean);
                        }
                        // The chosen media go on to the upload screen, and its result comes back
                        // under REQUEST_ALBUM_PICK.
                        Intent intent = new Intent(BaseWebViewActivity.this.context, CosDSUploadActivity.class);
                        intent.putExtra("mediaList", mediaBeans);
                        intent.putExtra("isAlbum", true);
                        intent.putExtra("isWebUpload", true);
                        startActivityForResult(intent, REQUEST_ALBUM_PICK);
                        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    /**
     * Looks up the views that initWebView and the menus depend on, and shows the menu button only
     * when the "showMoreSetting" extra is "1".
     */
    private void initView() {
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        titleText = (TextView) findViewById(R.id.navbar_top_title);
        titleText.setMaxWidth(DensityUtils.dp2px(this, 250));
        String more = getIntent().getStringExtra("showMoreSetting");
        if ("1".equals(more)) {
            btnMoreSetting = (FrameLayout) findViewById(R.id.btn_memu);
            btnMoreSetting.setVisibility(View.VISIBLE);
            btnMoreSetting.setOnClickListener(view -> {
                showMoreMenu();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed screens send nothing to the page.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_COS_UPLOAD:
                    try {
                        // The upload screen returns a JSON array string under "data"; an empty
                        // array ends here without calling the page.
                        JSONArray array = new JSONArray(data.getStringExtra("data"));
                        if (array.length() == 0) {
                            return;
                        }
                        uploadResults = new JSONArray();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            uploadResults.put(jsonObject);
                        }
                        sendUploadResults();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_ALBUM_PICK:
                    // Each returned bean is turned into JSON through its own string form; a bean
                    // whose string does not parse is skipped, and the page is called only if at
                    // least one bean remained.
                    ArrayList<MediaBean> list = data.getParcelableArrayListExtra("mediaList");
                    uploadResults = new JSONArray();
                    if (null != list && !list.isEmpty()) {
                        for (MediaBean bean : list) {
                            try {
                                JSONObject obj = new JSONObject(bean.toJsonString());
                                uploadResults.put(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (uploadResults.length() > 0) {
                        sendUploadResults();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        // With "isFinish" set, back closes the screen at once, even if the WebView has history.
        if (getIntent().getBooleanExtra("isFinish", false)) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBtnBackClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_view);
        initView();
        initWebView();
        // Read after initWebView so that the settings and clients are in place before the first
        // load.
        url = getIntent().getStringExtra("url");
        // This exact comparison has to happen before the language parameter is added, because the
        // appended URL would no longer match.
        if ("https://helpcenter.example/".equals(url)) {
            findViewById(R.id.borwser_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.borwser_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.show(getString(R.string.url_invalid_address));
                        e.printStackTrace();
                    }
                }
            });
            // From here on, shouldOverrideUrlLoading keeps link clicks inside this WebView.
            helpPage = true;
        }
        // "page?id=7" becomes "page?id=7&Accept-Language=<lang>", "page" becomes
        // "page?Accept-Language=<lang>", and a URL that already mentions Accept-Language is left
        // as it is.
        if (url != null && !url.contains("Accept-Language")) {
            if(url.contains("?")){
                url = url + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
            }else {
                url = url + "?Accept-Language=" + RequestParams.getInstance(this).getLanguage();
            }
        }
        webView.loadUrl(url);
        updateTitle("");

        String isHiddenBar = getIntent().getStringExtra("isHiddenBar");
        if ("1".equals(isHiddenBar)) {
            findViewById(R.id.navbar_top).setVisibility(View.GONE);
        }
        if (url != null && url.contains("chatbot")) {
            statusEnabled = false;
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        EventType type = message.type;
        switch (type) {
            case Event_Web_Result:
                // The event's data is assumed to be a JSONObject; its text is passed as one quoted
                // JS string, so the page's getQRCodeInfoResult gets a string to parse rather than
                // an object.
                JSONObject data = (JSONObject) message.data;
                webView.loadUrl("javascript:getQRCodeInfoResult(" + JSONObject.quote(data.toString()) + ")");
                break;
        }
    }

    /**
     * 供JavaScript调用的函数实现类
     */
    public class JsBridge {

        @JavascriptInterface
        public void Binding(String info) {
            // The info argument is ignored; this always opens the bank card screen with pageType
            // 1.
            Intent intent = new Intent(context, BankCardAddActivity.class);
            intent.putExtra("pageType", 1);
            startActivity(intent);
        }

        @JavascriptInterface
        public void gotoMyCoupons(String info) {
            Intent intent = new Intent(context, PaymentActivity.class);
            // Only userType 1 adds the isGoods flag; every call opens the payment screen with
            // currentItem 1.
            if (userType == 1) {
                intent.putExtra("isGoods", true);
            }
            intent.putExtra("currentItem", 1);
            startActivity(intent);
        }
    }

}
