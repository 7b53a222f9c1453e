/*
 * Shows one student's profile as a tabbed screen: a header built from student JSON passed in the
 * launch intent, and one FullListView per tab, stacked in contentView with only the selected one
 * visible. Tabs 0 and 1 each hold a WebView header that loads a server page built from the login
 * token, the student user id and the language. Tabs 2 and 3 list teacher memos and parents, which
 * are fetched through RequestParams.startTask with the tab index as the "tag_" value. Results come
 * back in onResultWithTag, which stores them in tabJsonArrays, where the adapters read them. A
 * memo can carry text plus up to maxPhotoCount photos; when photos are attached they go through
 * Base64UploadActivity first, and saveMemo runs only after that activity returns.
 */
package com.calberio.ai.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.SpaceItemDecoration;
import com.calberio.ai.message.AddNewMessageActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.config.ImageLoader2;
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
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every per-tab structure is indexed by tab position (0 to 3), so tabListViews, tabAdapters and
 * tabJsonArrays must stay the same length and in the same order.
 */
public class StudentProfileActivity extends BaseActivity {
    TabBarView tabBarView;
    /**
     * Filled in ascending tab order by createTabListView, which then reads back its own entry with
     * get(i).
     */
    ArrayList<BaseAdapter> tabAdapters;
    /**
     * Holds the last server array for each tab, or null until that tab has loaded; the adapters'
     * getCount and getView read this list directly.
     */
    ArrayList<JSONArray> tabJsonArrays;
    PictureDialog pictureDialog;

    ArrayList<FullListView> tabListViews;


    // 九宫格相关字段
    private RecyclerView photoRecycler;
    /**
     * Created in initPhotoRecycler, so onClick, onActivityResult and onResultWithTag depend on
     * that having run.
     */
    private MediaGridAdapter photoAdapter;
    private ArrayList<MediaBean> mediaList;

    /**
     * Caps the attached photos both in the grid adapter and in appendSelectedMedia, and sets the
     * gallery's selection mode from the slots that remain.
     */
    private int maxPhotoCount = 6;





