/*
 * Runs the asset index screen: a left expandable list of classification groups, a right paged list
 * of assets, a type filter picker and a menu of related screens. onCreate wires the views, then
 * requests the classification tree and an authorization check, and every reply is handled by
 * onResult2 according to its task type. bindClassTree rewrites the tree in place and stores it in
 * treeData, which AssetsIndexAdapter reads and changes through the package accessors. Picking a
 * group, a child or a filter type sets classId, filterType and the breadcrumb text, then restarts
 * the right list. The right list's refresh and load-more callbacks reset or advance page and
 * request the next slice of assets.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsApplyAdapter;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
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

public class AssetsIndexActivity extends BaseActivity implements View.OnClickListener {

    private FullListView rightListView;
    private ExpandableListView leftListView;
    private TextView classNameTv;
    private TextView nullTv;
    private TextView filterTagTv;
    private BaseAdapter listAdapter;
    /**
     * Rows shown in the right list: replaced on a refresh reply and extended on a load-more reply.
     */
    private JSONArray records;
    /**
     * Classification tree after bindClassTree: each group's "children" array starts with an added
     * "all" entry carrying the group's own id. It is null until the tree reply arrives and is
     * shared with the left adapter.
     */
    private JSONArray treeData;
    /**
     * Entries for the filter picker; a picker option index is also an index into this array.
     */
    JSONArray assetTypes;
    private ExpandableListAdapter leftAdapter;
    private String classId;
    /**
     * Sent as the asset type filter; the default 0 matches the "all" entry built in buildTypeList.
     */
    private int filterType;
    /**
     * When false, the next group expansion keeps the child the adapter just checked and does not
     * auto-select the group's first child. The expand listener sets it back to true, so only one
     * expansion is affected.
     */
    private boolean groupSelectable = true;
    /**
     * Tells onResult2 whether the asset reply replaces records (true) or is appended to them
     * (false).
     */
    private boolean refresh;
    private int page = 1;
    private final int pageSize = 10;

    // Accessors used by AssetsIndexAdapter
    JSONArray getTreeData() {
        return treeData;
    }

    ExpandableListView getLeftListView() {
        return leftListView;
    }

    TextView getClassNameTv() {
        return classNameTv;
    }

    BaseAdapter getListAdapter() {
        return listAdapter;
    }

    FullListView getRightListView() {
        return rightListView;
    }

    /**
     * The adapter sets this to false just before calling expandGroup, so its own child choice is
     * not overwritten by the expand listener.
     */
    void setGroupSelectable(boolean groupSelectable) {
        this.groupSelectable = groupSelectable;
    }

    void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * Builds the three filter entries with type values 0, 1 and 2. Their order is the picker's
     * order. If a put throws, the entries added so far stay in place.
     */
    private void buildTypeList() {
        assetTypes = new JSONArray();
        try {
            JSONObject all = new JSONObject();
            all.put("name", getString(R.string.assets_all));
            all.put("type", 0);

            JSONObject fix = new JSONObject();
            fix.put("name", getString(R.string.assets_gdzc));
            fix.put("type", 1);

            JSONObject small = new JSONObject();
            small.put("name", getString(R.string.assets_xhp));
            small.put("type", 2);

            assetTypes.put(all);
            assetTypes.put(fix);
            assetTypes.put(small);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initLeftList() {
        leftListView = findViewById(R.id.left_listview);
        leftAdapter = new AssetsIndexAdapter(this);
        leftListView.setAdapter(leftAdapter);

        // Makes the list an accordion and, unless the adapter suppressed it, selects the "all"
        // child of the group that was just expanded.
        leftListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Before the tree is loaded there is nothing to select, so the listener only
                // clears the suppression flag.
                if (treeData == null) {
                    if (!groupSelectable) {
                        groupSelectable = true;
                    }
                    return;
                }

                // Collapses every other group so that only one group is open at a time.
                for (int i = 0; i < treeData.length(); i++) {
                    if (i != groupPosition) {
                        leftListView.collapseGroup(i);
                    }
                }

                // Clears isCheck in every group, then checks child 0 of this group, which is the
                // "all" entry from bindClassTree. For example, expanding group "Office" sets
                // classId to that group's id and shows "Office > " followed by the all label.
                if (groupSelectable) {
                    //清空原来选中项
                    for (int i = 0; i < treeData.length(); i++) {
                        JSONArray temp = treeData.optJSONObject(i).optJSONArray("children");
                        for (int j = 0; j < temp.length(); j++) {
                            try {
                                temp.optJSONObject(j).put("isCheck", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        JSONObject object = treeData.optJSONObject(groupPosition).optJSONArray("children").optJSONObject(0);
                        object.put("isCheck", true);
                        classId = object.optString("id");
                        classNameTv.setText(treeData.optJSONObject(groupPosition).optString("name")
                                + " > " + object.optString("name"));
                        // Empties the right list first so rows from the previous class are not
                        // shown while the new class loads.
                        listAdapter.setData(null);
                        rightListView.startRefresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted to run on a later pass of the message loop, after the collapse and
                    // expand calls above have been handled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leftListView.smoothScrollToPosition(groupPosition);
                        }
                    }, 100);
                }

                // Restores auto-selection for later expansions whether or not this one was
                // suppressed.
                if (!groupSelectable) groupSelectable = true;
            }

        });

        // Runs before loadClassTree, so treeData is still null here; if the listener fires, it
        // only resets groupSelectable.
        leftListView.expandGroup(0);
    }

    private void initRightList() {
        rightListView = findViewById(R.id.right_listview);
        rightListView.setScrollbarFadingEnabled(false);
        rightListView.setVerticalScrollBarEnabled(false);
        rightListView.setReadmoreText(getString(R.string.refresh_more));
        rightListView.setReadmoreResource(R.drawable.refresh_animation_list);
        rightListView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onCountChanged(int count) {

            }

            // A refresh always restarts at page 1, and onResult2 replaces records with the reply.
            @Override
            public void onRefresh() {
                refresh = true;
                page = 1;
                loadAssetPage();
            }

            // page is advanced before the request. If the request fails, onResult2 steps it back
            // so the same page is asked for again.
            @Override
            public void onLoadMore() {
                refresh = false;
                page++;
                loadAssetPage();
            }

        });

        // Each row view comes from AssetsApplyAdapter. This relies on that view holding its
        // AssetsApplyAdapter as its tag so that recycled rows can be rebound.
        listAdapter = new BaseAdapter(context) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new AssetsApplyAdapter(context, 0).getView();
                }

                AssetsApplyAdapter adapter = (AssetsApplyAdapter) convertView.getTag();
                adapter.bind(dataArray.optJSONObject(position));
                return convertView;
            }
        };
        rightListView.setAdapter(listAdapter);

    }

    private void initFilter() {
        classNameTv = findViewById(R.id.class_name_tv);
        filterTagTv = findViewById(R.id.filter_tag_tv);
        filterTagTv.setOnClickListener(v -> showTypePicker());
    }

    private void initSearch() {
        RelativeLayout layout = findViewById(R.id.search_layout);
        layout.setBackground(DrawableUtils.getRoundDrawable(context,
                Color.parseColor("#10555555"), 50));

        TextView searchTv = findViewById(R.id.search_tv);
        searchTv.setOnClickListener(v -> {
            startActivity(new Intent(context, AssetsSearchActivity.class));
        });

        TextView btn = findViewById(R.id.search_btn);
        btn.setBackground(DrawableUtils.getRoundDrawable(context, Color.WHITE, 20));
        btn.setOnClickListener(v -> {
            startActivity(new Intent(context, AssetsSearchActivity.class));
        });
    }

    /**
     * The reply is handled under TaskType_Asset_Check_Auth in onResult2.
     */
    private void checkAuth(){
        HashMap<String, Object> params = RequestParams.buildAssetAuthCheckParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Shows the loading dialog; onResult2 removes it when any reply arrives.
     */
    private void loadClassTree() {
        showLoading(DIALOG_LOADING);

        HashMap<String, Object> params = RequestParams.buildClassificationTreeParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Asks for one page of assets for the current classId and filterType with an empty keyword.
     * For example, page 3 with pageSize 10 covers items 21 to 30.
     */
    private void loadAssetPage() {
        HashMap<String, Object> params = RequestParams.assetPageParams(classId, filterType, "", page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Changes each group of the reply in place, inserting an "all" child first. For example,
     * {id:5, name:"Office", children:[A,B]} becomes children [{name:all label, id:5}, A, B]. Group
     * 0's "all" child is pre-checked, which sets classId and the breadcrumb.
     */
    private void bindClassTree(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.optJSONObject(i);
                JSONArray temp = new JSONArray();

                JSONObject all = new JSONObject();
                all.put("name", getString(R.string.assets_all));
                // The id is stored as an int, and optString later turns it into text, for example
                // "5", for classId.
                all.put("id", object.optInt("id"));

                if (i == 0) {
                    all.put("isCheck", true);
                    classId = all.optString("id");
                    classNameTv.setText(object.optString("name")
                            + " > " + all.optString("name"));
                }

                temp.put(all);
                JSONArray children = object.optJSONArray("children");
                if (children != null) {
                    for (int j = 0; j < children.length(); j++) {
                        temp.put(children.optJSONObject(j));
                    }
                }
                object.put("children", temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assigned only after the rewrite, so the adapter never reads a group without its "all"
        // child.
        treeData = jsonArray;

        for (int i = 0; i < treeData.length(); i++) {
            leftListView.collapseGroup(i);
        }

        // Expanding group 0 with groupSelectable true runs the expand listener, which re-checks
        // group 0's first child and restarts the right list.
        leftListView.expandGroup(0);
        rightListView.startRefresh();
    }


    /**
     * Lets the layout draw under a transparent status bar with dark icons. top_layout is padded by
     * the status bar height so its content starts below the bar.
     */
    private void initStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int option = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(option);
        window.setStatusBarColor(Color.TRANSPARENT);

        LinearLayout temp = findViewById(R.id.top_layout);
        temp.setPadding(0, ScreenUtils.getStatusBarHeight(context), 0, 0);
    }

    private void showTypePicker() {
        if (assetTypes == null) return;

        // options1 is the chosen row index into assetTypes. The choice updates the label and
        // filterType and reloads from the first page.
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, (options1, options2, options3, v) -> {
            JSONObject temp = assetTypes.optJSONObject(options1);
            filterTagTv.setText(temp.optString("name"));
            filterType = temp.optInt("type");
            rightListView.startRefresh();
        }).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).build();

        List<String> list = new ArrayList<>();
        for (int i = 0; i < assetTypes.length(); i++) {
            list.add(assetTypes.optJSONObject(i).optString("name"));
        }

        pickerView.setPicker(list);
        pickerView.show();
    }

    private void initView() {
        nullTv = findViewById(R.id.null_tv);
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.assets_assets_apply);
        findViewById(R.id.back_btn).setOnClickListener(this);

        findViewById(R.id.index_menu_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.index_menu_mange).setOnClickListener(this);
        findViewById(R.id.index_menu_qrcode).setOnClickListener(this);
        findViewById(R.id.index_menu_record).setOnClickListener(this);
        findViewById(R.id.index_menu_message).setOnClickListener(this);
        // The manage entry stays hidden until the auth check reports circulationManagement.
        findViewById(R.id.index_menu_mange).setVisibility(View.GONE);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object yapiReturn) {
        super.onResult2(taskType, yapiReturn);

        // Replies that arrive after context is gone are ignored.
        if (context == null) return;

        removeDialog(DIALOG_LOADING);

        // Ends the list's refresh or load-more indicator for every reply type, including errors.
        rightListView.stopRefresh();
        if (yapiReturn instanceof Error) {
            // Undoes the page increment of a failed load-more. For example, a failed move from
            // page 2 to 3 puts page back to 2, so the next load-more asks for page 3 again.
            if (taskType == ApiTask.TaskType.TaskType_Asset_Page_Asset && !refresh && page > 1) page--;
            openNoticeLink(((Error) yapiReturn).getMessage());
            return;
        }

        JSONObject yaPiObject = null;
        if (yapiReturn instanceof JSONObject) {
            yaPiObject = (JSONObject) yapiReturn;
        }

        // A reply that is neither an Error nor a JSONObject is ignored.
        if (yaPiObject == null) return;

        switch (taskType) {
            case TaskType_Asset_List_Tree_Classification:
                bindClassTree(yaPiObject.optJSONArray("data"));
                rightListView.startRefresh();
                break;

            case TaskType_Asset_Page_Asset:
                JSONArray list = yaPiObject.optJSONArray("records");
                if (refresh) records = list;
                else records = CommonUtils.mergeJsonArrays(records, list);

                // Load-more stays on only after a full page. With pageSize 10, a reply of 10 rows
                // allows more, while 7 rows or a missing array do not. If the total is an exact
                // multiple of 10, the last load-more returns an empty page.
                rightListView.setRemoreable(list == null || list.length() != pageSize ? false : true);

                // The empty-state text depends on the combined rows, not only on this page.
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }

                listAdapter.setData(records);

                break;
            case TaskType_Asset_Check_Auth:

                // Stored in a static field so other asset screens can read it.
                AssetsStockFlags.flag = yaPiObject.optBoolean("inventoryManagement");

                if (yaPiObject.optBoolean("circulationManagement")){
                    findViewById(R.id.index_menu_mange).setVisibility(View.VISIBLE);
                }

                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.index_menu_mange:
                startActivity(new Intent(this, AssetsManageActivity.class));
                break;
            case R.id.index_menu_qrcode:
                Intent intent = new Intent(this, AccountQrCodeActivity.class);
                intent.putExtra("isLib", true);
                startActivity(intent);
                break;
            case R.id.index_menu_record:
                startActivity(new Intent(this, AssetsRecordActivity.class));
                break;
            case R.id.index_menu_message:
                startActivity(new Intent(this, AssetsMessageActivity.class));
                break;
        }

    }

    /**
     * The order matters: initLeftList expands group 0 while treeData is still null, so classNameTv
     * is not used yet. initFilter and initRightList create the views that the tree reply and the
     * expand listener use. The two requests come last, after every view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_index);

        buildTypeList();
        initView();
        initSearch();
        initLeftList();
        initFilter();
        initRightList();
        loadClassTree();
        checkAuth();
    }

    /**
     * Another screen's asset-apply event reloads the right list from page 1. The null check covers
     * events that arrive before initRightList.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Assets_Apply_List:
                if (rightListView != null)
                    rightListView.startRefresh();
                break;
            default:
                break;
        }

    }

}
