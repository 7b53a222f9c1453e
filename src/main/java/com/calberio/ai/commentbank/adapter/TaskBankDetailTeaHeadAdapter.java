/*
 * Fills a header row that shows only the task's HTML content in a WebView. TeaHeadHolder.setData
 * collapses the WebView to zero height, applies the same settings and clients as the student
 * header, and then loads the record's content key. 300 ms after each page finishes, the client
 * measures the content and sets that height so the row fits the page.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.MsgDialogHelper;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class TaskBankDetailTeaHeadAdapter extends RecyclerArrayAdapter<JSONObject> {

    public TaskBankDetailTeaHeadAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new TeaHeadHolder(parent);
    }

    private class TeaHeadHolder extends RecyclerViewHolder<JSONObject> {

        /**
         * The WebView is found once when the holder is created, after the superclass constructor
         * inflates layout_taskbank_detail_tea_head.
         */
        WebView webView = findViewById(R.id.webView);

        public TeaHeadHolder(ViewGroup parent) {
            super(parent, R.layout.layout_taskbank_detail_tea_head);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);

            // The height is reset to zero before each load, so a reused holder does not show the
            // previous page's height while new content loads.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.height = 0;
            webView.setLayoutParams(layoutParams);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setAlpha(1);

            // Zoom gestures are allowed without on-screen buttons. JavaScript, DOM storage and
            // automatic window opening are on, file access is off, and LOAD_NO_CACHE means the
            // cache is not used.
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(true);//支持缩放
            webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
            webSettings.setBuiltInZoomControls(true);// 设置显示缩放按钮
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowFileAccess(false); // 不允许访问文件
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);

            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String s) {
                    super.onPageFinished(webView, s);

                    // After a 300 ms delay, the WebView is measured with an unspecified spec of 0
                    // so it reports its full content height. That height then becomes its fixed
                    // layout height.
                    TaskBankDetailTeaHeadAdapter.TeaHeadHolder.this.webView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            TaskBankDetailTeaHeadAdapter.TeaHeadHolder.this.webView.measure(0,0);
                            int height = TaskBankDetailTeaHeadAdapter.TeaHeadHolder.this.webView.getMeasuredHeight();
                            ViewGroup.LayoutParams layoutParams = TaskBankDetailTeaHeadAdapter.TeaHeadHolder.this.webView.getLayoutParams();
                            layoutParams.height = height;
                            TaskBankDetailTeaHeadAdapter.TeaHeadHolder.this.webView.setLayoutParams(layoutParams);
                        }
                    }, 300);
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);

                    // The load waits on the user's choice in the dialog: confirming calls proceed
                    // on the handler, and cancelling calls cancel.
                    MsgDialogHelper.showMsgDialog(TeaHeadHolder.this.getContext(), getContext().getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            sslErrorHandler.proceed();

                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                            sslErrorHandler.cancel();
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                    webView.loadUrl(s);
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView webView, int i) {
                    super.onProgressChanged(webView, i);

                }

                @Override
                public void onReceivedTitle(WebView webView, String s) {
                    super.onReceivedTitle(webView, s);

                }


            });

            // The HTML comes from the content key and is loaded as UTF-8 with no base URL. The
            // height callback above fires once this page finishes.
            webView.loadDataWithBaseURL(null, item.optString("content"), "text/html", "UTF-8", null);

        }
    }
}
