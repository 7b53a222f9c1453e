/*
 * A screen with two modes, chosen by the "activityType" extra: mode 1 builds a record view with
 * one list per tab (embedded web pages, memos, leaves or parents), and mode 2 builds a roll-call
 * view of a class's or group's students with status tabs, search, bulk set and reset, and a
 * confirm button. Every server call goes through RequestParams.startTask with a "tag_" value, and
 * onResultWithTag uses that tag to decide where the reply is stored: a tab position, one student,
 * a batch of students, or a memo id. Roll-call state lives in allStudents, shownStudents and
 * counts, while record mode keeps three parallel lists indexed by tab position. Memo photos pass
 * through the shared PhotoUtils lists: they are decoded on a worker thread, uploaded one at a
 * time, and then saved with the memo text.
 */
package com.calberio.ai.attendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.AddNewMessageActivity;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoAlbumActivity;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.takepictures.Camera;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.TipsDialog;
import com.calberio.ai.widget.dialog.AtteDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 考勤管理的考勤，对某个班级的学生考勤 */
public class AttendanceActivity extends BaseActivity {
    /**
     * Tab indices for record mode. Of these, only TAB_MEMO is read here: the memo-delete result
     * uses it to find the memo list, because that reply's tag is a memo id rather than a tab
     * position.
     */
    public static final int TAB_ATTENDANCE = 0;
    public static final int TAB_LEAVE = 1;
    public static final int TAB_MEMO = 2;

    /**
     * Roll-call tab bar, or the record tab bar in mode 1, since setupRecordTabs assigns the same
     * field. Tab positions line up with the keys in getTabCountText.
     */
    TabBarView tabBar;
    /**
     * Last status tab the user picked (never 0). The summary-tab click handler uses it to restore
     * that selection.
     */
    int selectedTab;
    String[] tabNames;
    /**
     * Roll-call list and its AttendanceAdapter, set only by setupListView, so both stay null in
     * record mode. onResultWithTag checks listView before stopping it.
     */
    FullListView listView;
    BaseAdapter listAdapter;
    /**
     * allStudents holds the last student list from the server. shownStudents is either that same
     * array or a filtered array holding the same JSONObject instances, so a field written to a
     * student through one is seen through the other.
     */
    JSONArray allStudents, shownStudents;
    /**
     * The "nums" object from the latest list or save reply. getTabCountText reads one key per tab
     * from it.
     */
    JSONObject counts;

    /**
     * Parallel lists indexed by record-tab position, filled in order by setupRecordLayout.
     * tabDataLists starts with a null slot per tab, and the adapters read their slot each time
     * they draw, so replacing a slot and calling notifyDataSetChanged is enough to refresh a tab.
     */
    ArrayList<BaseAdapter> adapters;
    ArrayList<JSONArray> tabDataLists;
    ArrayList<FullListView> tabListViews;

    /**
     * User type from RequestParams. Value 1 makes the record screen work on the student named by
     * the "userid" extra; any other value uses the signed-in user's own id.
     */
    int userType5;

    /**
     * Created on the first showPhotoPicker call and reused afterwards.
     */
    PictureDialog pictureDialog;

    /**
     * Built once by showSubmitSuccess and replayed on every successful save.
     */
    TranslateAnimation submitAnimation;
    /**
     * Thumbnail row of picked photos, looked up lazily by refreshImageViews.
     */
    LinearLayout imageListLayout;
    int defaultStatus = 2;
    /**
     * Reset to false each time the success banner animation starts.
     */
    boolean animationEnded = false;
    // Students shown side by side in one list row (AttendanceAdapter).
    int statusMode = 4;


    /**
     * Returns null when there are no students, allStudents itself for a blank query, and otherwise
     * a new array holding name matches first, then class-number matches. Example: for query "3",
     * student A (name "Tom3", classno "3") and student B (name "Ann", classno "13") give [A, B],
     * with A listed once.
     */
    private JSONArray filterStudents(String searchString) {
        if (allStudents == null || allStudents.length() == 0) {
            return null;
        }
        // Only the query is lowercased here; each field is lowercased at comparison time, so
        // matching ignores case. Leading and trailing spaces stay in the query, and the trim below
        // only decides whether it counts as blank.
        searchString = searchString.toLowerCase();

        // A query of only spaces hands back the live allStudents array itself, not a copy.
        if (searchString.trim().equalsIgnoreCase("")) {
            return allStudents;
        }
        JSONArray ret = new JSONArray();
        // Ids already added. A student whose name and class number both match stays at the
        // position of its name match and is not added twice.
        ArrayList<String> idList = new ArrayList<String>();
        // name matches first, then class-number matches not already listed
        for (int i = 0; i < allStudents.length(); i++) {
            JSONObject stu = allStudents.optJSONObject(i);
            if (stu != null && stu.optString("name").toLowerCase().contains(searchString)) {
                ret.put(stu);
                idList.add(stu.optString("id"));
            }
        }
        for (int i = 0; i < allStudents.length(); i++) {
            JSONObject stu = allStudents.optJSONObject(i);
            if (stu != null && stu.optString("classno").toLowerCase().contains(searchString) && !idList.contains(stu.optString("id"))) {
                ret.put(stu);
                idList.add(stu.optString("id"));
            }
        }
        return ret;
    }

