/*
 * Fills a header row for a student's view of a task: tag, cover, task name, the number of child
 * tasks, user types, classes, one rating row per star configuration, earned stars and points, and
 * the task's HTML content. StuHeadHolder.setData first fills the plain views from the JSONObject,
 * then rebuilds the rating rows, then configures the WebView and loads the content. The WebView
 * starts at zero height, and its WebViewClient sets it to the measured content height 300 ms after
 * each page finishes, so the row grows to fit the loaded HTML.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.view.ShapeTextView;
import com.utils.CommonUtils;
import com.utils.MsgDialogHelper;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import per.wsj.library.AndRatingBar;

public class TaskBankDetailStuHeadAdapter extends RecyclerArrayAdapter<JSONObject> {

    public TaskBankDetailStuHeadAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new StuHeadHolder(parent);
    }

    private class StuHeadHolder extends RecyclerViewHolder<JSONObject> {

        ImageView coverImg = findViewById(R.id.cover_img);
        ShapeTextView tagNameTv = findViewById(R.id.tag_name_tv);
        TextView taskNameTv = findViewById(R.id.task_name_tv);
        TextView taskNumTv = findViewById(R.id.task_num_tv);
        TextView taskTypeTv = findViewById(R.id.task_type_tv);
        TextView taskGradeTv = findViewById(R.id.task_grade_tv);
        TextView pointsTv = findViewById(R.id.points_tv);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);

        WebView webView = findViewById(R.id.webView);

        public StuHeadHolder(ViewGroup parent) {
            super(parent, R.layout.layout_taskbank_detail_stu_head);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);

            tagNameTv.setText(item.optString("tagName"));
            try {
                tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(item.optString("tagColor"))).intoBackground();
            } catch (Exception e) {
                tagNameTv.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
            }
            ImageLoader.loadImage(coverImg, item.optString("cover"), null, 4);

            taskNameTv.setText(item.optString("name"));

            JSONArray childrenTasks = item.optJSONArray("childrenTasks");
            // The count is the length of childrenTasks, or the string 0 when the array is missing.
            // For example, three child tasks give 3.
            taskNumTv.setText(getContext().getString(R.string.cb_task_num, childrenTasks != null ? childrenTasks.length() : "0"));

            // Each user type is followed by one space, so ["A","B"] becomes "A B " with a trailing
            // space. A missing userTypes array leaves the text empty.
            String taskType = "";
            JSONArray userType = item.optJSONArray("userTypes");
            if (userType != null) {
                for (int i = 0; i < userType.length(); i++) {
                    taskType += userType.optString(i) + " ";
                }
            }
            taskTypeTv.setText(taskType);

            JSONArray classNames = item.optJSONArray("classNames");
            // With more than one class, cb_class_more gets the first name and the total; three
            // classes pass the first name and "3". One class shows just its name, and none clears
            // the text so a reused holder drops old values.
            if (classNames != null && classNames.length() > 0) {
                if(classNames.length() > 1){
                    taskGradeTv.setText(getContext().getString(R.string.cb_class_more, classNames.optString(0), "" + classNames.length()));
                }else{
                    taskGradeTv.setText(classNames.optString(0));
                }
            } else {
                taskGradeTv.setText("");
            }

            // The layout is emptied first so that rebinding a reused holder does not stack new
            // rating rows on top of earlier ones.
            ratingLayout.removeAllViews();
            JSONArray starConfigJsonArr = item.optJSONArray("starConfigJsonArr");
            if (starConfigJsonArr != null) {
                for (int i = 0; i < starConfigJsonArr.length(); i++) {
                    JSONObject jsonObject = starConfigJsonArr.optJSONObject(i);
                    // One row is inflated per star configuration. Its text is filled from name,
                    // num and points, and the bar is indicator-only so the user cannot change it.
                    View itemView = View.inflate(getContext(), R.layout.layout_cb_detail_rating, null);
                    AndRatingBar ratingBar = itemView.findViewById(R.id.ratingBar);
                    TextView ratingTv = itemView.findViewById(R.id.rating_tv);
                    ratingTv.setText(getContext().getString(R.string.cb_points_desc, jsonObject.optString("name"), jsonObject.optString("num"), jsonObject.optString("points")));
                    ratingBar.setIsIndicator(true);
                    // setRating runs before the colour parse, so an invalid colour still leaves
                    // the star count set. The row is added in either case, keeping the bar's
                    // default tint.
                    try {
                        ratingBar.setRating(jsonObject.optInt("num"));
                        ratingBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(jsonObject.optString("color"))));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    ratingLayout.addView(itemView);
                }
            }

            pointsTv.setText(getContext().getString(R.string.cb_point_desc,
                    CommonUtils.normalizeNumber(item.optString("earnedStar")),
                    CommonUtils.normalizeNumber(item.optString("earnedPoints"))));

            // The WebView is collapsed to zero height before each load, so a reused holder does
            // not keep the previous content's height until the new page finishes.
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

                    // Measures with a spec of 0, which is MeasureSpec.UNSPECIFIED, so the WebView
                    // reports its full content height; that height then becomes the fixed layout
                    // height. This runs 300 ms after the page reports finished.
                    TaskBankDetailStuHeadAdapter.StuHeadHolder.this.webView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            TaskBankDetailStuHeadAdapter.StuHeadHolder.this.webView.measure(0,0);
                            int height = TaskBankDetailStuHeadAdapter.StuHeadHolder.this.webView.getMeasuredHeight();
                            ViewGroup.LayoutParams layoutParams = TaskBankDetailStuHeadAdapter.StuHeadHolder.this.webView.getLayoutParams();
                            layoutParams.height = height;
                            TaskBankDetailStuHeadAdapter.StuHeadHolder.this.webView.setLayoutParams(layoutParams);

                        }
                    }, 300);
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);

                    // The load waits on the user's choice in the dialog: confirming calls proceed
                    // on the handler, and cancelling calls cancel.
                    MsgDialogHelper.showMsgDialog(StuHeadHolder.this.getContext(), getContext().getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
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

            // The HTML comes from the content key and is loaded as UTF-8 with a null base URL and
            // no history URL.
            webView.loadDataWithBaseURL(null, item.optString("content"), "text/html", "UTF-8", null);

        }
    }
}
