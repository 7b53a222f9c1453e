/*
 * Shows a paged, searchable list of asset records narrowed by three filters (asset type, record
 * kind and status), fetched through RequestParams.assetBorrowerApplicationParams. The filter
 * values and the search keyword are kept in fields. Every search, picker choice or
 * Event_Assets_Record_List event calls listView.refresh(); the list listener's onRefresh then
 * resets page to 1 and calls requestRecords, while onLoadMore asks for the next page. onResult2
 * replaces or appends the returned rows, turns load-more on only when a full page came back, and
 * shows the empty-text view when no rows are kept. The status choices depend on the selected
 * record kind, so buildStatusOptions must run after applyValue is set.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsRecordAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.DensityUtils;
import com.utils.ScreenUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsRecordActivity extends BaseActivity {

    private FullListView listView;
    private TextView nullTv;
    /**
     * Rows kept across loaded pages. A refresh replaces them and a load-more extends them, and the
     * result is handed to the adapter.
     */
    private JSONArray records;
    private BaseAdapter adapter;
    /**
     * One-based page index sent with each request. Refresh resets it to 1, load-more increments
     * it, and a failed load-more steps it back.
     */
    private int page = 1;
    /**
     * Rows requested per page. A response with exactly this many rows is taken to mean more may
     * follow.
     */
    private final int pageSize = 10;
    /**
     * True when the pending request is a refresh and false for a load-more. onResult2 reads it to
     * choose between replacing and appending, and to decide whether to roll page back.
     */
    private boolean refreshing;
    private int dimColor;
    /**
     * Current filters sent with every request. typeValue is 0, 1 or 2 from typeOptions. applyValue
     * and statusValue hold the "type" of the chosen entry as text, where an empty string means
     * all. keyword stays null until the first search.
     */
    private int typeValue;
    private String applyValue;
    private String statusValue;
    private String keyword;
    private TextView filterTypeTv;
    private TextView filterApplyTv;
    private TextView filterStatusTv;
    /**
     * Each entry is a JSONObject with a display "name" and a "type" value. The pickers list the
     * names in array order and map the chosen index back to the same entry.
     */
    private JSONArray statusOptions;
    private JSONArray applyOptions;
    private JSONArray typeOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_record);
        initConstants();
        initView();
        initSearch();
        initFilters();
        initList();
        // The first load uses the same refresh path as searches and filter changes, starting at
        // page 1 with the default filters.
        listView.refresh();
    }

    private void initConstants() {
        // Resets the static AssetsStockFlags.count to zero each time this screen is created.
        AssetsStockFlags.count = 0;
        dimColor = DensityUtils.dpToPx(this.context,0.5f);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetsRecordActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.assets_record);
        nullTv = findViewById(R.id.null_tv);
    }

    private void initSearch() {
        findViewById(R.id.search_tv).setVisibility(View.GONE);
        findViewById(R.id.search_layout).setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.parseColor("#10555555"),50));
        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action triggers a reload. Returning false for other
                // actions leaves them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty box sets keyword to an empty string rather than null.
                    keyword = searchEdit.getText().toString();
                    AssetsRecordActivity.this.listView.refresh();
                    CommonUtils.hideKeyboard(AssetsRecordActivity.this);
                    return true;
                }
                return false;
            }
        });
        TextView searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.WHITE,20));
        // The button repeats the keyboard search steps, so both ways of searching behave the same.
        searchBtn.setOnClickListener(v -> {
            keyword = searchEdit.getText().toString();
            AssetsRecordActivity.this.listView.refresh();
            CommonUtils.hideKeyboard(AssetsRecordActivity.this);
        });
    }

    private void initFilters() {
        filterTypeTv = findViewById(R.id.filter_type_tv);
        filterApplyTv = findViewById(R.id.filter_tab_tv);
        filterStatusTv = findViewById(R.id.filter_status_tv);
        filterTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker();
            }
        });
        filterApplyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyPicker();
            }
        });
        filterStatusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusPicker();
            }
        });

        // Type filter values: 0 for all, then 1 and 2. Entry 0 becomes the default.
        typeOptions = new JSONArray();
        try {
            JSONObject o1 = new JSONObject();
            o1.put("name",getString(R.string.assets_all));
            o1.put("type",0);
            JSONObject o2 = new JSONObject();
            o2.put("name",getString(R.string.assets_gdzc));
            o2.put("type",1);
            JSONObject o3 = new JSONObject();
            o3.put("name",getString(R.string.assets_xhp));
            o3.put("type",2);
            typeOptions.put(o1);
            typeOptions.put(o2);
            typeOptions.put(o3);
        }catch (JSONException e) {
            e.printStackTrace();
        }



        applyOptions = new JSONArray();
        try {
            JSONObject o1 = new JSONObject();
            o1.put("name",getString(R.string.assets_all));
            o1.put("type","");

            JSONObject o2 = new JSONObject();
            o2.put("name",getString(R.string.assets_apply_record));
            o2.put("type","application");

            JSONObject o3 = new JSONObject();
            o3.put("name",getString(R.string.assets_lost_record));
            o3.put("type","lost");

            JSONObject o4 = new JSONObject();
            o4.put("name",getString(R.string.assets_cancel_record));
            o4.put("type","cancel");
            applyOptions.put(o2);
            applyOptions.put(o3);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Each default comes from entry 0 of its array, so the initial applyValue is the "type" of
        // the first entry in applyOptions.
        typeValue = typeOptions.optJSONObject(0).optInt("type");
        filterTypeTv.setText(typeOptions.optJSONObject(0).optString("name"));
        applyValue = applyOptions.optJSONObject(0).optString("type");
        filterApplyTv.setText(applyOptions.optJSONObject(0).optString("name"));

        // Runs last because the status list it builds depends on the applyValue set just above.
        buildStatusOptions();
    }

    /**
     * Rebuilds the status choices for the current applyValue, then resets statusValue and its
     * label to the first entry, the empty "all" type. An empty or "application" value gets all
     * seven entries, typed "" and 0 to 5. Any other value gets "all", the type 0 entry only for
     * "lost", type 1, type 2 under a new label, and the not-pass entry retyped to 3. For example,
     * "lost" yields "", 0, 1, 2, 3 and "cancel" yields "", 1, 2, 3.
     */
    private void buildStatusOptions() {
        statusOptions = new JSONArray();
        try {
            JSONObject o1 = new JSONObject();
            o1.put("name", getString(R.string.assets_all));
            o1.put("type", "");

            JSONObject o2 = new JSONObject();
            o2.put("name", getString(R.string.assets_cancelled));
            o2.put("type", 0);

            JSONObject o3 = new JSONObject();
            o3.put("name", getString(R.string.assets_pending));
            o3.put("type", 1);

            JSONObject o4 = new JSONObject();
            o4.put("name", getString(R.string.assets_unreceive));
            o4.put("type", 2);

            JSONObject o5 = new JSONObject();
            o5.put("name", getString(R.string.assets_received));
            o5.put("type", 3);

            JSONObject o6 = new JSONObject();
            o6.put("name", getString(R.string.assets_not_pass));
            o6.put("type", 4);

            JSONObject o7 = new JSONObject();
            o7.put("name", getString(R.string.assets_returned));
            o7.put("type", 5);

            if (TextUtils.isEmpty(applyValue) || applyValue.equals("application")) {
                statusOptions.put(o1);
                statusOptions.put(o2);
                statusOptions.put(o3);
                statusOptions.put(o4);
                statusOptions.put(o5);
                statusOptions.put(o6);
                statusOptions.put(o7);
            } else {
                statusOptions.put(o1);
                if (applyValue.equals("lost")) {
                    statusOptions.put(o2);
                }
                statusOptions.put(o3);
	            // The type 2 entry gets a different label in this branch, but its type value stays
	            // 2.
	            o4.put("name", getString(R.string.lib_pass_yes));
                statusOptions.put(o4);
                // Changes the not-pass entry from 4 to 3, so in this branch type 3 is sent under
                // the not-pass label instead of the received one.
                o6.put("type", 3);
                statusOptions.put(o6);
            }

            // optString turns the int types into text, so statusValue becomes a string such as
            // "1", or "" for all.
            statusValue = statusOptions.optJSONObject(0).optString("type");
            filterStatusTv.setText(statusOptions.optJSONObject(0).optString("name"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initList() {
        listView = findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(this.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over at page 1 and marks the response to replace the current
                // rows.
                refreshing = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                // A load-more asks for the next page and marks the response to be appended.
                // onResult2 steps page back if the request fails.
                refreshing = false;
                page++;
                requestRecords();
            }

            @Override
            public void onScroll(int position) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                // A row is built only when no recycled view is given. The cast below relies on
                // createView storing the AssetsRecordAdapter as the view's tag.
                if (view == null) {
                    view = new AssetsRecordAdapter(context, 0).createView();
                }
                ((AssetsRecordAdapter) view.getTag()).bind(dataArray.optJSONObject(position));
                return view;
            }
        });
    }

    private void requestRecords() {
        // Sends the current type, apply and status filters and the keyword, together with page and
        // pageSize. The response arrives in onResult2.
        HashMap<String, Object> map = RequestParams.assetBorrowerApplicationParams(typeValue,applyValue,statusValue,keyword,page,pageSize);
        RequestParams.getInstance(this).startTask(map, this);
    }


    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch (msg.type) {
            // This event reloads the list with the current filters. The null check covers an event
            // that arrives before initList has assigned listView.
            case Event_Assets_Record_List:
                if (listView != null) {
                    listView.refresh();
                }
        }

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // The loading dialog and the list's loading indicator are cleared for every result,
        // failures included, before any branching.
        removeDialog(DIALOG_LOADING);
        listView.stopLoading();
        if (result instanceof Error) {
            // A failed load-more undoes its page++, so the next load-more asks for the same page
            // again. A failed refresh leaves page at 1.
            if (!refreshing) {
                page--;
            }
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        switch (type) {
            case TaskType_Asset_Page_Borrower_Application:
                JSONArray arr = json.optJSONArray("records");
                // A refresh replaces the rows. A load-more appends the new page to those already
                // shown, using mergeJsonArrays.
                if (refreshing) {
                    records = arr;
                } else {
                    records = CommonUtils.mergeJsonArrays(records,arr);
                }
                // A full page of 10 rows keeps load-more on. A shorter page, for example 7 rows,
                // or a missing array turns it off.
                if (arr != null && arr.length() == pageSize) {
                    listView.setRemoreable(true);

                } else {
                    listView.setRemoreable(false);
                }
                // The empty view follows the total rows kept rather than the latest page, so an
                // empty load-more page does not show it.
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                }else {
                    nullTv.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;

            default:
                break;
        }
    }

    private void initStatusBar() {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        window.setStatusBarColor(Color.TRANSPARENT);
        LinearLayout topLayout = findViewById(R.id.top_layout);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this.context);
        topLayout.setPadding(0,statusBarHeight,0,0);
    }

    /**
     * Picking a type sets typeValue and rebuilds the status options, which resets the status
     * filter to all, and then reloads the list.
     */
    private void showTypePicker() {
        if (typeOptions == null) {
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this.context, (options1, option2, options3, v) -> {
            JSONObject value = typeOptions.optJSONObject(options1);
            filterTypeTv.setText(value.optString("name"));
            typeValue = value.optInt("type");
            buildStatusOptions();
            listView.refresh();
        }).setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确定按钮文字
                .build();
        // Names are added in array order, so the picker's index options1 points straight back to
        // the matching entry in typeOptions.
        List<String> list = new ArrayList<>();
        for (int i = 0;i < typeOptions.length();i++) {
            Object type = typeOptions.optJSONObject(i);
            String typeDes = ((JSONObject) type).optString("name");
            list.add(typeDes);
        }

        pvOptions.setPicker(list);
        pvOptions.show();
    }

    private void showApplyPicker() {
        if (applyOptions == null) {
            return;
        }
        // Changing the record kind rebuilds the status list for that kind and resets the status
        // filter to all before reloading, because the status codes differ between kinds.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this.context, (options1, option2, options3, v) -> {
            JSONObject value = applyOptions.optJSONObject(options1);
            filterApplyTv.setText(value.optString("name"));
            applyValue = value.optString("type");
            buildStatusOptions();
            listView.refresh();
        }).setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确定按钮文字
                .build();
        List<String> list = new ArrayList<>();
        for (int i = 0;i < applyOptions.length();i++) {
            Object type = applyOptions.optJSONObject(i);
            String typeDes = ((JSONObject) type).optString("name");
            list.add(typeDes);
        }

        pvOptions.setPicker(list);
        pvOptions.show();
    }

    private void showStatusPicker() {
        if (statusOptions == null) {
            return;
        }
        // Only statusValue and its label change here. The status list itself stays as
        // buildStatusOptions last built it.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this.context, (options1, option2, options3, v) -> {
            JSONObject value = statusOptions.optJSONObject(options1);
            filterStatusTv.setText(value.optString("name"));
            statusValue = value.optString("type");
            listView.refresh();
        }).setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确定按钮文字
                .build();
        List<String> list = new ArrayList<>();
        for (int i = 0;i < statusOptions.length();i++) {
            Object type = statusOptions.optJSONObject(i);
            String typeDes = ((JSONObject) type).optString("name");
            list.add(typeDes);
        }

        pvOptions.setPicker(list);
        pvOptions.show();
    }

}