    /**
     * Sets every visible (filtered) student's result to "0". With showDetail true and at least one
     * result already set, a reset confirmation comes first and re-enters with false, so the user
     * sees two dialogs; otherwise only the change-status confirmation is shown.
     */
    public void resetAllAttendance(boolean showDetail) {
        // Nothing to reset when the visible list is empty or not loaded yet.
        if (shownStudents == null || shownStudents.length() == 0) {
            return;
        }

        // hasAnyResult counts a student as marked when its result is neither "" nor "0".
        if (showDetail && hasAnyResult()) {
            CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.atte_reset_all));
            dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                @Override
                public void onClick() {
                    resetAllAttendance(false);
                }
            });
            dialog.showCentered();
        } else {
            CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm),
                    getString(R.string.cancel), getString(R.string.atte_change_status));
            dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                @Override
                public void onClick() {
                    // attes is the payload sent to the server, holding only id and result.
                    // itemArray holds full student copies and becomes the request tag, so
                    // onResultWithTag takes its JSONArray branch and merges the results back.
                    JSONArray attes = new JSONArray();
                    JSONArray itemArray = new JSONArray();
                    for (int i = 0; i < shownStudents.length(); i++) {
                        JSONObject stu = shownStudents.optJSONObject(i);
                        if (stu != null) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("result", "0");
                                obj.put("id", stu.optString("id"));
                                // Copying through toString keeps the live student objects
                                // unchanged until the server accepts the save.
                                JSONObject item = new JSONObject(stu.toString());
                                item.put("result", obj.optString("result"));
                                item.put("id", stu.optString("id"));
                                itemArray.put(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            attes.put(obj);
                        }
                    }

                    saveAttendance(true, itemArray, attes);
                }
            });
            dialog.showCentered();
        }


    }



    /**
     * Builds the list for record tab "position". With userType5 1 the tabs are: 0
     * attendance-record page for the given student, 1 student-detail page, 2 memos, 3 parents.
     * Otherwise they are: 0 the user's own record page, 1 leaves, 2 memos. Each branch appends one
     * adapter, and because setupRecordLayout calls this for 0, 1, 2 in order,
     * adapters.get(position) finds the one just added.
     */
    private FullListView createTabListView(final int position) {
        final FullListView listView = new FullListView(this);

        // Empty-state view, attached only to the list-based tabs. Web tabs show their content in a
        // header instead.
        View emptyView = View.inflate(this, R.layout.none_data, null);
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.image_none);
        imageView.setImageResource(R.drawable.replyslip_no_content_icon);
        TextView textView = (TextView) emptyView.findViewById(R.id.text_none);
        textView.setText(getString(R.string.att_no_record));

        View header = null;
        if (userType5 == 1) {
            switch (position) {
                case 0:
                    // Web tabs still get an adapter so the list has something to wrap while the
                    // WebView header holds the actual content.
                    BaseListAdapter adapter = new BaseListAdapter();
                    adapters.add(adapter);
                    // Record page URL: token, the "userid" extra as stu_user_id, and the app
                    // language, all as query parameters.
                    String url = AppConfig.ATTENDANCE_RECORD_URL + "?";
                    url += "token="+ RequestParams.getInstance(this).getToken()
                            + "&stu_user_id=" + getIntent().getStringExtra("userid")+ "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
                    header = createWebListView(listView, url);
                    listView.addHeaderView(header);
                    break;
                case 1:
                    adapter = new BaseListAdapter();
                    adapters.add(adapter);
                    url = AppConfig.STUDENT_DETAIL_URL + "?stu_user_id=" + getIntent().getStringExtra("userid")+ "&Accept-Language=" + RequestParams.getInstance(context).getLanguage();
                    header = createWebListView(listView, url);
                    // The detail page's WebView height is set to wrap its content. The record page
                    // keeps the layout's size until WebJsBridge.runJs resizes it.
                    View view = header.findViewById(R.id.webview_view);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    listView.addHeaderView(header);
                    break;
                case 2:
                    listView.setNoneView(emptyView);
                    adapter = new MemoAdapter(this, position);
                    adapters.add(adapter);
                    break;
                case 3:
                    listView.setNoneView(emptyView);
                    adapter = new ParentAdapter(this, position);
                    adapters.add(adapter);
            }
            listView.setAdapter(adapters.get(position));
        }
        else {
            switch (position) {
                case 0:
                    String url = AppConfig.ATTENDANCE_RECORD_URL + "?";

                    url += "token="+ RequestParams.getInstance(this).getToken()
                            + "&stu_user_id=" + RequestParams.getInstance(this).getUserId();
                    header = createWebListView(listView, url);
                    listView.addHeaderView(header);
                    BaseListAdapter adapter = new BaseListAdapter();
                    adapters.add(adapter);
                    break;

                case 1:

                    listView.setNoneView(emptyView);
                    adapter = new LeaveAdapter(this, position);
                    adapters.add(adapter);
                    break;
                case 2:
                    listView.setNoneView(emptyView);
                    adapter = new MemoAdapter(this, position);
                    adapters.add(adapter);
            }
            listView.setAdapter(adapters.get(position));
        }

        // The header's WebView is captured for the refresh listener. It stays null on list tabs,
        // whose refresh branches never call loadWebPage.
        WebView webview = null;
        if (header != null) {
            webview = (WebView) header.findViewById(R.id.webview_view);
        }

        final WebView finalWebview = webview;

        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh re-runs this tab's loader. Web tabs reload their page; list tabs
                // send a new request whose reply replaces their slot in tabDataLists.
                if (userType5 == 1) {
                    switch (position) {
                        case 0:
                        case 1:
                            loadWebPage(position, finalWebview);
                            break;
                        case 2:
                            loadMemoList(position);
                            break;
                        case 3:
                            loadStudentAttendance(position);
                            break;
                    }
                    listView.setAdapter(adapters.get(position));
                } else {

                    switch (position) {
                        case 0:
                            loadWebPage(position, finalWebview);
                            // The page draws its own empty message, so the list's empty view is
                            // hidden.
                            listView.setNoneViewVisibility(View.GONE);
                            break;
                        case 1:

                            // May return without a request when the user lacks the leave
                            // permission; the tab then shows the no-permission text.
                            loadLeaveList(position, RequestParams.getInstance(AttendanceActivity.this).getUserId());
                            break;
                        case 2:
                            loadMemoList(position);
                    }
                    listView.setAdapter(adapters.get(position));
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScroll(int i) {

            }
        });
        return listView;
    }

    /**
     * Inflates a header holding a WebView, exposes WebJsBridge to the page as "runAndroidJs",
     * enables JavaScript and DOM storage, and starts loading url. When a page finishes, the list
     * spinner stops and the page's is_Norecords function is called; WebJsBridge.runJs then resizes
     * the view when the page calls it.
     */
    private View createWebListView(final FullListView listView, String url) {
        // The list's empty view is hidden here, on every navigation, and on every page finish, so
        // the hint never covers web content.
        final View noneView = listView.getNoneView();
        if (noneView != null) {
            noneView.setVisibility(View.GONE);
        }
        View header = View.inflate(this, R.layout.listcell_header_atte_webview, null);
        final WebView webView = (WebView) header.findViewById(R.id.webview_view);
        webView.addJavascriptInterface(new WebJsBridge(webView), "runAndroidJs");
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // certificate errors are handled by the platform, which cancels the load
                super.onReceivedSslError(view, handler, error);
            }

            // The localaccess openDiary link is turned into an in-app diary screen. Every other
            // URL is loaded into this same WebView, and returning true keeps navigation inside it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                if (noneView != null) {
                    noneView.setVisibility(View.GONE);
                }
                Uri uri = Uri.parse(loadUrl);
                String scheme = uri != null ? uri.getScheme() : null;
                // localaccess://...?type=openDiary&id=... opens a diary in the app
                if (scheme != null && scheme.equalsIgnoreCase("localaccess") && uri.getQueryParameterNames() != null) {
                    String type = uri.getQueryParameter("type");
                    if (type != null && type.equalsIgnoreCase("openDiary")) {
                        Intent intent = new Intent(context, DiaryDetailActivity.class);
                        intent.putExtra("id", uri.getQueryParameter("id"));
                        startActivity(intent);
                        return true;
                    }
                }
                view.loadUrl(loadUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String loadUrl) {
                super.onPageFinished(view, loadUrl);
                // Ends the pull-to-refresh state that loadWebPage's reload started.
                listView.stopLoading();
                webView.loadUrl("javascript:is_Norecords()");
                if (noneView != null) {
                    noneView.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url);
        return header;
    }

    /**
     * Rebuilds the tab's page URL from the same extras and user data used at creation and reloads
     * it into the header WebView. Positions with no page leave url as "".
     */
    private void loadWebPage(int position, WebView finalWebview) {
        String url = "";
        if (userType5 == 1) {
            if (position == 0) {
                String userid = getIntent().getStringExtra("userid");
                url = AppConfig.ATTENDANCE_RECORD_URL + "?";
                url += "token="+ RequestParams.getInstance(this).getToken()
                        + "&stu_user_id=" + userid;
            }else if(position == 1){
                url = AppConfig.STUDENT_DETAIL_URL + "?stu_user_id=" + getIntent().getStringExtra("userid")+ "&Accept-Language=" + RequestParams.getInstance(context).getLanguage();
            }
        }else{
            if (position == 0) {
                String userid = RequestParams.getInstance(this).getUserId();
                url = AppConfig.ATTENDANCE_RECORD_URL + "?";
                url += "token="+ RequestParams.getInstance(this).getToken()
                        + "&stu_user_id=" + userid;
            }
        }
        finalWebview.loadUrl(url);
    }

    /**
     * Tag "tag_" is the tab position, so the memos reply is stored in that tab's slot. The memos
     * belong to the signed-in user, or to the "userid" student when userType5 is 1.
     */
    private void loadMemoList(int position) {
        tabListViews.get(position).startLoading();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tag_", position);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteMemoList);
        if (userType5 != 1) {
            params.put("params_user_id", RequestParams.getInstance(this).getUserId());
        } else {
            params.put("params_user_id", getIntent().getStringExtra("userid"));
        }
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * The tag comes back unchanged in onResultWithTag: a JSONObject means one student's save (from
     * queueOrSave), and a JSONArray means a batch. The group id is sent only when childType isn't
     * 1. Queued saves pass withLoading false so no modal dialog appears.
     */
    private void saveAttendance(boolean withLoading, Object tag, JSONArray attes) {
        if (withLoading) {
            showLoading(DIALOG_LOADING);
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_attes", attes.toString());
        params.put("tag_", tag);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSave);
        if (childType != 1) {
            params.put("params_groupId", getIntent().getStringExtra("classId"));
        }
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Users other than type 1 need purviews.leaveFuntion equal to "1". Without it, the tab shows
     * the no-permission text, its spinner stops, and no request is sent.
     */
    private void loadLeaveList(int position, String userId) {
        if (userType5 != 1) {
            JSONObject purviews = RequestParams.getInstance(this).getCurrentUser().optJSONObject("purviews");
            if (purviews == null || !purviews.optString("leaveFuntion").equalsIgnoreCase("1")) {
                showNoPermission(position);
                tabListViews.get(position).stopLoading();
                return;
            }
        }
        tabListViews.get(position).startLoading();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_user_id", userId);
        params.put("tag_", position);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteLeaveList);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Requests the parents list through RequestParams.buildUserParentsParams, for the "userid"
     * student when userType5 is 1 and for the signed-in user otherwise. The tab-position tag makes
     * onResultWithTag store the "parents" array in this tab's slot for ParentAdapter.
     */
    private void loadStudentAttendance(int position) {
        tabListViews.get(position).startLoading();
        String userId = getIntent().getStringExtra("userid");
        HashMap<String, Object> params = RequestParams.buildUserParentsParams(userType5 != 1 ? RequestParams.getInstance(this).getUserId() : userId);
        params.put("tag_", position);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Reuses the tab's empty view to show the permission text, with its image hidden.
     */
    private void showNoPermission(int position) {
        FullListView view = tabListViews.get(position);
        view.setNoneViewVisibility(View.VISIBLE);
        View noneView = (ViewGroup) view.getNoneView();
        noneView.findViewById(R.id.image_none).setVisibility(View.GONE);
        noneView.setVisibility(View.VISIBLE);
        ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.function_use_attendance));
    }


    /**
     * Roll-call tab bar. Tab 0 is a summary showing the total, and tabs 1 to 5 are statuses whose
     * counts come from getTabCountText. Each selection also relabels the bulk-set button, and tab
     * 1 is selected at the start.
     */
    private void setupTabBar() {
        tabNames = getResources().getStringArray(R.array.attendance_tab_names);

        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getSelectedView(int position, View reuseView) {
                return createTabView(reuseView, position, true);
            }

            @Override
            public View getNormalView(int position, View reuseView) {
                return createTabView(reuseView, position, false);
            }

            @Override
            public int getCount() {
                if (tabNames == null) {
                    return 0;
                }
                return tabNames.length;
            }

            private View createTabView(View reuseView, int position, boolean selected) {
                if (reuseView == null) {
                    reuseView = View.inflate(AttendanceActivity.this, R.layout.attendance_tab_teacher, null);
                }

                TextView name = (TextView) reuseView.findViewById(R.id.text_tab_name);
                name.setText(tabNames[position]);

                TextView num = (TextView) reuseView.findViewById(R.id.text_num);
                reuseView.findViewById(R.id.on_view).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                if (position == 0) {
                    int color = Color.parseColor("#4A90E3");
                    num.setTextColor(color);
                    reuseView.findViewById(R.id.on_view).setBackgroundColor(color);
                } else {
                    // Status tabs take their color from MOOD_COLORS[position - 1], so tab 1 uses
                    // the first color, and that array needs at least tabNames.length - 1 entries.
                    int color = DiaryCellFactory.MOOD_COLORS[position - 1];
                    num.setTextColor(color);
                    reuseView.findViewById(R.id.on_view).setBackgroundColor(color);
                }
                num.setText(getTabCountText(position));

                // The summary tab keeps the same light background whether selected or not. Status
                // tabs turn white only while selected.
                if (position == 0) {
                    reuseView.setBackgroundColor(Color.parseColor("#E4F1FF"));
                } else {
                    if (selected) {
                        reuseView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    } else {
                        reuseView.setBackgroundColor(Color.parseColor("#F7F7F7"));
                    }
                }

                return reuseView;
            }

            @Override
            public void onTabStateChanged(View view, boolean selected) {

            }
        });

        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping the summary tab re-selects the last chosen status tab, or tab 1 if none
                // was chosen yet.
                if (position != 0) {
                    selectedTab = position;
                }

                // the first tab is only a summary and cannot stay selected
                if (position == 0) {
                    tabBar.clearSelection();
                    tabBar.selectTab(selectedTab == 0 ? 1 : selectedTab);
                }
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Only the roll-call mode relabels the bulk button. In a Chinese locale the
                // lowercased tab name is appended to the button text; otherwise the plain text is
                // shown.
                if (activityType == 2) {
                    String text = getString(R.string.all_reset);
                    TextView view = (TextView) findViewById(R.id.text_all_reset);
                    if (RequestParams.isChineseLocale(AttendanceActivity.this)) {
                        view.setText(text + tabNames[position].toLowerCase());
                    }else{
                        view.setText(text);
                    }
                }
            }

        });

        tabBar.selectTab(1);
    }

    /**
     * Mode from the "activityType" extra: 1 builds the record view, 2 the roll-call view.
     */
    int activityType;
    /**
     * From the "childType" extra. Value 1 loads through the class-details request and hides the
     * group id on saves; value 2 confirms through the group request.
     */
    int childType;

    /**
     * From has_edit in the details reply. Together with childType 1 it decides isNotEditable.
     */
    boolean hasEdit;
    /**
     * File names returned by the uploads, collected before the memo is saved.
     */
    ArrayList<String> uploadedUrls = null;
    /**
     * Index into PhotoUtils.encodedImages of the image currently uploading.
     */
    int uploadIndex = 0;
    /**
     * Output file of the last camera capture. loadSelectedImages compares paths against it to flag
     * camera shots.
     */
    String photoPath;
    /**
     * Thumbnail sources: either a two-item list [Bitmap, path] or a String image URL.
     */
    ArrayList<Object> selectedImages = null;
    /**
     * Saves waiting while a save request is running. Each entry maps "item" to a student copy and
     * "array" to its payload.
     */
    ArrayList<HashMap<String, Object>> pendingSaves = new ArrayList<HashMap<String, Object>>();

    /**
     * Works in two passes. With encoded images pending, it only starts the upload chain; the last
     * upload reply clears encodedImages and calls this again, and the second pass sends the memo.
     * Example: uploads that return names a.jpg and b.jpg give params_imgs "a.jpg,b.jpg,".
     */
    private void saveComment(int position) {

        if (PhotoUtils.encodedImages.size() > 0) {
            showLoading(DIALOG_LOADING_FINISHABLE);
            startUploadImages();
        } else {
            EditText commentEditText = (EditText) findViewById(R.id.comment_editText);
            String comment = commentEditText.getText().toString().trim();
            showLoading(DIALOG_LOADING);
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The memo is attached to the student from the "userid" extra, with the tab position
            // as tag.
            params.put("params_user_id", getIntent().getStringExtra("userid"));
            params.put("params_comment", comment);
            params.put("tag_", position);

            if (uploadedUrls != null && uploadedUrls.size() > 0) {
                String imgUrl = "";
                for (String path : uploadedUrls) {
                    imgUrl = imgUrl + path + ",";
                }

                params.put("params_imgs", imgUrl);
                // Cleared after use so the next memo does not repeat these images.
                uploadedUrls.clear();
            }

            params.put("taskType", ApiTask.TaskType.TaskType_AtteSaveMemo);

            RequestParams.getInstance(this).startTask(params, this);
        }

    }

    /**
     * Restarts the chain at index 0. Callers check that encodedImages is not empty before calling.
     */
    private void startUploadImages() {
        if (uploadedUrls == null) {
            uploadedUrls = new ArrayList<String>();
        }
        uploadedUrls.clear();

        uploadIndex = 0;
        uploadImage(PhotoUtils.encodedImages.get(0));
    }

    /**
     * Tagged with the task type rather than a position, so onResultWithTag sees a non-Integer tag
     * and falls back to position 0. The file name is the current time in milliseconds plus ".jpg".
     */
    private void uploadImage(String path) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", true);
        params.put("params_file", path);
        params.put("tag_", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("params_fileName", new Date().getTime() + ".jpg");
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Rewrites the count text in each tab view already built, treating the child index as the tab
     * position.
     */
    private void refreshTabCounts() {
        if (counts == null) {
            return;
        }

        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tabView = tabBar.getChildAt(i);
            TextView textView = (TextView) tabView.findViewById(R.id.text_num);
            textView.setText(getTabCountText(i));
        }
    }

    /**
     * Missing counts show "0". A key absent from counts gives optString's "", and so does an index
     * above 5.
     */
    private String getTabCountText(int index) {
        if (counts == null) {
            return "0";
        }

        switch (index) {
            case 0:
                return counts.optString("totel");
            case 1:
                return counts.optString("attend");
            case 2:
                return counts.optString("late");
            case 3:
                return counts.optString("absence");
            case 4:
                return counts.optString("early");
            case 5:
                return counts.optString("noInput");
        }
        return "";
    }

    /**
     * Assumes selectedImages and encodedImages share the same index order. The bitmap and path of
     * a [Bitmap, path] entry are dropped from PhotoUtils, and selectedCount is reset to the
     * remaining path count so loadSelectedImages won't decode those paths again.
     */
    private void removeImage(int index) {
        if (selectedImages == null) {
            selectedImages = new ArrayList<Object>();
        }
        Object image = selectedImages.get(index);
        if (image instanceof ArrayList) {
            // entries are [bitmap, path]
            ArrayList<?> pair = (ArrayList<?>) image;
            PhotoUtils.bitmaps.remove(pair.get(0));
            PhotoUtils.selectedPaths.remove(pair.get(1));
        }
        selectedImages.remove(image);
        try {
            // An index that fails in encodedImages is ignored, and the thumbnail is still removed.
            if (PhotoUtils.encodedImages != null && PhotoUtils.encodedImages.size() > 0) {
                PhotoUtils.encodedImages.remove(index);
            }
        } catch (Exception e) {
        }
        PhotoUtils.selectedCount = PhotoUtils.selectedPaths.size();
        refreshImageViews();
    }

    /**
     * Rebuilds the thumbnail row from selectedImages. Each cell is (screen width − 50dp) / 4
     * square; on a 1080px screen at density 3 that is (1080 − 150) / 4 = 232px. Whether the row is
     * visible depends on encodedImages, not on selectedImages.
     */
    private void refreshImageViews() {
        if (imageListLayout == null) {
            imageListLayout = (LinearLayout) findViewById(R.id.horizontalListView);
        }
        if (selectedImages == null) {
            selectedImages = new ArrayList<Object>();
        }
        imageListLayout.removeAllViews();
        int size = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dpToPx(this, 50)) / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.topMargin = DensityUtils.dpToPx(this, 8);
        params.bottomMargin = DensityUtils.dpToPx(this, 8);
        params.rightMargin = DensityUtils.dpToPx(this, 5);
        if (PhotoUtils.encodedImages.size() > 0) {
            imageListLayout.setVisibility(View.VISIBLE);
        } else {
            imageListLayout.setVisibility(View.GONE);
        }
        System.out.println("size===restore>" + PhotoUtils.encodedImages + "__" + selectedImages.size());
        // below the limit an extra "add" cell is shown last
        boolean showAddButton = selectedImages.size() < PhotoUtils.maxSelection;
        // Example: with 4 images and maxSelection 6, five cells are built and the last one is the
        // add cell.
        int count = showAddButton ? selectedImages.size() + 1 : selectedImages.size();
        for (int i = 0; i < count; i++) {
            View view;
            if (showAddButton && i == count - 1) {
                view = LayoutInflater.from(this).inflate(R.layout.addnew_picadd_view, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhotoPicker();
                    }
                });
            } else {
                view = LayoutInflater.from(this).inflate(R.layout.photoalbum_cell, null);
                if (selectedImages.get(i) instanceof ArrayList) {
                    ((ImageView) view.findViewById(R.id.imageView))
                            .setImageBitmap((Bitmap) ((ArrayList<?>) selectedImages.get(i)).get(0));
                } else if (selectedImages.get(i) instanceof String) {
                    ImageLoader2.loadImage((String) selectedImages.get(i), (ImageView) view.findViewById(R.id.imageView), ImageLoader2.STYLE_PLAIN);
                }
                // Index captured at build time. Removing an image rebuilds the row, which
                // renumbers the remaining cells.
                final int index = i;
                view.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeImage(index);
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewerPopup imagePopup = new ImageViewerPopup(AttendanceActivity.this, index);
                        imagePopup.setImageList(selectedImages);
                        imagePopup.show(v);
                    }
                });
            }
            imageListLayout.addView(view, params);
            imageListLayout.postInvalidate();
        }
        // Closes the loading dialog opened by loadSelectedImages or saveComment.
        removeDialog(DIALOG_LOADING_FINISHABLE);
    }

    /**
     * Both refresh paths use tag 0. Their replies go to the details and group-list branch of
     * onResultWithTag, which replaces allStudents and refreshes this list.
     */
    private void setupListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listAdapter = new AttendanceAdapter(AttendanceActivity.this);
        listView.setAdapter(listAdapter);

        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onScroll(int scrollState) {
            }

            @Override
            public void onRefresh() {
                // Read from the intent again here, not from the childType field; both come from
                // the same extra.
                int childType = getIntent().getIntExtra("childType", 0);
                if (childType == 1) {
                    loadAttendanceDetails();
                } else {
                    loadGroupAttendance();
                }
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

            }
        });
        listView.startLoading();
    }

    /**
     * Class id, fid and date come from the launching intent.
     */
    private void loadAttendanceDetails() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_cid", getIntent().getStringExtra("classId"));
        params.put("params_fid", getIntent().getStringExtra("fid"));
        params.put("params_date", getIntent().getStringExtra("date"));
        params.put("tag_", 0);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteDetails);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Group variant of the list request. It sends the classId extra as the group id.
     */
    private void loadGroupAttendance() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_groups_id", getIntent().getStringExtra("classId"));
        params.put("params_frequencyId", getIntent().getStringExtra("fid"));
        params.put("params_date", getIntent().getStringExtra("date"));
        params.put("tag_", 0);
        params.put("taskType", ApiTask.TaskType.TaskType_Groups_AtteList);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sets every shown student to the status of the current tab, after confirmation.
     */
    private void showAttendAllDialog(boolean showDetail, final boolean attendNow) {

        // Only visible students are changed, so with a search active the bulk action covers just
        // the filtered students.
        if (shownStudents == null || shownStudents.length() == 0) {
            return;
        }

        // When results already exist, AtteDialog asks first. Its callback re-enters with
        // showDetail false and passes its choice on as attendNow.
        if (showDetail && hasAnyResult()) {
            String tip = RequestParams.isChineseLocale(AttendanceActivity.this) ? String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()])
                    : String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()].toLowerCase());
            AtteDialog dialog1 = new AtteDialog(this, R.layout.dialog_atte, tip);
            dialog1.setCheckListener(new AtteDialog.OnCheckListener() {
                @Override
                public void onCheckChanged(boolean step) {
                    showAttendAllDialog(false, step);
                }
            });
            dialog1.show();
        } else {
            CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm),
                    getString(R.string.cancel), getString(R.string.atte_change_status));
            dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
                @Override
                public void onClick() {
                    JSONArray attes = new JSONArray();
                    JSONArray itemArray = new JSONArray();
                    for (int i = 0; i < shownStudents.length(); i++) {
                        JSONObject stu = shownStudents.optJSONObject(i);
                        // result 1 means "keep the current result". That only happens when
                        // attendNow is true and the student already has a result other than "" or
                        // "0". Example: on tab 2, a student marked "13" keeps "13" and an unmarked
                        // one gets "12".
                        int result = attendNow && stu != null && !stu.optString("result").equalsIgnoreCase("") && !stu.optString("result").equalsIgnoreCase("0") ? 1
                                : 0;
                        if (stu != null) {
                            String status = "0";
                            // Tab position to status code: 1→"11", 2→"12", 3→"13", 4→"14". Tab 5
                            // keeps "0", which clears the result, and tab 0 or any other position
                            // falls back to "11".
                            switch (tabBar.getCurrentPosition()) {
                                case 1:
                                    status = "11";
                                    break;
                                case 2:
                                    status = "12";
                                    break;
                                case 3:
                                    status = "13";
                                    break;
                                case 4:
                                    status = "14";
                                    break;
                                case 5:
                                    break;
                                default:
                                    status = "11";
                                    break;
                            }
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("id", stu.optString("id"));
                                obj.put("result", result > 0 ? stu.optString("result") : status);

                                JSONObject item = new JSONObject(stu.toString());
                                item.put("result", obj.optString("result"));
                                item.put("id", stu.optString("id"));
                                itemArray.put(item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            attes.put(obj);
                        }
                    }
                    saveAttendance(true, itemArray, attes);
                }
            });
            dialog.showCentered();
        }
    }

    /**
     * Callers check first that shownStudents is not null.
     */
    private boolean hasAnyResult() {
        for (int i = 0; i < shownStudents.length(); i++) {
            JSONObject stu = shownStudents.optJSONObject(i);
            if (stu != null) {
                if (!stu.optString("result").equalsIgnoreCase("") && !stu.optString("result").equalsIgnoreCase("0")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True when each student in allStudents has an id match in array, and true for an empty
     * allStudents. Compares every pair, so the cost is the product of the two lengths.
     */
    private boolean coversAllStudents(JSONArray array) {
        for (int i = 0; i < allStudents.length(); i++) {
            JSONObject stu = allStudents.optJSONObject(i);
            boolean found = false;
            for (int j = 0; j < array.length() && !found; j++) {
                JSONObject me = array.optJSONObject(j);
                found = stu != null && me != null && me.optString("id").equalsIgnoreCase(stu.optString("id"));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Roll-call layout: the title comes from the "className" extra, and search, tabs, list and
     * confirm button are wired up.
     */
    private void setupViews() {
        setContentView(R.layout.layout_attendance);

        setTopPaddingHeight(getColor(R.color.attandence_theme));
        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));

        ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("className"));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);

        final EditText searchEdit = (EditText) findViewById(R.id.search_text);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While a search is typed, the bulk set and reset buttons are hidden, since they
                // would act only on the filtered rows.
                if (searchEdit.getText().toString().length() == 0) {
                    findViewById(R.id.text_all_reset).setVisibility(View.VISIBLE);
                    findViewById(R.id.text_reset).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_v_diver).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.text_all_reset).setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_reset).setVisibility(View.INVISIBLE);
                    findViewById(R.id.view_v_diver).setVisibility(View.INVISIBLE);
                }
                // Filters on every keystroke. The search action below does the same and also
                // closes the keyboard.
                shownStudents = filterStudents(searchEdit.getText().toString());
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    shownStudents = filterStudents(searchEdit.getText().toString());
                    listAdapter.notifyDataSetChanged();
                    DialogUtils.hideKeyboard(AttendanceActivity.this);
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.btn_search_del).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // setText("") also fires the watcher, which refilters to the full list; the
                // explicit assignment sets the same result.
                searchEdit.setText("");
                shownStudents = allStudents;
                listAdapter.notifyDataSetChanged();
            }
        });

        setupTabBar();
        setupListView();

        // Hidden until a list reply carries hasConfirm.
        findViewById(R.id.bottom_layout).setVisibility(View.GONE);

        TextView textView = (TextView) findViewById(R.id.bottom_confirm_tv);

        // The starting label follows the "confirmStatus" extra. onResult2 switches it to confirmed
        // after a successful confirm.
        if (getIntent().getBooleanExtra("confirmStatus", false)) {
            textView.setText(R.string.atte_rollcall_confirmed);
        } else {
            textView.setText(R.string.atte_rollcall_confirm);
        }

        textView.setBackground(DrawableUtils.createRoundBackground(context, Color.parseColor("#007AFF"), 24 * 2));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getString(R.string.atte_rollcall_confirm_tip), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {

                        // childType 2 confirms through the group request; every other value uses
                        // the class request.
                        int childType = getIntent().getIntExtra("childType", 0);

                        if (childType == 2) {
                            confirmGroupAttendance();
                        } else {
                            confirmClassAttendance();
                        }
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });

    }

    /**
     * Its reply is handled in onResult2, not in onResultWithTag.
     */
    private void confirmClassAttendance() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildClassConfirmParams(getIntent().getStringExtra("classId"), getIntent().getStringExtra("fid"), getIntent().getStringExtra("date"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void confirmGroupAttendance() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildGroupConfirmParams(getIntent().getStringExtra("classId"), getIntent().getStringExtra("fid"), getIntent().getStringExtra("date"));
        RequestParams.getInstance(this).startTask(params, this);
    }



    // 家长或老师查询考勤记录
    private void setupRecordLayout() {
        // With userType5 1, the header shows the student from the "studentObj" JSON extra; if that
        // JSON fails to parse, the header stays hidden. The title set is then chosen, one list per
        // title is built in order, and the tabs are set up last.
        setContentView(R.layout.layout_attendance_record);

        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));

        setTopPaddingHeight(getColor(R.color.attandence_theme));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.attendance_record));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        if (userType5 == 1) {
            JSONObject studentObj = null;
            try {
                studentObj = new JSONObject(getIntent().getStringExtra("studentObj"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (studentObj != null) {
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.student_profile));
                findViewById(R.id.layout_student).setVisibility(View.VISIBLE);

                ImageLoader2.loadImage(studentObj.optString("head_img"), (ImageView) findViewById(R.id.image_avator), ImageLoader2.STYLE_HEAD);
                ((TextView) findViewById(R.id.text_name)).setText(studentObj.optString("name"));
                // The class number may come under either stu_classno or classno.
                if (studentObj.has("stu_classno")) {
                    ((TextView) findViewById(R.id.text_class)).setText(studentObj.optString("stu_classno"));
                } else {
                    ((TextView) findViewById(R.id.text_class)).setText(studentObj.optString("classno"));
                }
            }
        }
        String[] titles = null;
        if (userType5 == 1) {
            titles = getResources().getStringArray(R.array.attendance_student_tab_names);
        } else {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_student_attendance));

            // all record tabs except the last one
            String[] allTitles = getResources().getStringArray(R.array.attendance_record_tab_names);
            // Example: three record titles yield two tabs.
            titles = new String[allTitles.length - 1];
            for (int i = 0; i < allTitles.length - 1; i++) {
                titles[i] = allTitles[i];
            }
        }

        adapters = new ArrayList<BaseAdapter>();
        tabDataLists = new ArrayList<JSONArray>();
        tabListViews = new ArrayList<FullListView>();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentView);
        contentLayout.removeAllViews();
        // Building in index order keeps tabListViews, tabDataLists and adapters aligned, because
        // createTabListView appends its adapter as it runs.
        for (int i = 0; i < titles.length; i++) {
            FullListView listView = createTabListView(i);
            contentLayout.addView(listView);

            tabListViews.add(listView);
            tabDataLists.add(null);
        }

        setupRecordTabs(titles);
    }

    /**
     * Selecting a tab shows only the matching child of contentView, sets the bottom buttons for
     * the user type, and loads list data the first time. The starting tab comes from the
     * "tabIndex" extra, default 0.
     */
    private void setupRecordTabs(final String[] titles) {
        tabBar = (TabBarView) findViewById(R.id.attendance_tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getSelectedView(int position, View reuseView) {
                return createTabView(reuseView, position, true);
            }

            @Override
            public View getNormalView(int position, View reuseView) {
                return createTabView(reuseView, position, false);
            }

            @Override
            public int getCount() {
                if (titles == null) {
                    return 0;
                }
                return titles.length;
            }

            private View createTabView(View reuseView, int position,
                                       boolean selected) {
                if (reuseView == null) {
                    reuseView = View.inflate(AttendanceActivity.this, R.layout.item_tab_line, null);
                }
                ((TextView) reuseView.findViewById(R.id.text_name)).setTextColor(Color.parseColor("#363636"));
                ((TextView) reuseView.findViewById(R.id.text_name)).setText(titles[position]);

                View view = reuseView.findViewById(R.id.line);

                view.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                int margin = DensityUtils.dpToPx(AttendanceActivity.this, 10);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                view.setLayoutParams(layoutParams);
                return reuseView;
            }

            @Override
            public void onTabStateChanged(View view, boolean selected) {

            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                tabListViews.get(position).setNoneViewVisibility(View.GONE);

                LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentView);
                for (int i = 0; i < contentLayout.getChildCount(); i++) {
                    View view = contentLayout.getChildAt(i);
                    view.setVisibility(position == i ? View.VISIBLE : View.GONE);
                }
                final View bottomView = findViewById(R.id.bottom_view);
                // Missing purviews is treated as an empty object, so its optString calls return ""
                // and the leave button stays hidden.
                JSONObject purviews = RequestParams.getInstance(AttendanceActivity.this).getCurrentUser().optJSONObject("purviews");
                if (purviews == null) {
                    purviews = new JSONObject();
                }
                if (userType5 == 1) {
                    bottomView.findViewById(R.id.btn_comment).setVisibility(View.GONE);
                    bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    JSONArray dataList = tabDataLists.get(position);
                    // User type 1: the comment button appears on the memo tab. On the parents tab,
                    // the message button shows only when parents are already loaded; otherwise the
                    // parents reply shows or hides it.
                    if (position == 2) {
                        bottomView.findViewById(R.id.btn_comment).setVisibility(View.VISIBLE);
                        if (dataList == null || dataList.length() == 0) {
                            loadMemoList(position);
                        }
                    } else if (position == 3) {
                        if (dataList == null || dataList.length() == 0) {
                            loadStudentAttendance(position);
                            bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                        } else {
                            bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (userType5 == 3) {
                    // User type 3 sees the leave button only on tab 1, and only when
                    // purviews.leaveFuntion is "1".
                    bottomView.findViewById(R.id.btn_leave).setVisibility(View.GONE);
                    if (position == 1) {
                        bottomView.findViewById(R.id.btn_leave).setVisibility(View.VISIBLE);
                    }
                    if (!purviews.optString("leaveFuntion").equalsIgnoreCase("1"))
                        bottomView.findViewById(R.id.btn_leave).setVisibility(View.GONE);
                    JSONArray dataList = tabDataLists.get(position);
                    // Data is loaded lazily. An empty array counts as not loaded, so an empty tab
                    // asks the server again each time it is selected.
                    if (dataList == null || dataList.length() == 0) {
                        if (position == 1) {
                            loadLeaveList(position, RequestParams.getInstance(AttendanceActivity.this).getUserId());
                        } else if (position == TAB_MEMO) {
                            loadMemoList(position);
                        }
                    }
                } else if (userType5 == 2) {
                    JSONArray dataList = tabDataLists.get(position);
                    if (dataList == null || dataList.length() == 0) {
                        if (position == 1) {
                            loadLeaveList(position, RequestParams.getInstance(AttendanceActivity.this).getUserId());
                        } else if (position == TAB_MEMO) {
                            loadMemoList(position);
                        }
                    }
                }
            }
        });

        int tabIndex = getIntent().getIntExtra("tabIndex", 0);
        tabBar.selectTab(tabIndex);
    }

    /**
     * One-shot switch for the attend-all prompt. It is set back to true only when the first-use
     * tips dialog closes after students have loaded.
     */
    boolean shouldCheckAll = true;

    /**
     * While true, the attend-all prompt is held back. The tips callbacks leave it true if students
     * hadn't loaded when the dialog closed, and checkAndShowAttendAll then returns early on every
     * later list reply.
     */
    boolean awaitingTip = false;

    /**
     * Runs after each list reply. It prompts only when editing is allowed, no tip is pending, the
     * one-shot flag is still set, and no student has a non-zero result. optInt reads a result of
     * "" as 0, and an empty student list still shows the prompt.
     */
    private void checkAndShowAttendAll() {
        if (isNotEditable() || awaitingTip) {
            return;
        }

        if (shouldCheckAll) {
            shouldCheckAll = false;

            // only offered while no student has a result yet
            if (allStudents != null && allStudents.length() > 0) {
                for (int i = 0; i < allStudents.length(); i++) {
                    JSONObject stu = allStudents.optJSONObject(i);
                    if (stu != null && stu.optInt("result") != 0) {
                        return;
                    }
                }
            }

            String tip = "";
            if (RequestParams.isChineseLocale(this)) {
                tip = String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()]);
            } else {
                tip = String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()].toLowerCase());
            }
            AtteDialog dialog = new AtteDialog(this, R.layout.dialog_atte, tip);
            dialog.setCheckListener(new AtteDialog.OnCheckListener() {
                @Override
                public void onCheckChanged(boolean step) {
                    showAttendAllDialog(false, step);
                }
            });
            try {
                // The reply may arrive while the activity is closing, and showing a dialog then
                // would fail.
                if (!isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 1001 is a camera capture: its file path is added to the picked paths before decoding. 1002
     * is the album: new entries in PhotoUtils.selectedPaths are decoded. 10023 reloads the leave
     * tab after an application. 10024 writes remark, cause_id and session_num into the visible
     * student whose id equals "atteid".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001 && resultCode != Camera.REQUEST_CODE_CAMERA) {
                System.out.println("size=1===" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
                PhotoUtils.selectedPaths.add(photoPath);
                loadSelectedImages();
                System.out.println("size=11===" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
            } else if (requestCode == 1002) {
                loadSelectedImages();
            } else if (requestCode == 10023) {
                loadLeaveList(1, RequestParams.getInstance(this).getUserId());
            } else if (requestCode == 10024 && data != null) {
                if (shownStudents != null && shownStudents.length() > 0) {
                    String atteid = data.getStringExtra("atteid");
                    String remark = data.getStringExtra("remark");
                    String session_num = data.getStringExtra("session");
                    String cause_id = data.getStringExtra("cause_id");
                    for (int i = 0; i < shownStudents.length(); i++) {
                        JSONObject stu = shownStudents.optJSONObject(i);
                        if (stu != null) {
                            // Since shownStudents shares its objects with allStudents, the edit
                            // shows in both lists.
                            if (stu.optString("id").equals(atteid)) {
                                try {
                                    stu.put("remark", remark);
                                    stu.put("cause_id", cause_id);
                                    stu.put("session_num", session_num);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                listAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the shared PhotoUtils state. The lists are replaced with new ones, bitmaps are
     * recycled, the count returns to 0 and maxSelection to 9, and files saved by
     * loadSelectedImages are removed through FileUtils.clearRootDir. It also resets two counters
     * on the application object.
     */
    private void clearPhotoCache() {
        selectedImages = null;
        if (PhotoUtils.selectedPaths.size() != 0) {
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths = new ArrayList<String>();
        }

        if (PhotoUtils.bitmaps.size() != 0) {
            for (Bitmap bm : PhotoUtils.bitmaps) {
                bm.recycle();
            }
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps = new ArrayList<Bitmap>();
            System.gc();
        }

        if (PhotoUtils.encodedImages.size() != 0) {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages = new ArrayList<String>();
        }


        ((CalberioApp) getApplication()).isInBackground = false;
        ((CalberioApp) getApplication()).startedCount = 0;

        PhotoUtils.selectedCount = 0;
        PhotoUtils.maxSelection = 9;
        FileUtils.clearRootDir();
    }

    /**
     * User type, mode and childType are read before any layout is built, since both setup paths
     * branch on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userType5 = RequestParams.getInstance(this).getUserType();
        activityType = getIntent().getIntExtra("activityType", 0);
        childType = getIntent().getIntExtra("childType", 0);
        if (activityType == 1) {
            setupRecordLayout();
        } else if (activityType == 2) {
            if (!TextUtils.isEmpty(RequestParams.getInstance(this).getUserId())) {
                FirstUse first = new AppPreferenceStore().getFirstUse(this, Integer.parseInt(RequestParams.getInstance(this).getUserId()));
                // the first time, the tips dialog is shown before the "attend all" prompt
                if (first.teacherAtte) {
                    awaitingTip = true;
                    TipsDialog dialog1 = new TipsDialog(this, 5, new TipsDialog.OnTipsConfirmListener() {
                        @Override
                        public void onClick() {
                            if (allStudents != null && allStudents.length() > 0) {
                                awaitingTip = false;
                                shouldCheckAll = true;
                                checkAndShowAttendAll();
                            } else {
                                awaitingTip = true;
                            }

                        }
                    }, new TipsDialog.OnTipsCancelListener() {
                        @Override
                        public void onClick() {
                            if (allStudents != null && allStudents.length() > 0) {
                                awaitingTip = false;
                                shouldCheckAll = true;
                                checkAndShowAttendAll();
                            } else {
                                awaitingTip = true;
                            }

                        }

                    });
                    dialog1.show();
                    // The flag is saved as soon as the tips are shown, so they appear once per
                    // user however the dialog is closed.
                    first.teacherAtte = false;
                    new AppPreferenceStore().saveFirstUse(this, first);
                } else {
                    awaitingTip = false;
                }
            }

            setupViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The PhotoUtils lists are shared, so they are cleared here to keep the next screen from
        // starting with this screen's photos.
        clearPhotoCache();

        ((CalberioApp) getApplicationContext()).removeActivity(this);
    }

    /**
     * Handles the confirm replies. An Error shows its message; any other reply relabels the
     * confirm button as confirmed.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {

        super.onResult2(taskType, result);
        switch (taskType) {
            case TaskType_Atte_UpdateClassAttConfirm:
            case TaskType_Atte_UpdateGroupAttConfirm:
                removeDialog(DIALOG_LOADING);
                if (result instanceof Error) {
                    Error error = (Error) result;
                    showMessageDialog(error.getMessage(), null, null);
                } else {
                    ((TextView) findViewById(R.id.bottom_confirm_tv)).setText(R.string.atte_rollcall_confirmed);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Memo rows for the record tab at "position". The tab's JSONArray is read on every call, so a
     * new array set by onResultWithTag shows after notifyDataSetChanged.
     */
    class MemoAdapter extends BaseListAdapter {
        public MemoAdapter(Context context, int position) {
            super();
            this.context = context;
            this.position = position;
        }

        class MemoHolder {
            ImageView avatarView;
            GridView imageGrid;
            BaseListAdapter imageAdapter;
            View selectView;
            TextView nameView;
            TextView dateView;
            TextView contentView;
        }

        /**
         * Images per row in bindImages and createImageView.
         */
        int columns = 3;
        Context context;
        int position;

        @Override
        public int getCount() {
            if (tabDataLists == null || position >= tabDataLists.size() || tabDataLists.get(position) == null) {
                return 0;
            }
            return tabDataLists.get(position).length();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            MemoHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listcell_teacher_memo, null);

                holder = new MemoHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.image_avator);
                holder.selectView = convertView.findViewById(R.id.btn_select);
                holder.selectView.setVisibility(View.INVISIBLE);

                holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.text_date);
                holder.contentView = (TextView) convertView.findViewById(R.id.text_content);
                convertView.setTag(holder);
            } else {
                holder = (MemoHolder) convertView.getTag();
            }

            // Row content comes from the memo at index i in this tab's slot.
            final JSONObject memo = tabDataLists.get(position).optJSONObject(i);
            if (memo != null) {
                ImageLoader2.loadImage(memo.optString("tea_head_img"), holder.avatarView, ImageLoader2.STYLE_HEAD);
                holder.nameView.setText(memo.optString("tea_name"));
                holder.dateView.setText("");
                try {
                    // The date label shows only the first 10 characters of create_time. A shorter
                    // string throws, which leaves the label empty.
                    holder.dateView.setText(memo.optString("create_time").substring(0, 10));
                } catch (Exception e) {
                }

                holder.contentView.setText(memo.optString("comment"));
            }

            // Only user type 1 gets the menu control. Its popup offers delete, which sends a
            // delete request tagged with the memo id so the reply can filter that memo out.
            if (RequestParams.getInstance(context).getUserType() == 1) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {

                        TextView imageView = createDeleteButton();
                        final PopupWindow window = new PopupWindow(imageView, DensityUtils.dpToPx(context, 90), DensityUtils.dpToPx(context, 40), true);
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                window.dismiss();

                                showLoading(DIALOG_LOADING);
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("params_id", memo.optString("id"));
                                params.put("tag_", memo.optString("id"));
                                params.put("taskType", ApiTask.TaskType.TaskType_AtteDelMemo);
                                RequestParams.getInstance(context).startTask(params, AttendanceActivity.this);

                            }
                        });
                        window.showAsDropDown(view);

                    }
                });

            }

            View bgView = convertView.findViewById(R.id.bg_view);
            bgView.setBackground(DrawableUtils.createRoundBackground(AttendanceActivity.this.context, Color.WHITE, 3));

            JSONArray imagArray = new JSONArray();
            imagArray.put(null);
            imagArray.put(null);
            // imgs is a comma list. String.split drops trailing empty parts, so "a.jpg,b.jpg,"
            // gives two names, while an empty imgs gives [""], which bindImages treats as no
            // images.
            String[] files = memo.optString("imgs").split(",");
            bindImages(convertView, files);

            return convertView;
        }

        /**
         * Every cell except the first of a row gets a 10dp left margin: indices 0 and 3 get none,
         * the others do.
         */
        private ImageView createImageView(int position, int width, int height) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            ImageView layout = new ImageView(context);
            if (position % columns != 0) {
                params.leftMargin = DensityUtils.dpToPx(context, 10);
            }
            layout.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.setLayoutParams(params);
            return layout;
        }

        /**
         * 创建有背景的
         */
        private StateListDrawable createDeleteBackground(Context context, int color,
                                                         int strokeColor) {
            // A single enabled-state drawable: the given fill color, a 4dp corner radius on all
            // corners, and a 1dp stroke.
            int pressedRadius = DensityUtils.dpToPx(context, 4);
            StateListDrawable stateListDrawable = new StateListDrawable();
            float[] topLeftRadii = new float[]{pressedRadius, pressedRadius,
                    pressedRadius, pressedRadius, pressedRadius, pressedRadius,
                    pressedRadius, pressedRadius};
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(color);
            normalDrawable.setCornerRadii(topLeftRadii);
            normalDrawable.setStroke(DensityUtils.dpToPx(context, 1), strokeColor);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                    normalDrawable);
            return stateListDrawable;
        }

        /**
         * Text button used as the only content of the delete popup.
         */
        private TextView createDeleteButton() {
            TextView imageView = new TextView(context);
            imageView.setTextSize(16);
            imageView.setText(getString(R.string.delete));
            imageView.setBackgroundDrawable(createDeleteBackground(context, Color.WHITE, Color.parseColor("#cccccc")));
            imageView.setTextColor(Color.parseColor("#363636"));
            imageView.setPadding(DensityUtils.dpToPx(context, 20), DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 20), 0);
            return imageView;
        }

        /**
         * Clears and hides both rows, then fills them. Each square image is 180/750 of the screen
         * width minus 20dp; on a 1080px screen at density 3 that is 259 − 60 = 199px. The first
         * row holds up to three images and the second holds all the rest, so eight images split 3
         * + 5.
         */
        private void bindImages(View itemView, final String[] files) {
            LinearLayout imageBottomView = (LinearLayout) itemView.findViewById(R.id.image_list_view1);
            LinearLayout imageBottomView1 = (LinearLayout) itemView.findViewById(R.id.image_list_view2);

            imageBottomView.removeAllViews();
            imageBottomView1.removeAllViews();
            imageBottomView.setVisibility(View.GONE);
            imageBottomView1.setVisibility(View.GONE);

            if (files == null || files.length == 0) {
                return;
            }
            // A single empty name means the memo has no images.
            if (files[0].equalsIgnoreCase("")) {
                return;
            }
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = (180 * wm.getDefaultDisplay().getWidth()) / 750 - DensityUtils.dpToPx(context, 20);
            int height = width;
            int maxColumns = files.length > columns ? columns : files.length;

            // first row up to "columns" images, the rest in the second row
            for (int i = 0; i < maxColumns; i++) {
                imageBottomView.setVisibility(View.VISIBLE);
                ImageView layout = createImageView(i, width, height);

                ImageLoader2.loadImage(files[i], layout);
                imageBottomView.addView(layout);

                final int index = i;
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The viewer gets the full name list and opens at the image that was
                        // tapped.
                        ImageViewerPopup imagePopup = new ImageViewerPopup(context, index);
                        imagePopup.setUrls(files);
                        imagePopup.show(v);
                    }
                });
            }

            if (files.length > columns) {
                imageBottomView1.setVisibility(View.VISIBLE);
                for (int j = columns; j < files.length; j++) {
                    ImageView layout = createImageView(j, width, height);

                    ImageLoader2.loadImage(files[j], layout);
                    imageBottomView1.addView(layout);

                    final int index = j;
                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ImageViewerPopup imagePopup = new ImageViewerPopup(context, index);
                            imagePopup.setUrls(files);
                            imagePopup.show(v);
                        }
                    });

                }
            }
        }

        /**
         * Fixed count of three cells, each loading the same image.
         */
        class PlaceholderImageAdapter extends BaseListAdapter {
            Context context;

            public PlaceholderImageAdapter(Context context) {
                this.context = context;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = null;
                if (convertView == null) {
                    imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                } else {
                    imageView = (ImageView) convertView;
                }

                ImageLoader2.loadImage(com.model.AppConfig.local("http://img3.imgtn.bdimg.com/it/u=2917768045,692532680&fm=11&gp=0.jpg"), imageView);
                return convertView;
            }

            @Override
            public int getCount() {
                return 3;
            }
        }
    }

    /**
     * Leave rows for record tab "position". Each row shows the year of create_time as a header,
     * the leave type, the review status, the date range and the number of days, and a tap opens
     * the leave detail page.
     */
    class LeaveAdapter extends BaseListAdapter {
        final class LeaveHolder {
            TextView statusView;
            TextView yearView;
            RelativeLayout yearLayout;
            TextView matterView;
            TextView dayNumView;
            TextView startEndView;
        }

        Context context;
        int position;

        public LeaveAdapter(Context context, int position) {
            super();
            this.context = context;
            this.position = position;
        }

        @Override
        public int getCount() {
            if (tabDataLists == null || position >= tabDataLists.size() || tabDataLists.get(position) == null) {
                return 0;
            }
            return tabDataLists.get(position).length();
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LeaveHolder holder = null;
            if (convertView == null) {
                holder = new LeaveHolder();
                convertView = View.inflate(AttendanceActivity.this, R.layout.item_leave, null);
                holder.statusView = (TextView) convertView.findViewById(R.id.examine);
                holder.yearView = (TextView) convertView.findViewById(R.id.year_tv);
                holder.yearLayout = (RelativeLayout) convertView.findViewById(R.id.year_rl);
                holder.matterView = (TextView) convertView.findViewById(R.id.matter);
                holder.dayNumView = (TextView) convertView.findViewById(R.id.day_num);
                holder.startEndView = (TextView) convertView.findViewById(R.id.start_end_year);
                convertView.setTag(holder);
            } else {
                holder = (LeaveHolder) convertView.getTag();
            }

            // create_time is parsed as date and time; start_date and end_date as dates only.
            DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar call = Calendar.getInstance();
            JSONArray listarray = tabDataLists.get(position);

            final JSONObject object = listarray.optJSONObject(i);
            if (object != null) {
                Date date = null;
                try {
                    date = sdf1.parse(object.optString("create_time"));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                call.setTime(new java.sql.Date(date.getTime()));
                int temp = call.get(Calendar.YEAR);
                holder.yearView.setText("" + temp);

                String startDate;
                String startDateCn;
                try {
                    Date date2 = sdf.parse(object.optString("start_date"));
                    call.setTime(new java.sql.Date(date2.getTime()));
                    // The date is rebuilt as "month-day" and passed to DialogUtils.formatDate with
                    // the patterns "MM-dd" and "MMM-dd". The Chinese form joins the numbers with
                    // the month and day suffix strings.
                    startDate = DialogUtils.formatDate(call.get(Calendar.MONTH) + 1 + "-" + call.get(Calendar.DAY_OF_MONTH), "MM-dd", "MMM-dd");
                    startDateCn = call.get(Calendar.MONTH) + 1
                            + getString(R.string.month_apply)
                            + call.get(Calendar.DAY_OF_MONTH)
                            + getString(R.string.day_apply);
                } catch (ParseException e) {
                    e.printStackTrace();
                    startDate = null;
                    startDateCn = null;
                }
                String endDate;
                String endDateCn;
                try {
                    Date date2 = sdf.parse(object.optString("end_date"));
                    call.setTime(new java.sql.Date(date2.getTime()));
                    endDate = DialogUtils.formatDate(call.get(Calendar.MONTH) + 1 + "-" + call.get(Calendar.DAY_OF_MONTH), "MM-dd", "MMM-dd");
                    endDateCn = call.get(Calendar.MONTH) + 1
                            + getString(R.string.month_apply)
                            + call.get(Calendar.DAY_OF_MONTH)
                            + getString(R.string.day_apply);
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = null;
                    endDateCn = null;
                }
                // Outside a Chinese locale, every "-" becomes a space, so a range of the form
                // MMM-dd to MMM-dd reads MMM dd to MMM dd.
                String range = RequestParams.isChineseLocale(AttendanceActivity.this)
                        ? startDateCn + "-" + endDateCn
                        : (startDate + " to " + endDate).replace("-", " ");
                holder.startEndView.setText(range);

                String end = "";
                if (RequestParams.isChineseLocale(context)) {
                    end = object.optString("days") + getString(R.string.dayTime_apply);
                } else {
                    // English adds a plural "s" above one day. Removing ".0" turns "2.0" into "2",
                    // while "1.5" is kept as is.
                    if (object.optDouble("days") > 1) {
                        end = object.optString("days") + getString(R.string.dayTime_apply)+ "s";
                    } else {
                        end = object.optString("days") + getString(R.string.dayTime_apply);
                    }
                }

                holder.dayNumView.setText(end.replace(".0", ""));

                // 请假类型
                String[] rpg = context.getResources().getStringArray(R.array.types);
                for (int k = 0; k < rpg.length; k++) {
                    // Type "1" maps to types[0], "2" to types[1], and so on.
                    if (object.optString("type").equals("" + (k + 1))) {
                        holder.matterView.setText(rpg[k]);
                        break;
                    }
                }

                // 审核
                String[] examine = context.getResources().getStringArray(R.array.examine);
                TypedArray bgs = context.getResources().obtainTypedArray(R.array.examine_img);
                for (int j = 0; j < examine.length; j++) {
                    // Status "j+1" selects both the text examine[j] and the background
                    // examine_img[j]. The TypedArray is recycled once the loop ends.
                    if (object.optString("status").equals("" + (j + 1))) {
                        holder.statusView.setText(examine[j]);
                        holder.statusView.setBackground(bgs.getDrawable(j));
                        break;
                    }
                }
                bgs.recycle();

                // the year header is shown only where the year changes
                if (i == 0) {
                    holder.yearLayout.setVisibility(View.VISIBLE);
                } else {
                    int current_year;
                    try {
                        date = sdf1.parse(listarray.optJSONObject(i - 1).optString("create_time"));
                        call.setTime(new java.sql.Date(date.getTime()));
                        current_year = call.get(Calendar.YEAR);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        current_year = 0;
                    }
                    if (temp == current_year) {
                        holder.yearLayout.setVisibility(View.GONE);
                    } else {
                        holder.yearLayout.setVisibility(View.VISIBLE);
                    }
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The detail page URL carries the leave id, the token and the app
                        // language.
                        String url = AppConfig.LEAVE_DETAIL_URL + "?";

                        url += "leave_id=" + object.optString("id") + "&token=" + RequestParams.getInstance(context).getToken() + "&Accept-Language=" + RequestParams.getInstance(AttendanceActivity.this).getLanguage();
                        Intent intent = new Intent(AttendanceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", AttendanceActivity.this.getString(R.string.leave_apply));
                        AttendanceActivity.this.startActivity(intent);
                        Logger.info("===url>" + AppConfig.LEAVE_DETAIL_URL + "?leave_id=" + object.optString("id"));
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Shows the tab's empty view with text chosen by request type and user type. Memos get a
     * type-1 text or the general one, parents get one fixed text, and leaves get their own text
     * only for user type 3; anything else falls back to att_no_record.
     */
    public void showEmptyState(int position, JSONArray array, ApiTask.TaskType emptyType) {
        FullListView listView = tabListViews.get(position);
        if (array == null || array.length() <= 0) {
            listView.setNoneViewVisibility(View.VISIBLE);
            ViewGroup none = (ViewGroup) listView.getNoneView();
            if (none != null) {
                int userType = RequestParams.getInstance(this).getUserType();
                none.findViewById(R.id.image_none).setVisibility(View.GONE);
                String hint = "";
                if (emptyType == ApiTask.TaskType.TaskType_AtteMemoList) {
                    if (userType == 1) {
                        hint = getString(R.string.att_no_record_remark_teacher);
                    } else {
                        hint = getString(R.string.att_no_record_remark_stu);
                    }
                } else if (emptyType == ApiTask.TaskType.TaskType_UserParents) {
                    hint = getString(R.string.att_no_record_parents_teacher);
                } else if (emptyType == ApiTask.TaskType.TaskType_AtteLeaveList) {
                    if (userType == 3) {
                        hint = getString(R.string.att_no_record_remark_leave);
                    }
                }

                if (hint.equalsIgnoreCase("")) {
                    hint = getString(R.string.att_no_record);
                }

                TextView textView = (TextView) none.findViewById(R.id.text_none);
                textView.setText(hint);
            }
        } else {
            listView.setNoneViewVisibility(View.GONE);
        }


    }

    /**
     * Dispatches clicks by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_im:
                // The message composer opens only when the current tab has loaded parents. It
                // receives the student id, the user's school group id and the number of parents.
                JSONArray parentList = tabDataLists.get(tabBar.getCurrentPosition());
                if (parentList != null && parentList.length() > 0) {

                    int schoolGroupidid = RequestParams.getInstance(this).loadUserInfo().optInt("school_groups_id");

                    Intent intent = new Intent(this, AddNewMessageActivity.class);
                    intent.putExtra("fromProfile", true);
                    intent.putExtra("userIds", getIntent().getStringExtra("userid"));
                    intent.putExtra("groups_id", schoolGroupidid);
                    intent.putExtra("parentNum", parentList.length());
                    startActivity(intent);
                }
                break;
            case R.id.btn_leave:
                // Opening a leave application needs both purviews.leave and purviews.leaveFuntion
                // set to "1"; otherwise a notice link opens.
                JSONObject purviews = RequestParams.getInstance(AttendanceActivity.this).getCurrentUser().optJSONObject("purviews");
                if (purviews != null && purviews.optString("leave").equalsIgnoreCase("1") && purviews.optString("leaveFuntion").equalsIgnoreCase("1")) {
                    startActivityForResult(new Intent(this, LeaveApplyActivity.class), 10023);
                } else {
                    openNoticeLink(getString(R.string.function_use_attendance));
                }
                break;

            case R.id.comment_icon_image:
                showPhotoPicker();
                break;
            case R.id.btn_reply:
                EditText commentEditText = (EditText) findViewById(R.id.comment_editText);
                // A memo needs either text or at least one picked image.
                if (commentEditText.getText().toString().trim().equalsIgnoreCase("")) {
                    if (PhotoUtils.encodedImages == null || PhotoUtils.encodedImages.size() == 0) {
                        Toast.makeText(this, getString(R.string.atte_add_pic), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                saveComment(tabBar.getCurrentPosition());
                break;
            case R.id.text_all_reset:
                showAttendAllDialog(true, false);
                break;
            case R.id.text_reset:
                resetAllAttendance(true);
                break;
            default:
                break;
        }
    }

    /**
     * The first call clears the shared photo state and creates the dialog. Each choice sets
     * maxSelection to 6, which refreshImageViews uses to decide whether to show the add cell. A
     * camera shot writes to a new file from ImageStorage and returns with request 1001; the album
     * returns with 1002.
     */
    private void showPhotoPicker() {
        if (pictureDialog == null) {
            clearPhotoCache();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int id) {
                    PhotoUtils.maxSelection = 6;
                    switch (id) {
                        case R.id.dialog_item1:
                            File photoTempFile = ImageStorage.createCameraFile(AttendanceActivity.this);
                            photoPath = photoTempFile.getAbsolutePath();

                            Intent intent = new Intent(AttendanceActivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", photoPath);
                            startActivityForResult(intent, 1001);

                            break;
                        case R.id.dialog_item2:
                            intent = new Intent(AttendanceActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * A save running for this activity is found under the key made of the task type name plus
     * hashCode(). While one runs, new items wait. Example: taps A and B during a running save
     * leave [A, B] pending; when the reply arrives, queueOrSave(A) sends both payloads at once,
     * tagged with [itemA, itemB].
     */
    private void queueOrSave(HashMap<String, Object> item) {
        // while a save is still running, later saves wait and are then sent together
        if (RequestParams.getInstance(this).getRunningTasks().containsKey("" + ApiTask.TaskType.TaskType_AtteSave + hashCode())) {
            pendingSaves.add(item);
            return;
        }
        if (pendingSaves.size() > 0) {
            JSONArray items = new JSONArray();
            JSONArray attes = new JSONArray();
            for (int i = 0; i < pendingSaves.size(); i++) {
                HashMap<String, Object> pending = pendingSaves.get(i);
                JSONArray pendingAttes = (JSONArray) pending.get("array");
                for (int j = 0; j < pendingAttes.length(); j++) {
                    attes.put(pendingAttes.optJSONObject(j));
                }
                items.put(pending.get("item"));
            }
            pendingSaves.clear();
            saveAttendance(false, items, attes);
            return;
        }
        // Single save, tagged with the student copy, so the reply takes the JSONObject branch.
        saveAttendance(false, item.get("item"), (JSONArray) item.get("array"));
    }

    /**
     * Every reply closes the loading dialog and stops the roll-call spinner. An Integer tag gives
     * the tab position; any other tag falls back to 0.
     */
    @Override
    public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag) {
        super.onResultWithTag(type, result, tag);
        removeDialog(DIALOG_LOADING);
        if (listView != null) {
            listView.stopLoading();
        }

        int position = 0;
        if (tag instanceof Integer) {
            position = (Integer) tag;
        }
        if (result instanceof Error) {
            removeDialog(DIALOG_LOADING_FINISHABLE);
            Error error = (Error) result;
            showMessageDialog(error.getMessage(), null, null);
            // In roll-call mode tabListViews is null, and the catch absorbs that.
            try {
                tabListViews.get(position).stopLoading();
            } catch (Exception e) {

            }
            return;
        }
        JSONObject jsonResult = null;
        if (result instanceof JSONObject) {
            jsonResult = (JSONObject) result;
        }
        switch (type) {
            case TaskType_AtteMemoList:
                if (jsonResult != null) {
                    // The new memos array replaces the tab's slot, and the empty state is updated
                    // from it.
                    tabDataLists.set(position, jsonResult.optJSONArray("memos"));
                    adapters.get(position).notifyDataSetChanged();
                    tabListViews.get(position).stopLoading();
                    showEmptyState(position, jsonResult.optJSONArray("memos"), type);
                }
                break;
            case TaskType_AtteLeaveList:
                if (jsonResult != null) {
                    tabDataLists.set(position, jsonResult.optJSONArray("leaves"));
                    adapters.get(position).notifyDataSetChanged();
                    tabListViews.get(position).stopLoading();
                    showEmptyState(position, jsonResult.optJSONArray("leaves"), type);
                }
                break;
            case TaskType_UserParents:
                if (jsonResult != null) {
                    JSONArray parentsArray = jsonResult.optJSONArray("parents");
                    tabDataLists.set(position, parentsArray);
                    adapters.get(position).notifyDataSetChanged();
                    tabListViews.get(position).stopLoading();

                    View bottomView = findViewById(R.id.bottom_view);

                    // The message button follows whether any parents came back.
                    if (parentsArray != null && parentsArray.length() > 0) {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                    } else {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    }


                    showEmptyState(position, jsonResult.optJSONArray("parents"), type);
                }
                break;
            case TaskType_AtteSave:
                System.out.println("====tag=" + tag);
                // Plays the success banner for every save reply that isn't an Error.
                showSubmitSuccess();

                int index;
                if (jsonResult != null) {
                    // Counts are refreshed from the save reply, so the tab numbers track the
                    // server.
                    counts = jsonResult.optJSONObject("nums");
                }

                // For a single-student save, any queued saves are sent first. The returned result
                // is then copied into the visible student with the same id, and its isLoading flag
                // is cleared.
                if (tag instanceof JSONObject) {
                    if (pendingSaves.size() > 0) {
                        queueOrSave(pendingSaves.get(0));
                    }
                    if (shownStudents == null || shownStudents.length() == 0) {
                        return;
                    }
                    JSONObject item = (JSONObject) tag;
                    for (int i = 0; i < shownStudents.length(); i++) {
                        JSONObject me = shownStudents.optJSONObject(i);
                        if (me != null && me.optString("id").equals(item.optString("id"))) {
                            try {
                                me.put("result", item.optString("result"));
                                me.put("isLoading", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            listAdapter.notifyDataSetChanged();
                            refreshTabCounts();
                            break;
                        }
                    }
                } else if (tag instanceof JSONArray) {
                    JSONArray sentStudents = (JSONArray) tag;

                    // With no student list loaded yet, the sent copies become the visible list.
                    if (allStudents == null) {
                        shownStudents = sentStudents;
                        listAdapter.notifyDataSetChanged();
                        refreshTabCounts();
                        return;
                    }

                    // Equal length with every student's id present is taken to mean the batch
                    // covered every student, so the sent copies replace the whole list. Otherwise
                    // each returned result is merged into the student with the same id.
                    if (allStudents.length() == sentStudents.length() && coversAllStudents(sentStudents)) {
                        allStudents = sentStudents;
                    } else {
                        for (index = 0; index < sentStudents.length(); index++) {
                            JSONObject sentStudent = sentStudents.optJSONObject(index);
                            for (int i = 0; i < allStudents.length(); i++) {
                                JSONObject stu = allStudents.optJSONObject(i);
                                if (stu != null && sentStudent.optString("id").equalsIgnoreCase(stu.optString("id"))) {
                                    if (pendingSaves.size() > 0) {
                                        queueOrSave(pendingSaves.get(0));
                                    }


                                    try {
                                        stu.put("result", sentStudent.optString("result"));
                                        stu.put("isLoading", false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    EditText searchEdit = (EditText) findViewById(R.id.search_text);

                    // Re-applies the current search, so shownStudents points at the updated
                    // student objects.
                    shownStudents = filterStudents(searchEdit.getText().toString());
                    listAdapter.notifyDataSetChanged();
                    refreshTabCounts();
                }

                break;
            // A list reply replaces the students and counts. has_edit decides the settings bar for
            // childType 1. The confirm bar needs hasConfirm, plus has_edit == 1 for class lists.
            // Finally the attend-all prompt is considered.
            case TaskType_AtteDetails:
            case TaskType_Groups_AtteList:
                if (jsonResult != null) {
                    counts = jsonResult.optJSONObject("nums");

                    allStudents = jsonResult.optJSONArray("stus");
                    shownStudents = allStudents;
                    listAdapter.notifyDataSetChanged();
                    refreshTabCounts();

                    if (type == ApiTask.TaskType.TaskType_AtteDetails) {
                        hasEdit = jsonResult.optInt("has_edit") == 1;
                        if (childType == 1) {
                            if (hasEdit) {
                                findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.setting_layout).setVisibility(View.GONE);
                            }
                        }
                    }
                    boolean ifShouldConfirm;
                    if (type == ApiTask.TaskType.TaskType_Groups_AtteList) {
                        ifShouldConfirm = jsonResult.optBoolean("hasConfirm");
                    } else {
                        ifShouldConfirm = (jsonResult.optInt("has_edit") == 1) && jsonResult.optBoolean("hasConfirm");
                    }
                    if (ifShouldConfirm) {
                        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    }

                    checkAndShowAttendAll();
                }
                break;
            case TaskType_AtteSaveMemo:
                DialogUtils.hideKeyboard(this);

                EditText commentEditText = (EditText) findViewById(R.id.comment_editText);
                commentEditText.setText("");
                JSONArray array = null;
                if (jsonResult != null) {
                    // The new memo is appended to this tab's array, creating it if missing, and
                    // the list scrolls to its last row.
                    array = tabDataLists.get(position);
                    if (array == null) {
                        array = new JSONArray();
                    }
                    array.put(jsonResult.optJSONObject("memo"));
                    tabDataLists.set(position, array);
                    index = tabListViews.get(position).getPrototype().getCount() - 1;
                    tabListViews.get(position).getPrototype().smoothScrollToPosition(index);
                }

                adapters.get(position).notifyDataSetChanged();
                findViewById(R.id.horizontalListView).setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                // The memo's photos are sent, so the shared photo state is cleared for the next
                // memo.
                clearPhotoCache();
                break;
            case TaskType_Uploadfile:
                // Upload replies come one at a time. Example with two images: the first reply
                // moves the index to 1 and starts image 1; the second moves it to 2, which is past
                // the last index, so the memo is saved. An Error reply returns early above, which
                // ends the chain without saving.
                if (result instanceof JSONObject) {
                    if (uploadedUrls == null) {
                        uploadedUrls = new ArrayList<String>();
                    }
                    uploadedUrls.add(((JSONObject) result).optString("name"));
                }

                // images are uploaded one after another, then the comment is saved
                uploadIndex++;
                if (uploadIndex > PhotoUtils.encodedImages.size() - 1) {
                    // With encodedImages emptied, the saveComment call below takes its no-upload
                    // branch and sends the memo.
                    PhotoUtils.encodedImages.clear();
                    removeDialog(DIALOG_LOADING_FINISHABLE);
                    saveComment(tabBar.getCurrentPosition());
                } else {
                    uploadImage(PhotoUtils.encodedImages.get(uploadIndex));
                }
                break;
            case TaskType_AtteDelMemo:
                // The tag is the deleted memo's id. The memo tab's array is rebuilt without it.
                JSONArray memos = tabDataLists.get(TAB_MEMO);
                JSONArray keptMemos = new JSONArray();
                if (memos != null && memos.length() > 0) {
                    for (index = 0; index < memos.length(); index++) {
                        JSONObject memo = memos.optJSONObject(index);
                        if (memo != null && !memo.optString("id").equalsIgnoreCase(tag.toString())) {
                            keptMemos.put(memo);
                        }
                    }
                }
                tabDataLists.set(TAB_MEMO, keptMemos);
                adapters.get(TAB_MEMO).notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Decodes paths in PhotoUtils.selectedPaths from selectedCount up to the list's end on a
     * worker thread. Each becomes a [Bitmap, path] entry in selectedImages, its bitmap is added to
     * PhotoUtils.bitmaps, and a copy is saved through FileUtils. The Handler is created on the
     * calling thread, so its messages run there: 2 opens the loading dialog, 1 rebuilds the
     * thumbnails, 3 closes the dialog after a failure.
     */
    public void loadSelectedImages() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: //完成成功
                        refreshImageViews();

                        System.out.println("size===restores=" + PhotoUtils.encodedImages.size());

                        break;
                    case 2:
                        showLoading(DIALOG_LOADING_FINISHABLE);
                        break;
                    case 3: //完成失败
                        removeDialog(DIALOG_LOADING_FINISHABLE);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);

                while (true) {
                    System.out.println("size====max=" + PhotoUtils.selectedCount + ",," + PhotoUtils.selectedPaths);
                    if (PhotoUtils.selectedCount < PhotoUtils.selectedPaths.size()) {
                        try {
                            String imagePath = PhotoUtils.selectedPaths.get(PhotoUtils.selectedCount);

                            // The second argument flags the file that the camera just wrote to
                            // photoPath.
                            Bitmap bitmap = PhotoUtils.loadCompressedBitmap(imagePath, imagePath.equalsIgnoreCase(photoPath));

                            System.out.println("size=22===" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
                            if (selectedImages == null) {
                                selectedImages = new ArrayList<Object>();
                            }
                            ArrayList<Object> image = new ArrayList<Object>();
                            image.add(bitmap);
                            image.add(imagePath);

                            selectedImages.add(image);

                            PhotoUtils.bitmaps.add(bitmap);
                            // The saved name is the file name without its extension:
                            // ".../IMG_1.jpg" becomes "IMG_1".
                            String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
                            FileUtils.saveBitmap(bitmap, "" + fileName);

                            // Advancing selectedCount only after a successful decode means a path
                            // that fails is retried on the next call, and the loop stops at the
                            // first failure.
                            PhotoUtils.selectedCount++;
                            System.out.println("size=222===" + "__" + PhotoUtils.selectedCount + "___" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
                        } catch (Exception e) {
                            System.out.println("size====e==" + PhotoUtils.selectedPaths + "__" + PhotoUtils.encodedImages);
                            System.out.println("size====e>" + e.getMessage());
                            e.printStackTrace();

                            msg = new Message();
                            msg.what = 3;
                            handler.sendMessage(msg);
                            break;
                        }
                    } else {
                        msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * True only for class details (childType 1) when the server's has_edit was not 1.
     */
    private boolean isNotEditable() {
        return childType == 1 && !hasEdit;
    }

    /**
     * Static helpers that let code holding an activity reference reach these private methods.
     */
    static boolean callIsNotEditable(AttendanceActivity activity) {
        return activity.isNotEditable();
    }

    /**
     * The item map must hold "item" (the student copy used as tag) and "array" (the JSONArray
     * payload), since queueOrSave reads both keys.
     */
    static void callQueueSave(AttendanceActivity activity, HashMap<String, Object> item) {
        activity.queueOrSave(item);
    }

    /**
     * Shows the success view and plays a 500ms move upward by 30dp. fillAfter keeps it at the end
     * position, and a HideAfterAnimationListener gets the view. The animation object is built once
     * and reused, and the view is shifted up by half its height before each start.
     */
    public void showSubmitSuccess() {
        View view = findViewById(R.id.submit_success_view);
        view.setVisibility(View.VISIBLE);
        if (submitAnimation == null) {
            int offset = DensityUtils.dpToPx(this, 30);
            submitAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -offset);
            submitAnimation.setDuration(500L);
            submitAnimation.setRepeatMode(2);
            submitAnimation.setFillAfter(true);
            submitAnimation.setAnimationListener(new HideAfterAnimationListener(this, view));
        }
        animationEnded = false;
        view.offsetTopAndBottom(-view.getHeight() / 2);
        view.startAnimation(submitAnimation);
    }

    /**
     * Parent rows for the student's parents tab. A master parent gets an icon and an extra label
     * after the identity text.
     */
    class ParentAdapter extends BaseListAdapter {
        Context context;
        int position;

        public ParentAdapter(Context context, int position) {
            super();
            this.context = context;
            this.position = position;
        }

        @Override
        public int getCount() {
            if (tabDataLists == null || position >= tabDataLists.size() || tabDataLists.get(position) == null) {
                return 0;
            }
            return tabDataLists.get(position).length();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listcell_parent, null);
            }

            JSONArray listarray = tabDataLists.get(position);

            JSONObject object = listarray.optJSONObject(i);
            if (object != null) {
                ImageLoader2.loadImage(object.optString("head_img"), (ImageView) convertView.findViewById(R.id.user_header), ImageLoader2.STYLE_HEAD);
                ((TextView) convertView.findViewById(R.id.text_name)).setText(object.optString("name"));
                ((TextView) convertView.findViewById(R.id.text_phone)).setText(object.optString("phone"));

                TextView typeLable = (TextView) convertView.findViewById(R.id.text_identity);
                if (object.optString("ismaster").equalsIgnoreCase("1")) {
                    convertView.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                    typeLable.setText(getIdentityLabel(object.optInt("type_name")) + getString(R.string.atte_main_parent));
                } else {
                    convertView.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                    typeLable.setText(getIdentityLabel(object.optInt("type_name")));
                }
            }

            return convertView;
        }

        /**
         * Identity codes: 1 father, 2 mother, 3 guardian, and any other value, including a missing
         * type_name read as 0, gives "other".
         */
        public String getIdentityLabel(int needtype) {
            String type = "";
            if (needtype == 1) {
                type = getString(R.string.identify_father);
            } else if (needtype == 2) {
                type = getString(R.string.identify_mother);
            } else if (needtype == 3) {
                type = getString(R.string.identify_guardian);
            } else {
                type = getString(R.string.identify_other);
            }
            return type;
        }
    }

    /**
     * Registered on each record web header as "runAndroidJs". It keeps the WebView it resizes.
     */
    class WebJsBridge {

        WebView webView;

        public WebJsBridge(WebView webView) {
            this.webView = webView;
        }

        // called from the page with "2" when it has no records
        @JavascriptInterface
        public void runJs(final String isNoRecord) {
            // JavaScript interface calls arrive on a thread other than the UI thread, so the
            // layout change is posted with runOnUiThread.
            System.out.println("=====isNoRecord>" + isNoRecord);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With "2", the view height becomes the screen height minus 100dp; on a 1920px
                    // screen at density 3 that is 1920 − 300 = 1620px. Any other value fills the
                    // parent.
                    if ("2".equalsIgnoreCase(isNoRecord)) {
                        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        layoutParam.height = getWindowManager().getDefaultDisplay().getHeight() - DensityUtils.dpToPx(AttendanceActivity.this, 100);
                        webView.setLayoutParams(layoutParam);
                    } else {
                        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        webView.setLayoutParams(layoutParam);
                    }
                }
            });
        }

    }

}