    /**
     * The student is passed as a JSON string and parsed in initViews; tabIndex picks the tab that
     * initTabBar selects first.
     */
    public static Intent createIntent(Context context,String student,
                                      String student_user_id,
                                      int tabIndex
    ) {
        Intent intent = new Intent(context, StudentProfileActivity.class);
        intent.putExtra("studentObj", student);
        intent.putExtra("userid", student_user_id);
        intent.putExtra("tabIndex", tabIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain navbar, contentView, tab bar, bottom_view and recycler ids,
        // because initViews and initPhotoRecycler look them up without null checks.
        setContentView(R.layout.layout_attendance_record);
        // Builds the tabs and selects the first tab before the photo strip exists, so nothing
        // reached from the tab selection may touch photoRecycler or photoAdapter.
        initViews();
        initPhotoRecycler();
    }


    private void initViews() {
        // Tints the top bar and status padding with the attendance theme, then makes the title and
        // back icon light so they show on it.
        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));
        setTopPaddingHeight(getColor(R.color.attandence_theme));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);

        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.attendance_record));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);


        // A missing or malformed studentObj extra makes the constructor throw; the exception is
        // only printed, student stays null, and the title keeps its attendance-record text.
        JSONObject student = null;
        try {
            student = new JSONObject(getIntent().getStringExtra("studentObj"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The student header is only made visible and filled when the JSON parsed.
        if (student != null) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.student_profile));

            findViewById(R.id.layout_student).setVisibility(View.VISIBLE);
            ImageLoader2.loadImage(student.optString("head_img"), (ImageView) findViewById(R.id.image_avator), ImageLoader2.STYLE_HEAD);
            ((TextView) findViewById(R.id.text_name)).setText(student.optString("name"));
            // Prefers stu_classno and falls back to classno, so a student object with either key
            // shows a class.
            if (student.has("stu_classno")) {
                ((TextView) findViewById(R.id.text_class)).setText(student.optString("stu_classno"));
            } else {
                ((TextView) findViewById(R.id.text_class)).setText(student.optString("classno"));
            }
        }

        // The tab count comes from this string array; createTabListView builds content for
        // positions 0 to 3.
        String[] tabs = getResources().getStringArray(R.array.attendance_student_tab_names);
        tabAdapters = new ArrayList();
        tabJsonArrays = new ArrayList<>();
        tabListViews = new ArrayList<>();
        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentView);
        // Clears any views from the layout so that child index i matches tab index i, which
        // onItemSelected relies on to show one child.
        contentView.removeAllViews();
        for(int i=0; i<tabs.length; i++){
            FullListView listView = createTabListView(i);
            contentView.addView(listView);
            tabListViews.add(listView);
            // A null placeholder is added per tab so later set(index, …) calls in onResultWithTag
            // have a slot to replace.
            tabJsonArrays.add(null);
        }


        //tab切换
        initTabBar(tabs);

    }


    /**
     * Builds one tab's list: tabs 0 and 1 get a WebView header and an empty BaseListAdapter, tab 2
     * the memo adapter and tab 3 the parent adapter, each with a pull-to-refresh listener that
     * reloads that tab.
     */
    private FullListView createTabListView(int i){
        FullListView listView = new FullListView(this);
        //创建空状态列表
        ViewGroup noneView = (ViewGroup) View.inflate(this, R.layout.none_data, null);
        // Stays null for the list tabs, so finalWebView below is null for tabs 2 and 3 and only
        // used by tabs 0 and 1.
        View webview = null;


        ((ImageView) noneView.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
        ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.att_no_record));

        //创建子列表
        switch (i) {
            case 0:
                tabAdapters.add(new BaseListAdapter());

                // The query string comes out as
                // studentDetailUrl?token=T&stu_user_id=U&Accept-Language=L; loadTabUrl rebuilds
                // the same URL on refresh.
                String url = AppConfig.studentDetailUrl + "?";
                webview = createWebTabView(listView, url + "token=" + RequestParams.getInstance(this).getToken() + "&stu_user_id=" + getIntent().getStringExtra("userid")+
                        "&Accept-Language=" + RequestParams.getInstance(this).getLanguage());

                listView.addHeader(webview);

                break;
            case 1:
                // Same three parameters as tab 0 against profileAUrl, in a different order;
                // loadTabUrl uses yet another order, which does not change the values sent.
                String  url2 = AppConfig.profileAUrl +"?token="+RequestParams.getInstance(this).getToken()+"&stu_user_id="+getIntent().getStringExtra("userid")+
                        "&Accept-Language=" + RequestParams.getInstance(context).getLanguage();

                tabAdapters.add(new BaseListAdapter());
                webview = createWebTabView(listView, url2);
                // Only tab 1's WebView is reset to wrap its content height; tab 0 keeps the height
                // from the inflated layout until runJs changes it.
                webview.findViewById(R.id.webview_view).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                listView.addHeader(webview);
                break;
            case 2:
                // Only the two list tabs get the empty-state view; updateEmptyView later swaps its
                // text per task type.
                listView.setNoneView(noneView);

                tabAdapters.add(new TeacherMemoAdapter(context, i));

                break;
            case 3:
                listView.setNoneView(noneView);

                tabAdapters.add(new ParentListAdapter(context, i));

                break;
        }
        //设置适配器
        listView.setAdapter(tabAdapters.get(i));


        // The anonymous listener below needs effectively final copies of the loop index and the
        // WebView, hence these extra locals.
        View finalWebview = webview;
        WebView webView = null;
        if(finalWebview != null){
            webView = (WebView) finalWebview.findViewById(R.id.webview_view);

        }
        //设置监听，刷新数据
        int finalI = i;
        WebView finalWebView = webView;

        // onRefresh is the only callback used: web tabs reload their page, list tabs refetch from
        // the server, and the adapter is set again so the list rebinds.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                //下拉刷新数据
                switch (finalI) {
                    case 0:
                    case 1:
                        loadTabUrl(finalI, finalWebView);
                        break;
                    case 2:
                        loadMemoList(finalI);
                        break;
                    case 3:
                        loadParentList(finalI);
                        break;

                }
                listView.setAdapter(tabAdapters.get(finalI));
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onScrollStateChanged(int position) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        return listView;
    }

    /**
     * Inflates the WebView header, exposes WebJsInterface to page scripts as runAndroidJs, enables
     * JavaScript and DOM storage, and starts loading the URL at once.
     */
    private View createWebTabView(FullListView listView, String url) {
        // For tabs 0 and 1 no empty view was set before this call, so this is whatever
        // FullListView holds by default; it is hidden so it never covers the page.
        View noneView =listView.getNoneView();
        if(noneView != null){
            noneView.setVisibility(View.GONE);
        }

        View webview = View.inflate(this,R.layout.listcell_header_atte_webview,null);
        WebView webView = (WebView) webview.findViewById(R.id.webview_view);
        // The interface object keeps its own WebView reference, so runJs resizes exactly the view
        // that loaded the page.
        webView.addJavascriptInterface(new WebJsInterface(webView), "runAndroidJs");
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        settings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);

        settings.setJavaScriptEnabled(true); //支持js
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        settings.setPluginState(WebSettings.PluginState.ON);
        // The client handles certificate errors, in-page navigation and page completion for this
        // one WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Either dialog button calls cancel on the handler, so a page with a certificate
                // error is not loaded in either case.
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

            // Navigation requests are handled here: a localaccess link with type=openDiary opens a
            // native screen, and every other URL is loaded into this same WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(noneView != null){
                    noneView.setVisibility(View.GONE);
                }
                Uri uri = Uri.parse(url);
                String scheme = uri != null ? uri.getScheme() : null;
                // 网页通过 localaccess://?type=openDiary&id=... 打开日记详情
                if (scheme != null && scheme.equalsIgnoreCase("localaccess") && uri.getQueryParameterNames() != null) {
                    String type = uri.getQueryParameter("type");
                    if (type != null && type.equalsIgnoreCase("openDiary")) {
                        Intent intent = new Intent(context, DiaryDetailActivity.class);
                        intent.putExtra("id", uri.getQueryParameter("id"));
                        startActivity(intent);
                        return true;
                    }
                }
                // Loading the URL here and returning true keeps the page in this WebView instead
                // of handing it to another app.
                view.loadUrl(url);
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the pull-to-refresh started on this list, which is also how a refresh of a
                // web tab finishes.
                listView.stopRefresh();

                // Calls the page's is_Norecords function; the page can answer through
                // runAndroidJs.runJs, which resizes the WebView.
                webView.loadUrl("javascript:is_Norecords()");
                if(noneView != null){
                    noneView.setVisibility(View.GONE);
                }

            }


        });



        webView.loadUrl(url);
        return webview;
    }

    /**
     * Supplies tab labels, switches the visible list and bottom buttons on selection, and selects
     * the tab requested in the launch intent.
     */
    private void initTabBar(String[] tabs) {

        tabBarView = findViewById(R.id.attendance_tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {


            @Override
            public int getCount() {
                // A null array gives zero tabs instead of a NullPointerException.
                if(tabs == null){
                    return 0;
                }
                return tabs.length;
            }

            @Override
            public View getNormalView(int position, View convertView) {
                return bindTabView(convertView, position, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return bindTabView(convertView, position, true);
            }

            // Shared by the normal and selected callbacks; the only difference is whether the
            // underline is visible, and it gets 10dp side margins so it is narrower than the tab.
            private View bindTabView(View convertView, int position, boolean selected) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(context, R.layout.item_tab_line, null);
                }

                ((TextView) view.findViewById(R.id.text_name)).setTextColor(Color.parseColor("#363636"));
                ((TextView) view.findViewById(R.id.text_name)).setText(tabs[position]);
                View lineView = view.findViewById(R.id.line);
                lineView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                int space = DensityUtils.dp2px(context, 10);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
                lp.leftMargin = space;
                lp.rightMargin = space;
                lineView.setLayoutParams(lp);

                return view;
            }

            @Override
            public void onTabStateChanged(View currentView, boolean left) {
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Hides the empty state first so an old empty message doesn't show while the tab
                // reloads.
                tabListViews.get(position).setNoneViewVisibility( View.GONE);

                LinearLayout contentView = (LinearLayout)findViewById(R.id.contentView);
                // Relies on child i of contentView being tab i, as built in initViews.
                for(int i=0; i<contentView.getChildCount(); i++){
                    contentView.getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
                }

                View bottomView = findViewById(R.id.bottom_view);
                // Both bottom buttons are hidden first and then turned back on only for their own
                // tab: comment for memos (2), IM for parents (3).
                bottomView.findViewById(R.id.btn_comment).setVisibility(View.GONE);
                bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                JSONArray jsonArray = tabJsonArrays.get(position);
                if (position == 2) {
                    bottomView.findViewById(R.id.btn_comment).setVisibility(View.VISIBLE);
                    // Memos are fetched only when nothing is cached for this tab yet; otherwise
                    // the cached array is shown as is.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        loadMemoList(position);
                    }

                }else if(position == 3){
                    // Without cached parents the list is requested and IM stays hidden until the
                    // UserParents result turns it on; with cached parents IM is shown at once.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        loadParentList(position);

                        bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    } else {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                    }

                }

            }
        });

        // Defaults to the first tab when the extra is absent.
        int index = getIntent().getIntExtra("tabIndex", 0);
        tabBarView.selectTab(index);
    }


    /**
     * Dispatches clicks by view id: leave request, photo strip toggle, memo send and messaging the
     * student's parents.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_leave) {
            JSONObject userInfo = RequestParams.getInstance(this).getCurrentUser();
            JSONObject purviews = userInfo.optJSONObject("purviews");
            // Both the leave and leaveFuntion permissions must equal "1" (case-insensitive);
            // otherwise a notice is opened instead of the leave form.
            if (purviews != null
                    && purviews.optString("leave").equalsIgnoreCase("1")
                    && purviews.optString("leaveFuntion").equalsIgnoreCase("1")
            ) {
                startActivityForResult(new Intent(this, LeaveApplyActivity.class), 10023);
            } else {
                //您的学校暂未开启使用
                String text = getString(R.string.function_use_attendance);
                openNoticeLink(text);
            }
        }
        else if (id == R.id.comment_icon_image) {
            // The camera icon only toggles the photo strip's visibility; it does not clear photos
            // already picked.
            if (photoRecycler.getVisibility() == View.GONE) {
                photoRecycler.setVisibility(View.VISIBLE);
            } else {
                photoRecycler.setVisibility(View.GONE);
            }
        }else if (id == R.id.btn_reply ) {

            String memo = ((EditText) findViewById(R.id.comment_editText)).getText().toString().trim();
            // Sending needs text or at least one photo; the text is trimmed, so whitespace alone
            // counts as empty.
            if (memo.equalsIgnoreCase("") && getSelectedMedia().isEmpty()) {
                //please add a Note or Picture
                Toast.makeText(this, getString(R.string.atte_add_pic), Toast.LENGTH_SHORT).show();
                return;
            }
            // With photos attached the memo is not sent here; the upload page runs first and
            // onActivityResult calls saveMemo with the uploaded media.
            if (!getSelectedMedia().isEmpty()){
                openUploadPage();
                return ;
            }
            saveMemo(tabBarView.getCurrentPosition());
        }
        else if (id == R.id.btn_im) {
            // Uses the current tab's cached array, which is the parent list when the IM button is
            // visible on tab 3.
            JSONArray parents = tabJsonArrays.get(tabBarView.getCurrentPosition());
            if (parents == null || parents.length() == 0) {
                return;
            }
            JSONObject user = RequestParams.getInstance(this).loadUserInfo();
            int groups_id = user.optInt("school_groups_id");
            Intent intent = new Intent(this, AddNewMessageActivity.class);
            intent.putExtra("fromProfile", true);
            intent.putExtra("userIds", getIntent().getStringExtra("userid"));

            intent.putExtra("groups_id", groups_id);
            // The message screen gets the student's user id, the school group id and the number of
            // parents, not the parent list itself.
            intent.putExtra("parentNum", parents.length());

            startActivity(intent);
        }
    }

    /**
     * 提交
     */
    private void saveMemo(int tabPosition) {
        // Rereads the edit box at send time, so when photos were uploaded first the text is the
        // one present when the upload returned.
        String memo = ((EditText) findViewById(R.id.comment_editText)).getText().toString().trim();


        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<>();
        params.put("params_user_id", getIntent().getStringExtra("userid"));
        params.put("params_comment", memo);


        // The tab index travels as the tag so onResultWithTag knows which list receives the new
        // memo.
        params.put("tag_", tabPosition);

        // The image URLs are joined with a trailing comma, e.g. urls a and b give "a,b,"; each
        // bean's URL is expected to be set by the upload page.
        if (!getSelectedMedia().isEmpty()){
            Iterator iterator = getSelectedMedia().iterator();
            String imgs = "";
            while (iterator.hasNext()){
                MediaBean bean = (MediaBean) iterator.next();
                String img = bean.getUrl();
                imgs = imgs + img + ",";
            }
            params.put("params_imgs", imgs);

        }


        // The task type decides which branch of onResultWithTag handles the server reply.
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSaveMemo);

        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the upload page's result is handled; the leave form's 10023 result only reaches the
        // superclass.
        if (resultCode == RESULT_OK && requestCode == Base64UploadActivity.REQUEST_CODE) {
            ArrayList<MediaBean> mediaBeans = data.getParcelableArrayListExtra("mediaList");
            // Replaces the grid data with the beans returned by the upload page before saveMemo
            // reads their URLs.
            photoAdapter.setData(mediaBeans);

            saveMemo(tabBarView.getCurrentPosition());

        }


    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object obj, Object tag) {
        super.onResultWithTag(taskType, obj, tag);
        // The loading dialog is removed for every reply, success or error.
        removeDialog(DIALOG_LOADING);

        // A non-Integer tag, such as the memo id string from deletion, leaves type at 0.
        int type = 0;
        if (tag instanceof Integer) {
            type = (int) tag;
        }

        // On error the message is shown and the refresh on the tagged list is stopped; any
        // exception from that is ignored so the error dialog is still the outcome.
        if (obj instanceof Error) {
            showMessageDialog(((Error) obj).getMessage(), null,null);

            try {
                tabListViews.get(type).stopRefresh();
            }catch (Exception e){

            }
            return;
        }

        if(obj != null) {
            JSONObject result = null;
            if (obj instanceof JSONObject) {
                result = (JSONObject) obj;
            }

            switch (taskType) {
                case TaskType_UserParents:
                {

                if (result != null) {

                    // The parents array is cached for the tab, the list is redrawn, and the IM
                    // button follows whether any parent exists.
                    JSONArray jsonArray = result.optJSONArray("parents");
                    tabJsonArrays.set(type , jsonArray);

                    tabAdapters.get(type).notifyDataSetChanged();
                    tabListViews.get(type).stopRefresh();

                    View bottomView = findViewById(R.id.bottom_view);
                    if (jsonArray == null || jsonArray.length() == 0) {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    } else {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                    }

                    updateEmptyView(type, result.optJSONArray("parents"), taskType);

                }
                }
                break;

                // Stores and shows a leave list the same way, with its own empty text chosen in
                // updateEmptyView.
                case TaskType_AtteLeaveList:{
                    if (result != null) {
                        JSONArray jsonArray = result.optJSONArray("leaves");
                        tabJsonArrays.set(type , jsonArray);
                        tabAdapters.get(type).notifyDataSetChanged();
                        tabListViews.get(type).stopRefresh();
                        updateEmptyView(type, result.optJSONArray("leaves"), taskType);
                    }
                }break;
                case TaskType_AtteMemoList:{
                    if (result != null) {
                        // Replaces the cached memos; a missing "memos" key stores null, which
                        // getCount treats as zero rows.
                        tabJsonArrays.set(type , result.optJSONArray("memos"));
                        tabAdapters.get(type).notifyDataSetChanged();

                        tabListViews.get(type).stopRefresh();

                        updateEmptyView(type, result.optJSONArray("memos"), taskType);
                    }

                }break;

                case TaskType_AtteSaveMemo:
                {

                    // The keyboard and the edit box are cleared even when the reply carries no
                    // JSON.
                    DialogUtils.hideKeyboard(this);
                    ((EditText) findViewById(R.id.comment_editText)).setText("");
                    if (result != null) {
                        JSONArray jsonArray = tabJsonArrays.get(type);

                        // The first memo on an empty tab needs a new array because the slot may
                        // still hold the initial null.
                        if(jsonArray == null){
                            jsonArray = new JSONArray();
                        }
                        // Appends the server's copy of the new memo and scrolls to the last row so
                        // it comes into view.
                        jsonArray.put(result.optJSONObject("memo"));
                        tabJsonArrays.set(type , jsonArray);
                        int position = tabListViews.get(type).getPrototype().getCount()-1;
                        tabListViews.get(type).getPrototype().smoothScrollToPosition(position);
                    }
                    tabAdapters.get(type).notifyDataSetChanged();

                    // The photo strip is hidden and its data cleared so the next memo starts with
                    // no attachments.
                    photoRecycler.setVisibility(View.GONE);

                    photoAdapter.getData().clear();
                    photoAdapter.notifyDataSetChanged();


                    Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                }
                break;
                case TaskType_AtteDelMemo:
                {
                    // The tag holds the memo id here, so the list to edit is taken from the
                    // current tab instead.
                    int tabPosition = tabBarView.getCurrentPosition();

                    JSONArray jsonArray_before = tabJsonArrays.get(tabPosition);
                    JSONArray jsonArray = new JSONArray();
                    if (jsonArray_before != null && jsonArray_before.length() > 0) {
                        // Rebuilds the array without entries whose id equals the tag
                        // (case-insensitive), e.g. ids 7, 8, 9 with tag "8" leave 7 and 9.
                        for (int i = 0; i < jsonArray_before.length(); i++) {
                            JSONObject jsonObject = jsonArray_before.optJSONObject(i);
                            if(jsonObject != null &&
                                    !jsonObject.optString("id").equalsIgnoreCase(tag.toString())){
                                jsonArray.put(jsonObject);
                            }
                        }
                    }
                    tabJsonArrays.set(tabPosition,jsonArray);
                    tabAdapters.get(tabPosition).notifyDataSetChanged();

                    // Passes the memo-list type so an emptied list shows the memo wording.
                    updateEmptyView(tabPosition, jsonArray, ApiTask.TaskType.TaskType_AtteMemoList);
                }
                break;

            }
        }

    }

    /**
     * Shows the tab's empty view when the array is null or empty, otherwise hides it; the message
     * depends on the task type and the user type from RequestParams.
     */
    public void updateEmptyView(int type, JSONArray result, ApiTask.TaskType taskType){
        FullListView listView = tabListViews.get(type);
        if(result == null || result.length() <= 0) {
            String text = "";

            View noneView = (ViewGroup) listView.getNoneView();
            listView.setNoneViewVisibility( View.VISIBLE);

            if(noneView != null) {
                int userType = RequestParams.getInstance(this).getUserType();
                // The empty image is always hidden here, so only the text shows in this state.
                noneView.findViewById(R.id.image_none).setVisibility(View.GONE);

                switch (taskType) {
                    case TaskType_AtteMemoList:
                        // User type 1 gets the teacher memo wording, any other type the student
                        // wording.
                        if (userType == 1) {
                            text = getString(R.string.att_no_record_remark_teacher);
                        } else {
                            text = getString(R.string.att_no_record_remark_stu);
                        }
                        break;
                    case TaskType_AtteLeaveList:
                        // Only user type 3 gets a leave-specific text; other types fall through to
                        // the generic text below.
                        if (userType == 3) {
                            text = getString(R.string.att_no_record_remark_leave);
                        }
                        break;
                    case TaskType_UserParents:
                        text = getString(R.string.att_no_record_parents_teacher);
                        break;
                }

                // The generic "no record" text covers any case that left the text empty.
                if(text.equalsIgnoreCase("")){
                    text = getString(R.string.att_no_record);
                }
                ((TextView) noneView.findViewById(R.id.text_none)).setText(text);
            }
        } else {
            listView.setNoneViewVisibility(View.GONE);
        }
    }


    /**
     * Posts a file by path as a multipart task named with the current time in milliseconds, e.g.
     * 1700000000000.jpg, and uses the task type itself as the tag.
     */
    private void uploadImageFile(String path){
        HashMap<String, Object> params = new HashMap<>();
        ApiTask.TaskType uploadfile = ApiTask.TaskType.TaskType_Uploadfile;
        params.put("taskType",uploadfile);
        params.put("isPost", true);
        params.put("params_file", path);
        params.put("tag_", uploadfile);
        params.put("params_fileName", new Date().getTime()+".jpg");
        RequestParams.getInstance(this).startTask(params, this);
    }





    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the parents stored in tabJsonArrays at the adapter's tab position.
     */
    class ParentListAdapter extends BaseListAdapter{


        Context context;
        int position;
        public ParentListAdapter(Context context,int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        public int getCount() {
            // Returns 0 when nothing is cached or the position is out of range, so the list can be
            // shown before data arrives.
            if(tabJsonArrays != null && position < tabJsonArrays.size() && tabJsonArrays.get(position) != null)
                return tabJsonArrays.get(position).length();
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            if (v == null) {
                v = View.inflate(context, R.layout.listcell_parent, null);
            }
            // optJSONObject returns null for a non-object entry, in which case the row is returned
            // with whatever it showed before.
            JSONObject item = tabJsonArrays.get(position).optJSONObject(i);
            if(item != null) {

                ImageLoader2.loadImage(item.optString("head_img"), (ImageView) v.findViewById(R.id.user_header),ImageLoader2.STYLE_HEAD);
                ((TextView) v.findViewById(R.id.text_name)).setText(item.optString("name"));
                ((TextView) v.findViewById(R.id.text_phone)).setText(item.optString("phone"));

                TextView textView = ((TextView) v.findViewById(R.id.text_identity));
                // A main parent (ismaster "1") gets the icon and a suffix after the identity text;
                // other rows hide the icon but keep its space.
                if(item.optString("ismaster").equalsIgnoreCase("1")){
                    v.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                    textView.setText(identityText(item.optInt("type_name")) +  StudentProfileActivity.this.getString(R.string.atte_main_parent));
                } else {
                    v.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                    textView.setText(identityText(item.optInt("type_name")));
                }
            }
            return v;
        }

        /**
         * Maps type codes 1, 2 and 3 to father, mother and guardian; any other value, including 0
         * from a missing or non-numeric field, maps to other.
         */
        public String identityText(int type){
            if(type == 1){
                return StudentProfileActivity.this.getString(R.string.identify_father);

            } else if(type == 2){
                return StudentProfileActivity.this.getString(R.string.identify_mother);

            } else if(type == 3){
                return StudentProfileActivity.this.getString(R.string.identify_guardian);

            }
            return StudentProfileActivity.this.getString(R.string.identify_other);
        }
    }


    /**
     * Shows memos stored in tabJsonArrays at the adapter's tab position, with teacher avatar,
     * name, date, text, up to two rows of images and, for user type 1, a delete menu.
     */
    class TeacherMemoAdapter extends BaseListAdapter{


        Context context;
        int position;
        /**
         * Three images per row: bindImages fills the first row with up to three and
         * createImageView drops the left margin on every third index.
         */
        int columnCount = 3;  //必须

        public TeacherMemoAdapter(Context context,int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        public int getCount() {
            if(tabJsonArrays != null && position < tabJsonArrays.size() && tabJsonArrays.get(position) != null)
            return tabJsonArrays.get(position).length();
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            MemoViewHolder holder;
            // Views are found once per new row and kept in a MemoViewHolder tag, so recycled rows
            // skip findViewById.
            if (v == null) {
                v = View.inflate(context, R.layout.listcell_teacher_memo, null);
                holder = new MemoViewHolder();
                holder.avatarView = (ImageView) v.findViewById(R.id.image_avator);
                holder.selectView = v.findViewById(R.id.btn_select);
                holder.selectView.setVisibility(View.INVISIBLE);

                holder.nameView = (TextView) v.findViewById(R.id.text_name);
                holder.dateView = (TextView) v.findViewById(R.id.text_date);
                holder.contentView = (TextView) v.findViewById(R.id.text_content);
                v.setTag(holder);
            } else {
                holder = (MemoViewHolder) v.getTag();
            }

            JSONObject item = tabJsonArrays.get(position).optJSONObject(i);
            // Splitting "a,b," gives ["a","b"] because String.split drops trailing empty strings;
            // an empty imgs value gives [""], which bindImages treats as no images.
            String[] images = item != null ? item.optString("imgs").split(",") : null;
            if(item != null) {



                ImageLoader2.loadImage(item.optString("tea_head_img"), holder.avatarView,ImageLoader2.STYLE_HEAD);
                holder.nameView.setText(item.optString("tea_name"));
                holder.dateView.setText("");
                try {
                    // Keeps the first ten characters of create_time; a shorter value throws, and
                    // the date stays blank from the line above.
                    String date = item.optString("create_time").substring(0,10);
                    holder.dateView.setText(date);
                } catch (Exception e) {
                }
                holder.contentView.setText(item.optString("comment"));
            }

            // Only user type 1 gets the menu trigger that can delete a memo.
            if (RequestParams.getInstance(context).getUserType() == 1) {
                holder.selectView.setVisibility(View.VISIBLE);

                holder.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView deleteBtnView = createDeleteButton();
                        // A focusable 90x40dp popup, so a tap outside closes it; the transparent
                        // background lets the rounded button shape show.
                        PopupWindow popWindow = new PopupWindow(deleteBtnView, DensityUtils.dp2px(context, 90), DensityUtils.dp2px(context, 40), true);
                        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        deleteBtnView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                popWindow.dismiss();

                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> params = new HashMap<>();
                                // The memo id is sent both as the parameter and as the tag, so the
                                // delete reply can remove the matching entry from the cache.
                                params.put("params_id", item.optString("id"));
                                params.put("tag_", item.optString("id"));
                                params.put("taskType", ApiTask.TaskType.TaskType_AtteDelMemo);
                                RequestParams.getInstance(context).startTask(params, StudentProfileActivity.this);
                            }
                        });
                        popWindow.showAsDropDown(v);
                    }
                });
            }

            // Gives each row a white background with a corner radius of 3.
            v.findViewById(R.id.bg_view).setBackground(DrawableUtils.createRoundedBackground(StudentProfileActivity.this.context, Color.WHITE, 3));

            JSONArray list = new JSONArray();
            list.put(null);
            list.put(null);
            // Images are rebuilt on every bind because recycled rows may still hold the previous
            // memo's thumbnails.
            bindImages( v,  images);

            return v;
        }

        /**
         * Caches one row's views so getView can rebind a recycled row without looking them up
         * again.
         */
        class MemoViewHolder {
            ImageView avatarView;
            View selectView;
            TextView nameView;
            TextView dateView;
            TextView contentView;
        }




        /**
         * Builds the 16sp "Delete" label used inside the popup, with a rounded, bordered
         * background.
         */
        private TextView createDeleteButton() {

            TextView deleteBtnView = new TextView(context);
            deleteBtnView.setTextSize(16);
            deleteBtnView.setText(StudentProfileActivity.this.getString(R.string.delete));
            deleteBtnView.setBackgroundDrawable(createPressedBackground(context, Color.WHITE, Color.parseColor("#cccccc")));
            deleteBtnView.setTextColor(Color.parseColor("#363636"));
            deleteBtnView.setPadding(DensityUtils.dp2px(context, 20), DensityUtils.dp2px(context, 10), DensityUtils.dp2px(context, 20), 0);

            return deleteBtnView;

        }

        /**
         * Only the enabled state is registered, with a white fill, 4dp corners and pressedColor
         * used as a 1dp border.
         */
        private StateListDrawable createPressedBackground(Context context, int normalColor, int pressedColor) {
            int radius = DensityUtils.dp2px(context, 4);
            StateListDrawable drawable = new StateListDrawable();
            float[] rids = {radius, radius, radius, radius, radius, radius, radius, radius};
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(normalColor);
            normalDrawable.setCornerRadii(rids);
            normalDrawable.setStroke(DensityUtils.dp2px(context, 1), pressedColor);
            drawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
            return drawable;
        }


        /**
         * Clears and hides both image rows, then fills row one with images 0 to 2 and row two with
         * every image from index 3 on.
         */
        private void bindImages(View v, String[] images) {

            LinearLayout imageGroup1 = (LinearLayout) v.findViewById(R.id.image_list_view1);
            LinearLayout imageGroup2 = (LinearLayout) v.findViewById(R.id.image_list_view2);
            imageGroup1.removeAllViews();
            imageGroup2.removeAllViews();
            imageGroup1.setVisibility(View.GONE);
            imageGroup2.setVisibility(View.GONE);
            // Nothing is shown when the memo had no images, which split reports as a single empty
            // string.
            if(images == null || images.length == 0 || images[0].equalsIgnoreCase("")){
                return;
            }


            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            // Thumbnail side is 180/750 of the screen width minus 20dp of gaps; on a 1080px screen
            // at density 3 that is 259 - 60 = 199px.
            int wh = screenWidth * 180 / 750 - DensityUtils.dp2px(context, 10 * (columnCount -1));

            int length1 = images == null ? 0 : (images.length > columnCount ? columnCount : images.length);
            for (int i = 0; i < length1; i++) {
                imageGroup1.setVisibility(View.VISIBLE);
                ImageView imageView = createImageView(i, wh, wh);
                ImageLoader2.loadImage(images[i], imageView);
                imageGroup1.addView(imageView);

                int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each thumbnail opens the viewer at its own index with the memo's full
                        // URL list, so swiping moves through all of that memo's images.
                        ImageViewerPopup imageViewerPopup = new ImageViewerPopup(context, finalI);
                        imageViewerPopup.setUrls(images);
                        imageViewerPopup.show(v);
                    }
                });
            }
            if (images != null && images.length > columnCount) {
                imageGroup2.setVisibility(View.VISIBLE);

                for (int i = columnCount; i < images.length; i++) {
                    ImageView imageView = createImageView(i, wh, wh);
                    ImageLoader2.loadImage(images[i], imageView);
                    imageGroup2.addView(imageView);

                    int finalI = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageViewerPopup imageViewerPopup = new ImageViewerPopup(context, finalI);
                            imageViewerPopup.setUrls(images);
                            imageViewerPopup.show(v);
                        }
                    });
                }
            }
        }

    /**
     * Gives a thumbnail a fixed size with center crop; indices divisible by three (0, 3, 6…) get
     * no left margin, so each row starts flush.
     */
    private ImageView createImageView(int i, int w, int h) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);

        ImageView imageView = new ImageView(context);
        if (i % columnCount != 0) {
            lp.leftMargin = DensityUtils.dp2px(context, 10);
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(lp);
        return imageView;
    }

    }



    /**
     * 老师留言
     *
     * @param tabPosition
     */
    private void loadMemoList(int tabPosition) {
        // Shows the refresh indicator first; the matching stopRefresh happens when the reply or
        // error arrives.
        tabListViews.get(tabPosition).startRefresh();

        HashMap<String, Object> params = new HashMap<>();
        // The tab index as tag routes the memo list into this tab's slot in onResultWithTag.
        params.put("tag_", tabPosition);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteMemoList);
        params.put("params_user_id", getIntent().getStringExtra("userid"));
        RequestParams.getInstance(context).startTask(params, this);
    }




    /**
     * Rebuilds the tab's page URL with the current token and language and reloads it into the
     * given WebView; positions other than 0 and 1 load an empty string.
     */
    private void loadTabUrl(int position, WebView webView){
        String url = "";
        if(position == 0) {
            String student_user_id = getIntent().getStringExtra("userid");
            url = AppConfig.studentDetailUrl + "?";
            url += "token=" + RequestParams.getInstance(this).getToken() + "&stu_user_id=" + student_user_id +
                    "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
        }else if(position == 1){
            url = AppConfig.profileAUrl + "?stu_user_id=" + getIntent().getStringExtra("userid") + "&token=" + RequestParams.getInstance(this).getToken()+
            "&Accept-Language=" + RequestParams.getInstance(context).getLanguage();
        }
        webView.loadUrl(url);
    }

    /**
     * 归属家长
     *
     * @param tabPosition
     */
    private void loadParentList(int tabPosition) {
        tabListViews.get(tabPosition).startRefresh();

        // The request parameters for the parent list come from RequestParams.userParentsParams;
        // only the tab tag is added here.
        HashMap<String, Object> hashMap = RequestParams.userParentsParams(getIntent().getStringExtra("userid"));
        hashMap.put("tag_", tabPosition);
        RequestParams.getInstance(context).startTask(hashMap, this);

    }

    //选择九宫格图片


    private void initPhotoRecycler() {
        // Sets up the horizontal strip of photos attached to a new memo, with a trailing add
        // button handled by MediaGridAdapter.
        photoRecycler = findViewById(R.id.recycler);

        photoRecycler.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        // 禁用动画，避免刷新闪烁
        RecyclerView.ItemAnimator animator = photoRecycler.getItemAnimator();
        // Change animations are turned off so notifyDataSetChanged doesn't make the thumbnails
        // flicker.
        if (animator != null) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // 图片间距
        int spacing = DensityUtils.dp2px(context, 8);
        photoRecycler.addItemDecoration(new SpaceItemDecoration(spacing));

        // 图片列表
        mediaList = new ArrayList<>();



        photoAdapter = new MediaGridAdapter(context, mediaList);
        photoAdapter.setMaxCount(maxPhotoCount);
        photoAdapter.setMode(7);
        // Each cell is a quarter of the screen width.
        photoAdapter.setSizeOptions(true, ScreenUtils.getScreenWidth(this) / 4);

        photoRecycler.setAdapter(photoAdapter);

        // 点击事件：点“+”选择图片 / 点图片预览
        photoAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                showPictureDialog();
            }

            // Tapping a thumbnail opens the full-screen viewer in edit mode over all selected
            // media, starting at the tapped position.
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                ArrayList<MediaBean> beans = getSelectedMedia();
                intent.putParcelableArrayListExtra("mediaList", beans);
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    /**
     * 拍照
     */
    private void openCamera() {
        // Takes one photo with the camera and appends it through appendSelectedMedia, which
        // enforces the photo limit.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())// 单独拍照功能
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Returns the adapter's data list, or a new empty list when the adapter has none, so callers
     * can test isEmpty without a null check.
     */
    public ArrayList<MediaBean> getSelectedMedia() {
        if (photoAdapter.getData() == null) {
            return new ArrayList<>();
        }
        return photoAdapter.getData();
    }


    /**
     * 选择图片
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxPhotoCount - photoAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 追加选中的图片到适配器
     */
    private void appendSelectedMedia(ArrayList<LocalMedia> medias) {
        List<MediaBean> firstMediaBeans = new ArrayList<>();
        // Stops once existing plus new items reach maxPhotoCount, e.g. 4 already attached and 3
        // picked adds only 2.
        for (int i = 0; i < medias.size() && photoAdapter.getData().size() + firstMediaBeans.size() < maxPhotoCount; i++) {
            LocalMedia localMedia = medias.get(i);
            if (PictureMimeType.isHasVideo(localMedia.getMimeType()) || PictureMimeType.isHasImage(localMedia.getMimeType())) {
                // Videos get type 2 and images type 1, with the duration formatted for display.
                int type = PictureMimeType.isHasVideo(localMedia.getMimeType()) ? 2 : 1;

                MediaBean mediaBean = new MediaBean();
                mediaBean.setLocalMedia(localMedia);

                mediaBean.setType(type);
                mediaBean.setFileName(localMedia.getFileName());
                mediaBean.setDuration(DateUtils.formatDurationTime(localMedia.getDuration()));
                firstMediaBeans.add(mediaBean);

            } else {
                // Any item that is neither image nor video ends the method before addAll, so none
                // of the batch is added.
                return;
            }
        }
        photoAdapter.getData().addAll(firstMediaBeans);
        photoAdapter.notifyDataSetChanged();
    }

    private void showPictureDialog() {

        // The dialog is built once and reused on later taps of the add button.
        if(pictureDialog == null){
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int id) {
                    if (id == R.id.dialog_item1) {
                        openCamera();
                    } else if (id == R.id.dialog_item2) {
                        openGallery();
                    } else if (id == R.id.dialog_item3) {
                        pictureDialog.dismiss();
                    }
                }
            });
        }

        pictureDialog.show();
    }


    /**
     * Lets page scripts resize the WebView they run in by calling runAndroidJs.runJs.
     */
    class WebJsInterface {
        WebView webView;
        public WebJsInterface(WebView web) {
            this.webView = web;
        }
        @JavascriptInterface
        public void runJs(String isNoRecord) {
            System.out.println("=====isNoRecord>"+isNoRecord);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "2" sets the WebView height to the screen height minus 100dp; any other
                    // value makes it match its parent.
                    if("2".equalsIgnoreCase(isNoRecord)){
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        layoutParams.height = getWindowManager().getDefaultDisplay().getHeight() - DensityUtils.dp2px(context, 100);
                        webView.setLayoutParams(layoutParams);
                    }else{
                        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    }
                }
            });
        }
    }

    /**
     * Sends the selected media to the upload page and waits for its result under
     * Base64UploadActivity.REQUEST_CODE, which onActivityResult turns into saveMemo.
     */
    private void openUploadPage(){
        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("mediaList", getSelectedMedia());
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

}
