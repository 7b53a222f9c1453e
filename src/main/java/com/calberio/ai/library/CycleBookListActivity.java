/*
 * Lists, page by page, the books or assets that belong to one cycle count item whose id comes from
 * the intent. The isAsset extra picks both the adapter and which request each refresh or load-more
 * sends. onCreate starts a refresh at once, and onResult2 replaces or appends the rows, toggles
 * load-more and shows an empty-state text when nothing has loaded. pageNo and isRefresh are set by
 * the list callbacks and read by onResult2.
 */
package com.calberio.ai.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetBorrowListAdapter;
import com.calberio.ai.library.adapter.BookBorrowListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图书/资产列表
 */
public class CycleBookListActivity extends BaseActivity {

    private TextView nullTv;
    FullListView listView;
    /**
     * Typed as the common base class so one field can hold either adapter; onResult2 only needs
     * setData.
     */
    BaseAdapter adapter;
    int pageNo = 1;
    /**
     * Also the full-page threshold that decides whether load-more stays enabled.
     */
    int pageSize = 20;
    /**
     * Sent with every page request. It is null when the intent lacks the extra.
     */
    private String cycleCountItemId;
    JSONArray records;
    boolean isRefresh;
    /**
     * Defaults to false when the extra is missing, so the book list is used.
     */
    private boolean isAsset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_book_list);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        // Must run before setupListView, which uses isAsset to choose the adapter.
        readIntent();
        initView();
        setupListView();
        // Starts the first load as soon as the listener and adapter are in place.
        listView.startRefresh();
    }

    private void initView() {
        nullTv = findViewById(R.id.null_tv);
        findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void readIntent() {
        cycleCountItemId = getIntent().getStringExtra("cycleCountItemId");
        isAsset = getIntent().getBooleanExtra("isAsset", false);
    }

    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView.getlisetView().setVerticalScrollBarEnabled(false);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // Going back to page 1 with the refresh flag makes onResult2 replace the rows.
                isRefresh = true;
                pageNo = 1;
                if (isAsset) {
                    requestAssetList();
                } else {
                    requestBookList();
                }

            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // Incremented before the request. If this page fails, onResult2 decrements it so
                // the same page is requested next time.
                pageNo++;
                if (isAsset) {
                    requestAssetList();
                } else {
                    requestBookList();
                }
            }

            @Override
            public void onScroll(int disX) {

            }
        });
        if (isAsset) {
            adapter = new AssetBorrowListAdapter(context);
            listView.setAdapter(adapter);
        } else {
            adapter = new BookBorrowListAdapter(context);
            ((BookBorrowListAdapter) adapter).setShowBookCode(true);
            listView.setAdapter(adapter);
        }
    }

    private void requestAssetList() {
        HashMap<String, Object> params = RequestParams.assetPageCycleItemAssetParams(cycleCountItemId, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    private void requestBookList() {
        HashMap<String, Object> params = RequestParams.libraryCycleCountItemBookPageParams(cycleCountItemId, pageNo, pageSize);
        RequestParams.getInstance(this).sendRequest(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        listView.stopRefresh();
        if (object instanceof Error) {
            // Only load-more failures roll pageNo back; a refresh already starts from page 1.
            if (!isRefresh) pageNo--;
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }


        switch (type) {
            case TaskType_Library_Cycle_Count_Item_Book_Page_Single_List:
            case TaskType_Asset_Page_Cycle_Item_Asset_Single:
                // Book and asset responses share the same paging logic.
                JSONArray jsonArray = jsonObject.optJSONArray("records");
                if (isRefresh) {
                    records = jsonArray;
                } else {
                    records = CommonUtils.mergeJsonArrays(records, jsonArray);
                }
                // Fewer than 20 rows, or no array at all, marks the end. A page of 20 rows keeps
                // load-more enabled, while 13 rows disables it.
                if (jsonArray == null || jsonArray.length() < pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                // Checks the merged rows, so the empty text shows only when nothing at all has
                // loaded.
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;
        }
    }

}
