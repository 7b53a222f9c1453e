/*
 * Shows one user's asset borrow-and-return records as a paged, filterable list under a header with
 * that user's counts. The current user id lives in the static AssetsStockFlags.label: onCreate
 * clears it, and onResume reads it into userId and hasUser, then shows either the user view or a
 * scan prompt that opens MipcaActivityCapture. With a user, the list's refresh callback asks for
 * the stats and page 1 of records, and its load-more callback asks for the next page. Both replies
 * arrive in onResult2, which fills the header or replaces or appends records. Three pickers set
 * selectedType, selectedTab and selectedStatus, which go into every records request, and changing
 * type or tab rebuilds the status choices.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsRecordAdapter;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.library.LibraryStringHolder;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsBorrowReturnActivity extends BaseActivity implements View.OnClickListener {
    private BaseAdapter adapter;
    private FullListView listView;
    private View headView;

    private RelativeLayout userLayout;
    private RelativeLayout nullLayout;
    private LinearLayout filterLayout;
    private TextView switchUserTv;
    private TextView filterTypeTv;
    private TextView filterTabTv;
    private TextView filterStatusTv;

    /**
     * Picker choices, each entry with a "name" shown to the user and a "type" sent with the
     * records request.
     */
    private JSONArray typeOptions;
    private JSONArray tabOptions;
    private JSONArray statusOptions;

    /**
     * Records shown so far: replaced by the reply for page 1, extended by each later page, then
     * handed to the adapter.
     */
    private JSONArray records;
    /**
     * Copied from AssetsStockFlags.label in refreshUserState; hasUser is true only when it is
     * non-empty, and both list callbacks end loading without a request while it is false.
     */
    private String userId;
    private boolean hasUser;
    /**
     * True while the pending records request is for page 1; onResult2 uses it to replace rather
     * than merge, and to decide whether a failed request rolls page back.
     */
    boolean refreshing;
    int page = 1;
    /**
     * Also the yardstick in onResult2 for whether a full page came back, so more may exist.
     */
    int pageSize = 10;

    private int selectedType;
    private String selectedTab;
    private String selectedStatus;


    /**
     * Builds the toolbar and switch button first, then the header and its filters, and only then
     * the list, because initListView adds headView as a header and initFilters looks its views up
     * inside it.
     */
    private void initView() {
        setTopPaddingHeight(Color.parseColor("#FFDAA3"));
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        findViewById(R.id.toolbar_line).setBackgroundColor(Color.parseColor("#FFDAA3"));
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.assets_borrow_return);
        findViewById(R.id.back_btn).setOnClickListener(this);
        switchUserTv = findViewById(R.id.switch_user_tv);
        switchUserTv.setBackground(DrawableUtils.roundDrawable(this, Color.parseColor("#10000000"), 50));
        switchUserTv.setOnClickListener(this);
        initHeadView();
        initFilters();
        initListView();
    }

    private void initHeadView() {
        headView = View.inflate(this, R.layout.layout_assets_borrow_return_head, null);
        headView.findViewById(R.id.bottom_layout).setBackground(DrawableUtils.roundDrawable(context, Color.parseColor("#FFF0DA"), 8));
        userLayout = headView.findViewById(R.id.user_layout);
        nullLayout = headView.findViewById(R.id.null_layout);
        filterLayout = headView.findViewById(R.id.filter_layout);
    }

    private void initFilters() {
        filterTypeTv = headView.findViewById(R.id.filter_type_tv);
        filterTabTv = headView.findViewById(R.id.filter_tab_tv);
        filterStatusTv = headView.findViewById(R.id.filter_status_tv);
        filterTypeTv.setOnClickListener(this);
        filterTabTv.setOnClickListener(this);
        filterStatusTv.setOnClickListener(this);

        // Only the entries passed to put become choices, so this array holds types 1 and 2 in that
        // order.
        typeOptions = new JSONArray();
        try {
            JSONObject json0 = new JSONObject();
            json0.put("name", getString(R.string.assets_all));
            json0.put("type", 0);

            JSONObject json1 = new JSONObject();
            json1.put("name", getString(R.string.assets_gdzc));
            json1.put("type", 1);

            JSONObject json2 = new JSONObject();
            json2.put("name", getString(R.string.assets_xhp));
            json2.put("type", 2);

            typeOptions.put(json1);
            typeOptions.put(json2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Choices are the tabs "application", "lost" and "cancel", in that order.
        tabOptions = new JSONArray();
        try {
            JSONObject json0 = new JSONObject();
            json0.put("name", getString(R.string.assets_all));
            json0.put("type", "");

            JSONObject json1 = new JSONObject();
            json1.put("name", getString(R.string.assets_apply_record));
            json1.put("type", "application");

            JSONObject json2 = new JSONObject();
            json2.put("name", getString(R.string.assets_lost_record));
            json2.put("type", "lost");

            JSONObject json3 = new JSONObject();
            json3.put("name", getString(R.string.assets_cancel_record));
            json3.put("type", "cancel");

            tabOptions.put(json1);
            tabOptions.put(json2);
            tabOptions.put(json3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Start from index 0 of each array, which is type 1 and tab "application";
        // updateStatusOptions must run after selectedTab is set, because it builds the status
        // choices from that tab.
        selectedType = typeOptions.optJSONObject(0).optInt("type");
        filterTypeTv.setText(typeOptions.optJSONObject(0).optString("name"));
        selectedTab = tabOptions.optJSONObject(0).optString("type");
        filterTabTv.setText(tabOptions.optJSONObject(0).optString("name"));
        updateStatusOptions();
    }

    private void initListView() {
        listView = findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // Without a user there is nothing to load, so the list's loading state is ended at
                // once.
                if (!hasUser) {
                    listView.loadComplete();
                    return;
                }
                // Stats and page 1 go out together; refreshing is set before requestRecords so the
                // reply replaces records instead of being merged onto them.
                requestMyStats();
                refreshing = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                if (!hasUser) {
                    listView.loadComplete();
                    return;
                }
                refreshing = false;
                // page is raised before the request; if it fails, onResult2 lowers it again, so
                // the next load-more asks for the same page. Example: at page 2 a load-more asks
                // for page 3, and on error page goes back to 2.
                page++;
                requestRecords();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onScroll(int state) {
            }
        });

        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row view is built only when the list has none to reuse; the holder is read
                // back from its tag, so the cast relies on AssetsRecordAdapter storing itself as
                // the tag of the view it returns.
                if (convertView == null) {
                    convertView = new AssetsRecordAdapter(context, 0).getView();
                }
                AssetsRecordAdapter holder = (AssetsRecordAdapter) convertView.getTag();
                holder.bind(dataArray.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.addHeaderView(headView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_borrow_return);
        // Clearing the shared label before the views are built means a new screen finds no user in
        // onResume unless the label is set again in between.
        resetUserSession();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is read on every resume, not only at creation, so coming back from another
        // screen picks up whatever user the label now holds; with a user the header and filters
        // are shown, otherwise the list is emptied.
        refreshUserState();
        if (hasUser) {
            showUserState();
        } else {
            showNoUser();
        }
    }

    private void resetUserSession() {
        AssetsStockFlags.label = "";
        AssetsStockFlags.count = 2;
    }

    private void refreshUserState() {
        userId = AssetsStockFlags.label;
        hasUser = !TextUtils.isEmpty(userId);
    }

    private void showUserState() {
        switchUserTv.setVisibility(View.VISIBLE);
        userLayout.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        nullLayout.setVisibility(View.GONE);
        listView.refresh();
    }

    private void showNoUser() {
        switchUserTv.setVisibility(View.GONE);
        // setData(null) empties the list, and null_layout gets its click listener only here, so
        // the scan prompt becomes clickable once this has run.
        adapter.setData(null);
        userLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        nullLayout.setVisibility(View.VISIBLE);
        nullLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.switch_user_tv:
                // Switching user signs the desk's user out: the list is cleared and the scan
                // prompt is shown.
                AssetsStockFlags.label = "";
                // hasUser is cleared along with the label, so the list callbacks stop sending
                // requests at once instead of waiting for the next resume.
                hasUser = false;
                showNoUser();
                break;
            case R.id.null_layout:
                // Started with startActivity, so no result comes back to this screen; a user is
                // picked up only from the label read in onResume.
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                intent.putExtra("getAssetsLogin", true);
                startActivity(intent);
                break;
            case R.id.filter_type_tv:
                showTypePicker();
                break;
            case R.id.filter_tab_tv:
                showTabPicker();
                break;
            case R.id.filter_status_tv:
                showStatusPicker();
                break;
        }
    }

    private void showTypePicker() {
        if (typeOptions == null) return;
        // options1 is the index picked in the one-column list built below, which follows the order
        // of typeOptions; a new type rebuilds the status choices, which also resets the status
        // filter to its first choice, before the list refresh.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
                    JSONObject item = typeOptions.optJSONObject(options1);
                    filterTypeTv.setText(item.optString("name"));
                    selectedType = item.optInt("type");
                    updateStatusOptions();
                    listView.refresh();
                })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < typeOptions.length(); i++) {
            options.add(typeOptions.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(options);
        pvOptions.show();
    }

    private void showTabPicker() {
        if (typeOptions == null) return;
        // Same flow as the type picker; a new tab changes which statuses exist, so
        // updateStatusOptions runs before the refresh.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
                    JSONObject item = tabOptions.optJSONObject(options1);
                    filterTabTv.setText(item.optString("name"));
                    selectedTab = item.optString("type");
                    updateStatusOptions();
                    listView.refresh();
                })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < tabOptions.length(); i++) {
            options.add(tabOptions.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(options);
        pvOptions.show();
    }

    private void showStatusPicker() {
        if (typeOptions == null) return;
        // Only selectedStatus changes here; statusOptions is read when the callback fires, so it
        // holds whatever the latest updateStatusOptions built.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
                    JSONObject item = statusOptions.optJSONObject(options1);
                    filterStatusTv.setText(item.optString("name"));
                    selectedStatus = item.optString("type");
                    listView.refresh();
                })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < statusOptions.length(); i++) {
            options.add(statusOptions.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(options);
        pvOptions.show();
    }

    /**
     * 设置状态栏透明，页面布局延伸到状态栏下方，顶部布局留出状态栏高度
     */
    private void setupStatusBar() {
        Window window = getWindow();
        // 取消设置Window半透明的Flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 添加Flag把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int visibility = window.getDecorView().getSystemUiVisibility();
        // 布局稳定并延伸到状态栏下方
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // 状态栏使用深色图标
        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        // 设置状态栏颜色，实现全透明
        window.setStatusBarColor(Color.TRANSPARENT);
        findViewById(R.id.top_layout).setPadding(0, ScreenUtils.getStatusBarHeight(context), 0, 0);
    }

    /**
     * Fills the header from the stats reply; a class name, when present, is added in parentheses,
     * so name N with class C shows as "N(C)". Each count is shown as text, and a missing key shows
     * as empty text because optString falls back to an empty string.
     */
    public void bindUserStats(JSONObject json) {
        ImageView userImg = headView.findViewById(R.id.user_img);
        TextView nameTv = headView.findViewById(R.id.name_tv);
        TextView useIngTv = headView.findViewById(R.id.use_ing_tv);
        TextView applyIngTv = headView.findViewById(R.id.apply_ing_tv);
        TextView unreceiveTv = headView.findViewById(R.id.unreceive_tv);
        TextView returnedTv = headView.findViewById(R.id.returned_tv);

        if (TextUtils.isEmpty(json.optString("stuClassName"))) {
            nameTv.setText(json.optString("name"));
        } else {
            nameTv.setText(json.optString("name") + "(" + json.optString("stuClassName") + ")");
        }

        ImageLoader2.loadImage(json.optString("head_img"), userImg, ImageLoader2.STYLE_HEAD);
        useIngTv.setText(json.optString("useNum"));
        applyIngTv.setText(json.optString("applyNum"));
        unreceiveTv.setText(json.optString("waitNum"));
        returnedTv.setText(json.optString("returnNum"));
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // Every reply, whatever its task, first removes the loading dialog and ends the list's
        // loading state, so a failed request does not leave the indicator running.
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        listView.loadComplete();

        if (result instanceof Error) {
            // Only a failed load-more of records rolls page back; a failed refresh keeps page at
            // 1, and a failed stats request leaves page alone.
            if (taskType == ApiTask.TaskType.TaskType_Asset_Page_Application && !refreshing) {
                page--;
            }
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        // Replies that are neither an Error nor a JSONObject are dropped.
        if (json == null) return;
        switch (taskType) {
            case TaskType_Asset_My_Stats:
                bindUserStats(json);
                break;
            case TaskType_Asset_Page_Application:
                JSONArray array = json.optJSONArray("records");
                // refreshing tells whether this reply is for page 1: it then replaces records,
                // otherwise mergeJsonArrays joins the new page onto what is already shown.
                if (refreshing) {
                    records = array;
                } else {
                    records = CommonUtils.mergeJsonArrays(records, array);
                }
                // More can be loaded only when the page came back full: with pageSize 10, a reply
                // of 10 records allows another load-more, while 7 records or a missing array do
                // not.
                listView.setRemoreable(array != null && array.length() == pageSize);
                adapter.setData(records);
                break;
        }
    }

    private void requestMyStats() {
        // Both requests go through the shared RequestParams instance with this activity as
        // listener, so replies come back to onResult2 and are told apart by task type.
        HashMap<String, Object> params = RequestParams.assetMyStatsParams(userId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestRecords() {
        // Filters and page are read at call time, so callers must update them before calling, as
        // onRefresh and onLoadMore do with page.
        HashMap<String, Object> params = RequestParams.assetApplicationPageParams(userId, selectedType, selectedTab, selectedStatus, "", page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void updateStatusOptions() {
        // Rebuilds the status choices from selectedTab and resets the status filter to the first
        // choice, so a change of type or tab always drops the previous status pick.
        statusOptions = new JSONArray();
        try {
            JSONObject json0 = new JSONObject();
            json0.put("name", getString(R.string.assets_all));
            json0.put("type", "");

            JSONObject json1 = new JSONObject();
            json1.put("name", getString(R.string.assets_cancelled));
            json1.put("type", 0);

            JSONObject json2 = new JSONObject();
            json2.put("name", getString(R.string.assets_pending));
            json2.put("type", 1);

            JSONObject json3 = new JSONObject();
            json3.put("name", getString(R.string.assets_unreceive));
            json3.put("type", 2);

            JSONObject json4 = new JSONObject();
            json4.put("name", getString(R.string.assets_received));
            json4.put("type", 3);

            JSONObject json5 = new JSONObject();
            json5.put("name", getString(R.string.assets_not_pass));
            json5.put("type", 4);

            JSONObject json6 = new JSONObject();
            json6.put("name", getString(R.string.assets_returned));
            json6.put("type", 5);
            // An empty or "application" tab gets all seven choices, types "" and 0 to 5. Other
            // tabs get a shorter list: for "lost" the types are "", 0, 1, 2 and 3, and for
            // "cancel" they are "", 1, 2 and 3.
            if (TextUtils.isEmpty(selectedTab) || selectedTab.equals("application")) {
                statusOptions.put(json0);
                statusOptions.put(json1);
                statusOptions.put(json2);
                statusOptions.put(json3);
                statusOptions.put(json4);
                statusOptions.put(json5);
                statusOptions.put(json6);
            } else {
                statusOptions.put(json0);
                if (selectedTab.equals("lost")) {
                    statusOptions.put(json1);
                }
                statusOptions.put(json2);
                // json3 keeps type 2 under a different label, and json5 keeps its label but is
                // sent as type 3; all these objects are built anew on each call, so the edits do
                // not carry over to a later rebuild.
                json3.put("name", getString(R.string.lib_pass_yes));
                statusOptions.put(json3);
                json5.put("type", 3);
                statusOptions.put(json5);
            }
            // Reached only when every put above succeeded; the status button and selectedStatus
            // both take the first choice of the new list.
            filterStatusTv.setText(json0.optString("name"));
            selectedStatus = json0.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
