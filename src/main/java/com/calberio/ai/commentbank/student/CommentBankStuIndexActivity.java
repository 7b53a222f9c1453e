/*
 * Student home screen of the comment bank. onCreate first checks that a user is logged in. It then
 * either builds the screen directly, or first requests the widget config and builds the screen
 * only if the reply's "open" flag is true; otherwise it shows a blocking limit dialog. Replies to
 * the widget config, school-year and student-index requests all arrive in onResult2, which
 * dispatches on the task type. The student-index reply fills the header (profile, points, stars,
 * which shortcut tiles show), replaces the points-log list and feeds the reply's tags to a
 * word-cloud page in the header WebView. The chosen year and student are also written to
 * CommentBankCache.
 */
package com.calberio.ai.commentbank.student;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankAddActivity;
import com.calberio.ai.commentbank.adapter.CBGiveawayAdapter;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.OverViewStuIndexActivity;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerStuActivity;
import com.calberio.ai.commentbank.taskbank.TaskBankIndexActivity;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBankStuIndexActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Inflated once in initHeadView and returned by the adapter's header creator; bindStudentIndex
     * later looks up one_layout and two_layout inside it, so it must exist before the first
     * student-index reply.
     */
    private View headView;
    private WebView webView;
    private TextView userNameTv;
    private TextView userClassTv;

    private TextView scoreTv;
    private TextView starTv;
    private LinearLayout myZsLayout;
    private LinearLayout zsMyLayout;
    private LinearLayout wantZsLayout;
    private LinearLayout myAwardLayout;
    private LinearLayout myTaskLayout;
    private LinearLayout myOverviewLayout;
    private ImageView userHeadImg;//头像

    /**
     * Read from the "isWidget" extra; when true, the screen is built only after the widget config
     * reply reports "open".
     */
    private boolean widgetMode;
    private YCRefreshView refreshView;
    private CBGiveawayAdapter adapter;//表彰adapter

    /**
     * The "data" array of the school-years reply, also stored in CommentBankCache.yearList.
     */
    private JSONArray schoolYears;
    /**
     * Picked by selectCurrentYear; the award tile does nothing while this is still null.
     */
    private JSONObject currentYear;//选择学年
    /**
     * Null until the first student-index reply; several tiles check it before opening another
     * screen.
     */
    private JSONObject studentUser;

    private void configureWebView() {
        // Fully transparent, so the header's own background shows around the word cloud.
        webView.setBackgroundColor(Color.argb(0,0,0,0));
        webView.setAlpha(1.0f);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        // The cache is skipped on each load, so every refresh fetches the chart page again with
        // the new keywords.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {          //拦截https
                super.onReceivedSslError(view, handler, error);
            }

            // Each link is loaded in this same WebView and true is returned, so navigation stays
            // inside the header instead of opening another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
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
     * The loading dialog shown here is removed at the top of onResult2 when the reply arrives.
     */
    private void requestSchoolYears() {
        showLoading(DIALOG_LOADING);
        HashMap params = RequestParams.buildBaseSchoolYearsParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    //student
    private void requestStudentIndex() {
        HashMap params = RequestParams.commentbankStudentIndexParams();
        RequestParams.getInstance(context).startTask(params, CommentBankStuIndexActivity.this);
    }

    private void requestWidgetConfig() {
        showLoading(DIALOG_LOADING);
        HashMap params = RequestParams.buildCommentWidgetConfigParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Rebuilds the screen from one student-index reply and can run again on every pull-to-refresh.
     */
    private void bindStudentIndex(JSONObject jsonObj) {
        JSONArray items = jsonObj.optJSONArray("pointsLogs");
        ArrayList datas = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                datas.add(item);
            }
        }
        // The list is cleared before the new rows are added, so repeated refreshes do not stack
        // duplicate rows. A missing "pointsLogs" array leaves the list empty.
        adapter.clear();
        adapter.addAll(datas);

        studentUser = jsonObj.optJSONObject("studentUser");
        // The same object is cached here and later passed to other screens as "studentObj", so the
        // key added below is visible to them too.
        CommentBankCache.currentStudent = studentUser;
        if (studentUser != null) {
            try {
                // Copies classNo under "class_short_name" on that shared object, so readers using
                // that key find the class.
                studentUser.put("class_short_name", studentUser.optString("classNo"));
            } catch (JSONException e) {
                Logger.debug(e.getMessage());
            }

            userNameTv.setText(studentUser.optString("name"));
            userClassTv.setText(studentUser.optString("classNo"));
            ImageLoader.loadAvatar(userHeadImg, studentUser.optString("headImg"));

        }
        scoreTv.setText(CommonUtils.normalizeNumber(jsonObj.optString("points")));
        starTv.setText(CommonUtils.normalizeNumber(jsonObj.optString("starCount")));

        // For example, praiseStatus 1 and classmateStatus 0 show one_layout with zsMyLayout
        // visible and wantZsLayout gone; if both are 0, the whole row is hidden. myZsLayout is
        // never toggled here.
        if (jsonObj.optInt("praiseStatus") == 1 || jsonObj.optInt("classmateStatus") == 1) {
            headView.findViewById(R.id.one_layout).setVisibility(View.VISIBLE);

            if (jsonObj.optInt("praiseStatus") == 1)
                zsMyLayout.setVisibility(View.VISIBLE);
            else
                zsMyLayout.setVisibility(View.GONE);

            if (jsonObj.optInt("classmateStatus") == 1)
                wantZsLayout.setVisibility(View.VISIBLE);
            else
                wantZsLayout.setVisibility(View.GONE);
        } else
            headView.findViewById(R.id.one_layout).setVisibility(View.GONE);

        // The second row of tiles is always shown once data arrives; only its award and task tiles
        // depend on flags.
        headView.findViewById(R.id.two_layout).setVisibility(View.VISIBLE);

        if (jsonObj.optInt("myRewardStatus") == 1)
            myAwardLayout.setVisibility(View.VISIBLE);
        else
            myAwardLayout.setVisibility(View.GONE);

        if (jsonObj.optInt("myTaskStatus") == 1)
            myTaskLayout.setVisibility(View.VISIBLE);
        else
            myTaskLayout.setVisibility(View.GONE);

        // Each tag {name, count} becomes {value, name}. For example, [{"name":"Kind","count":3}]
        // becomes [{"value":"3","name":"Kind"}]; the count becomes a string because of optString.
        // If "tags" is missing, the parameter is just "[]".
        String webUrl = AppConfig.cloudChartUrl;
        JSONArray list = jsonObj.optJSONArray("tags");
        JSONArray tmpList = new JSONArray();

        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                JSONObject tmpObj = new JSONObject();
                try {
                    tmpObj.put("value", item.optString("count"));
                    tmpObj.put("name", item.optString("name"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                tmpList.put(tmpObj);
            }
        }
        // Uri.encode percent-escapes the brackets, quotes and commas, so the whole JSON array
        // travels as one query value.
        webUrl += "?keywords=" + Uri.encode(tmpList.toString());
        Logger.debug(webUrl);
        webView.loadUrl(webUrl);
    }

    /**
     * The loop does not break, so if several years have hasCurrentYear 1, the last one wins. If
     * none do, the first year is used. With an empty or missing array, currentYear stays as it was
     * and the cache is updated only if it is non-null.
     */
    private void selectCurrentYear() {
        if (schoolYears != null) {
            for (int i = 0; i < schoolYears.length(); i++) {
                JSONObject item = schoolYears.optJSONObject(i);
                if (item.optInt("hasCurrentYear") == 1) {
                    currentYear = item;
                }
            }
            if (currentYear == null)
                currentYear = schoolYears.optJSONObject(0);
        }

        if (currentYear != null)
            CommentBankCache.currentYear = currentYear;
    }

    /**
     * Built from the widget config reply itself, which supplies content, msg, img and url. The
     * dialog cannot be cancelled by back or an outside touch; only close_img dismisses it, and
     * that also finishes the activity, so the screen is never reached while the widget is closed.
     */
    private void showLimitDialog(JSONObject limitObj) {
        //新建自定义Dialog，并设置样式
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_commentbank_limit, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        ImageView cover_img = (ImageView) dialogView.findViewById(R.id.cover_img);
        TextView content_tv = (TextView) dialogView.findViewById(R.id.content_tv);
        TextView msg_tv = (TextView) dialogView.findViewById(R.id.msg_tv);
        TextView connect_tv = (TextView) dialogView.findViewById(R.id.connect_tv);

        // Lets long content scroll inside the text view instead of stretching the dialog.
        content_tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        content_tv.setText(limitObj.optString("content"));
        msg_tv.setText(limitObj.optString("msg"));
        ImageLoader.loadImage(cover_img, limitObj.optString("img"));

        // The link text is hidden when the reply has no url.
        if (TextUtils.isEmpty(limitObj.optString("url")))
            connect_tv.setVisibility(View.GONE);
        else
            connect_tv.setVisibility(View.VISIBLE);

        connect_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open the link, startActivity throws, and the user gets a toast
                // instead of a crash.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String link = limitObj.optString("url");
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                } catch (Exception ex) {
                    ToastUtils.show(getString(R.string.url_error));
                }
            }
        });

        dialogView.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        // Applied after show(); the width is 300dp converted to pixels, and the dialog is centred.
        DialogUtils.setDialogWidth(dialog, this, DensityUtils.dp2px(CommentBankStuIndexActivity.this, 300), Gravity.CENTER);
    }

    /**
     * Wires the back button and shows the Chinese or English logo depending on the locale.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());

        if (RequestParams.isChineseLocale(context)){
            findViewById(R.id.logo_img).setVisibility(View.VISIBLE);
            findViewById(R.id.logo_en_img).setVisibility(View.GONE);
        } else {
            findViewById(R.id.logo_img).setVisibility(View.GONE);
            findViewById(R.id.logo_en_img).setVisibility(View.VISIBLE);
        }

    }

    /**
     * A userType of 0 counts as not logged in. The dialog's confirm button restarts the app at its
     * startup screen, and the false result stops onCreate before any view is built or request is
     * sent.
     */
    private boolean checkLoggedIn() {
        if (userType == 0) {
            showMessageDialog(getString(R.string.commentbank_tip22), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    CalberioApp.getInstance().restartToStartup(CommentBankStuIndexActivity.this, false);
                }
            }, null);
            return false;
        }
        return true;
    }

    /**
     * Fills name, class and avatar from the locally stored user, so the header shows something
     * before the student-index reply replaces them.
     */
    private void initHeadView() {
        headView = getLayoutInflater().inflate(R.layout.layout_cb_stu_index_head, null);
        ShapeLinearLayout topLayout = headView.findViewById(R.id.top_layout);
        topLayout.getShapeDrawableBuilder()
                .setStrokeWidth(DensityUtils.dp2px(context, 4))
                .intoBackground();

        userNameTv = headView.findViewById(R.id.user_name_tv);
        userClassTv = headView.findViewById(R.id.user_class_tv);
        userHeadImg = headView.findViewById(R.id.user_head_img);
        webView = (WebView) headView.findViewById(R.id.webView);
        configureWebView();
        scoreTv = headView.findViewById(R.id.score_tv);
        starTv = headView.findViewById(R.id.star_tv);
        myZsLayout = headView.findViewById(R.id.my_zs_layout);
        zsMyLayout = headView.findViewById(R.id.zs_my_layout);
        wantZsLayout = headView.findViewById(R.id.want_zs_layout);
        myAwardLayout = headView.findViewById(R.id.my_award_layout);
        myTaskLayout = headView.findViewById(R.id.my_task_layout);
        myOverviewLayout = headView.findViewById(R.id.my_overview_layout);

        // Both tiles start hidden until praiseStatus or classmateStatus in the reply allow them.
        zsMyLayout.setVisibility(View.GONE);
        wantZsLayout.setVisibility(View.GONE);

        myZsLayout.setOnClickListener(this);
        zsMyLayout.setOnClickListener(this);
        wantZsLayout.setOnClickListener(this);
        myAwardLayout.setOnClickListener(this);
        myTaskLayout.setOnClickListener(this);
        myOverviewLayout.setOnClickListener(this);

        JSONObject userInfo = RequestParams.getInstance(context).getCurrentUser();
        if (userInfo != null) {
            String nameStr = "";
            // For any user type other than 1, the class line shows class_shortname; for type 1 it
            // shows the school name from loadUserInfo. In both cases, a non-Chinese locale falls
            // back to name_zh when name_en is empty: name_en "" and name_zh "X" gives "X".
            if (RequestParams.getInstance(context).getUserType() != 1) {
                if (RequestParams.isChineseLocale(context))
                    nameStr = userInfo.optString("name_zh");
                else
                    nameStr = userInfo.optString("name_en").equalsIgnoreCase("") ? userInfo.optString("name_zh") : userInfo.optString("name_en");
                userNameTv.setText(nameStr);
                userClassTv.setText(userInfo.optString("class_shortname"));
            } else {

                if (RequestParams.isChineseLocale(context))
                    userNameTv.setText(userInfo.optString("name_zh"));
                else
                    userNameTv.setText(userInfo.optString("name_en").equalsIgnoreCase("") ? userInfo.optString("name_zh") : userInfo.optString("name_en"));

                JSONObject organization = RequestParams.getInstance(context).loadUserInfo();
                if (organization != null) {
                    userClassTv.setText(organization.optString("school_name"));
                }
            }
            ImageLoader2.loadImage(userInfo.optString("head_img"), userHeadImg, ImageLoader2.STYLE_HEAD);

        }
    }

    /**
     * Must run after initHeadView, because the header creator below returns headView as it is at
     * that point.
     */
    private void initRecyclerView() {
        refreshView = findViewById(R.id.recyclerView);

        refreshView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new CBGiveawayAdapter(context);

        refreshView.setAdapterWithProgress(adapter);

        //添加刷新监听
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestStudentIndex();
            }
        });

        adapter.setNoMore(R.layout.view_nomore);
        //添加头部
        adapter.addHeader(new FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headView;
            }

            @Override
            public void onBindView(View headerView) {

            }
        });

    }

    /**
     * Steps in order: remove the loading dialog; ignore a null result; show an Error's message;
     * ignore anything that is not a JSONObject; then dispatch on the task type.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);

        if (result == null)
            return;

        if (result instanceof Error) {
            String err = ((Error) result).getMessage();
            showMessageDialog(err, null, null);
            return;
        }

        JSONObject jsonObj = null;
        if (result instanceof JSONObject)
            jsonObj = (JSONObject) result;

        if (jsonObj == null)
            return;

        switch (taskType) {
            case TaskType_Base_SchoolYears:
                schoolYears = jsonObj.optJSONArray("data");
                CommentBankCache.yearList = schoolYears;
                selectCurrentYear();
                break;
            case TaskType_Commentbank_Student_Index:
                bindStudentIndex(jsonObj);
                break;
            case TaskType_Commentbank_Widget_Config:
                // When open, this runs the same setup as onCreate's non-widget path, so the views
                // exist only after this reply.
                if (jsonObj.optBoolean("open")) {
                    initView();

                    initHeadView();
                    initRecyclerView();
                    refreshView.startRefresh();

                    requestSchoolYears();
                } else
                    showLimitDialog(jsonObj);
                break;
        }
    }

    /**
     * One handler serves all six tiles, chosen by view id. A tile that forwards the student sends
     * studentUser as a JSON string.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.my_zs_layout) {
            Intent intent = new Intent(context, CommentBankStuDetailActivity.class);
            if (studentUser != null) {
                intent.putExtra("studentObj", studentUser.toString());
            }
            startActivity(intent);
        } else if (vId == R.id.zs_my_layout) {
            Intent intent1 = new Intent(context, CommentBankAddActivity.class);
            if (studentUser != null) {
                intent1.putExtra("studentObj", studentUser.toString());
            }
            intent1.putExtra("pageType", CommentBankAddActivity.PAGE_TYPE_PERSONAL);
            startActivity(intent1);
        }else if (vId == R.id.want_zs_layout) {
            Intent intent2 = new Intent(context, CommentBankAddActivity.class);
            intent2.putExtra("pageType", CommentBankAddActivity.PAGE_TYPE_COMMENT);
            startActivity(intent2);
        }else if (vId == R.id.my_award_layout) {
            // Needs both the student-index and school-year replies; before both arrive, a tap does
            // nothing.
            if (studentUser == null || currentYear == null)
                return;
            Intent intent4 = new Intent(context, OverViewStickerStuActivity.class);
            intent4.putExtra("userId", studentUser.optString("id"));
            intent4.putExtra("name", studentUser.optString("name"));
            intent4.putExtra("headImg", studentUser.optString("headImg"));
            intent4.putExtra("yearObj", currentYear.toString());
            startActivity(intent4);
        }else if (vId == R.id.my_task_layout) {
            Intent intent5 = new Intent(context, TaskBankIndexActivity.class);
            // The task screen always opens at year position 0.
            intent5.putExtra("yearPosition", 0);
            startActivity(intent5);
        }else if (vId == R.id.my_overview_layout) {
            // Before the first student-index reply, a tap on the overview tile does nothing.
            if (studentUser == null)
                return;
            Intent intent6 = new Intent(context, OverViewStuIndexActivity.class);
            intent6.putExtra("userId", studentUser.optString("id"));
            intent6.putExtra("name", studentUser.optString("name"));
            intent6.putExtra("classNo", studentUser.optString("classNo"));
            intent6.putExtra("icon", studentUser.optString("headImg"));
            startActivity(intent6);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_stu_index);
        loadingLight = true;

        /*初始化控件*/
        if (!checkLoggedIn())
            return;

        // Defaults to false, so an intent without the extra builds the screen at once.
        widgetMode = getIntent().getBooleanExtra("isWidget", false);

        if (widgetMode) {
            requestWidgetConfig();
        } else {
            initView();

            initHeadView();
            initRecyclerView();
            // The header and list are created before any request is sent, so the first replies
            // have views to write into.
            refreshView.startRefresh();

            requestSchoolYears();
        }
    }
}
