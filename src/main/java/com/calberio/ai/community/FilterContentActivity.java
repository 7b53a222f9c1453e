/*
 * Runs a filtered search and lists the results. The filter groups arrive as the "datas" JSON
 * string, along with the area and an isGoodsClass flag, all as intent extras. renderTags shows the
 * selected filters as chips. applyFilters turns the selected items into request parameters for
 * either an activity search or a goods list, and onResult2 either replaces or appends the results
 * depending on refreshing. The filter dialog writes a new selection back into filterData, areaCode
 * and areaName, then redraws the chips and restarts the refresh. page and refreshing are shared
 * between the list callbacks and onResult2.
 */
package com.calberio.ai.community;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.ActivityClassListAdapter;
import com.calberio.ai.widget.FilterDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterContentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * filterData is an array of groups. Each group has a "type" string and an "items" array, whose
     * entries carry "selected", "name", "id" and, for goodsclass, "code". renderTags and
     * applyFilters both read it.
     */
    private JSONArray filterData;
    private String areaCode;
    private String areaName;
    private LinearLayout tagContainer;
    /**
     * These filter values are rebuilt from filterData by applyFilters before each request. The
     * multi-select ones hold comma-separated ids.
     */
    private String priceType = "";
    private String dates = "";
    private JSONArray goodsClassCodes;
    private String ages = "";
    private String classList = "";
    private String character = "";
    /**
     * page is 1 on refresh, goes up by one on load-more and is stepped back by one when a request
     * fails.
     */
    private int page = 1;
    /**
     * This flag chooses the goods list request over the activity search and limits the chips to
     * goodsclass items.
     */
    private boolean isGoodsClass = false;

    FullListView listView;
    BaseAdapter adapter;
    /**
     * When true, onResult2 replaces resultList with the new page; when false, it appends the page
     * to the rows already shown.
     */
    boolean refreshing;
    JSONArray resultList;

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        listView.stopRefresh();
        if (result instanceof Error)
        {
            // A failed page other than the first is undone, so the next load-more asks for the
            // same page again. A failed first page stays at 1.
            if (page != 1) page -= 1;
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject mainData = result instanceof JSONObject ? (JSONObject) result : null;
        // For the activity search, "list" holds the page and "total_page" holds the page count.
        // Load-more stays on while page is below that count: page 2 of 3 keeps it on, page 3 of 3
        // turns it off. A missing total_page reads as 0, which turns it off.
        if (type == ApiTask.TaskType.TaskOrMethod_Activity_Search && mainData != null) {
            JSONArray data = mainData.optJSONArray("list");
            if (refreshing) {
                resultList = data;
            } else {
                resultList = CommonUtils.mergeJsonArrays(resultList, data);
            }
            if (page < mainData.optInt("total_page")) {
                listView.setRemoreable(true);
            }  else {
                listView.setRemoreable(false);
            }
            adapter.setData(resultList);
        }
        // The goods list response has no page count. A full page of 10, the size applyFilters
        // sends, is taken to mean more may follow, while 7 goods turn load-more off.
        if (type == ApiTask.TaskType.TaskType_V3_EShop_GoodsList && mainData != null) {
            JSONArray data = mainData.optJSONArray("goods");
            if (refreshing) {
                resultList = data;
            } else {
                resultList = CommonUtils.mergeJsonArrays(resultList, data);
            }
            if (data.length() == 10) {
                listView.setRemoreable(true);
            }  else {
                listView.setRemoreable(false);
            }
            adapter.setData(resultList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.lv_select:
                // The dialog starts from the current selection and area. Its listener stores the
                // new choice, redraws the chips and then refreshes, which resets page and rebuilds
                // the parameters.
                FilterDialog filterDialog = FilterDialog.newInstance(filterData, areaCode, areaName);
                filterDialog.setOnFilterSelectListener(new FilterDialog.FilterSelectListener() {
                    @Override
                    public void onSelected(JSONArray filterData, String addressCode,String addressName) {
                        FilterContentActivity.this.filterData = filterData;
                        FilterContentActivity.this.areaName = addressName;
                        FilterContentActivity.this.areaCode = addressCode;
                        renderTags();
                        listView.startRefresh();
                    }
                });
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                filterDialog.show(transaction, "df");
                break;
        }
    }
    private void resetFilters(){
        // Every parameter is cleared before applyFilters refills it, so items deselected since the
        // last request are not sent again. goodsClassCodes gets a fresh empty array.
        priceType = "";
        dates = "";
        ages = "";
        classList = "";
        character = "";
        goodsClassCodes = new JSONArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_content);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        setupListView();
        // initView parses filterData before startRefresh runs, because applyFilters reads
        // filterData.
        initView();
        listView.startRefresh();
    }

    private int dp(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
        // which becomes 28.
        int px = (int)(dp * density + 0.5f);
        return  px;
    }

    private void setupListView()
    {
        listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnRefreshListener() {
            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                applyFilters();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                page += 1;
                applyFilters();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // The same ActivityClassListAdapter is used for both activity results and goods results.
        adapter = new ActivityClassListAdapter(context);
        listView.setAdapter(adapter);
    }

    private void renderTags() {
        // Chips are rebuilt from scratch on every call.
        tagContainer.removeAllViews();

        List<String> tags = new ArrayList<>();

        // In activity mode the area name comes first, followed by each selected item of every
        // group. In goods mode only selected goodsclass items are shown, and the area is left out.
        if (!isGoodsClass){
            tags.add(areaName);
            for (int i = 0; i < filterData.length(); i++) {
                JSONArray items = filterData.optJSONObject(i).optJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item.optBoolean("selected")) {
                        tags.add(item.optString("name"));
                    }
                }
            }
        } else {
            for (int i = 0; i < filterData.length(); i++) {
                if (filterData.optJSONObject(i).optString("type").equals("goodsclass")){
                    JSONArray items = filterData.optJSONObject(i).optJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.optJSONObject(j);
                        if (item.optBoolean("selected")) {
                            tags.add(item.optString("name"));
                        }
                    }
                }
            }
        }


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The setMargins call inside the loop replaces these values before any chip is added. As a
        // result every chip gets 5 px at top and bottom and dp(7) on the right; the raw 5 is in
        // pixels, not dp.
        params.setMargins(10, 0, 0, 0);

        for (int i = 0; i < tags.size(); i++) {
            // 创建一个TextView
            TextView textView = new TextView(this);
            textView.setText(tags.get(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,11f);
            textView.setTextColor(Color.parseColor("#DB8526"));
            textView.setBackgroundResource(R.drawable.bg_filter_tag);
            textView.setPadding(dp(10), dp(5), dp(10), dp(5));// 设置边距
            params.setMargins(0, 5, dp(7), 5);

            tagContainer.addView(textView,params);
        }
    }

    private void applyFilters() {
        // Each item of each group is checked against its group's type, and selected ids are
        // gathered into the matching parameter.
        resetFilters();
        for (int i = 0; i< filterData.length(); i ++) {
            JSONArray items = filterData.optJSONObject(i).optJSONArray("items");
            for (int j = 0; j < items.length(); j ++) {
                JSONObject item = items.optJSONObject(j);
                // price_type holds a single value, so if several items are selected the last one
                // wins.
                if (filterData.optJSONObject(i).optString("type").equals("price_type") && item.optBoolean("selected")) {
                    priceType = item.optString("id");
                }
                if (filterData.optJSONObject(i).optString("type").equals("date") && item.optBoolean("selected")) {
                    // Multi-select groups build a string with a trailing comma, which is trimmed
                    // below. For example, ids "1" and "3" become "1,3," and then "1,3".
                    dates = dates + item.optString("id") + ",";
                }
                if (filterData.optJSONObject(i).optString("type").equals("ages") && item.optBoolean("selected")) {
                    ages = ages + item.optString("id") + ",";
                }
                if (filterData.optJSONObject(i).optString("type").equals("class_list") && item.optBoolean("selected")) {
                    classList = classList + item.optString("id") + ",";
                }
                if (filterData.optJSONObject(i).optString("type").equals("character") && item.optBoolean("selected")) {
                    character = character + item.optString("id") + ",";
                }
                if (filterData.optJSONObject(i).optString("type").equals("goodsclass") && item.optBoolean("selected")) {
                    // Goods classes are sent by "code" rather than "id", and go out as the JSON
                    // array's string form, e.g. ["c1","c2"].
                    goodsClassCodes.put(item.optString("code"));
                }
            }
        }
        // Only non-empty strings are trimmed; a group with nothing selected stays "".
        if (!TextUtils.isEmpty(dates))
            dates = dates.substring(0,dates.length()-1);
        if (!TextUtils.isEmpty(classList))
            classList = classList.substring(0,classList.length()-1);
        if (!TextUtils.isEmpty(character))
            character = character.substring(0,character.length()-1);
        if (!TextUtils.isEmpty(ages))
            ages = ages.substring(0,ages.length()-1);

        if (isGoodsClass){
            // The page size of 10 here is the number that onResult2 compares against to decide on
            // load-more.
            HashMap<String, Object> params = RequestParams.eShopGoodsListParams("", goodsClassCodes.toString(), "", "", "", page, 10);
            RequestParams.getInstance(this).startTask(params, this);
        }else {
            // The activity search takes no page size, and it sends areaCode, which the goods
            // request leaves out.
            HashMap<String, Object> params = RequestParams.activitySearchParams(page, priceType, areaCode, dates, ages, classList, character);
            RequestParams.getInstance(this).startTask(params, this);
        }
    }

    private void initView() {
        try {
            // If "datas" is not valid JSON, the exception is only printed. areaCode, areaName and
            // isGoodsClass are then skipped too, because they are read after the parse inside the
            // same try.
            filterData = new JSONArray(getIntent().getStringExtra("datas"));
            areaCode = getIntent().getStringExtra("areaCode");
            areaName = getIntent().getStringExtra("area");
            isGoodsClass = getIntent().getBooleanExtra("isGoodsClass", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.lv_select).setOnClickListener(this);
        tagContainer = (LinearLayout)findViewById(R.id.lv_tag);
        // Chips for the incoming selection are drawn right away, before any results arrive.
        renderTags();
    }

}
