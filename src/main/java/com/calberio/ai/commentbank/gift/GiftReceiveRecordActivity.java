/*
 * Shows one student's gift receive records in a paged, pull-to-refresh list, optionally limited to
 * a single day. The student comes in as a JSON string in the "user" extra and fills the header. A
 * refresh sets page to 1, and load-more increments it. onResult2 clears the adapter on page 1 and
 * appends otherwise, and on error it steps the page back. The date picker and the clear button
 * change filterDate and then start a refresh.
 */
package com.calberio.ai.commentbank.gift;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.gift.adapter.GiftConvertRecordAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class GiftReceiveRecordActivity extends BaseActivity {

    private TextView nameTv, numberTv, switchTv;
    private ImageView headImg;
    private TextView filterTv;
    private ImageView clearImg;
    private YCRefreshView recyclerView;

    private GiftConvertRecordAdapter adapter;
    /**
     * page is 1-based; each request asks for pageSize records.
     */
    private int page = 1, pageSize = 20;
    /**
     * An empty string means no date filter.
     */
    private String filterDate = "";
    private JSONObject user;

    /**
     * If parsing fails, user stays null: the header stays blank and loadRecords sends an empty
     * user id.
     */
    private void parseUser() {
        try {
            user = new JSONObject(getIntent().getStringExtra("user"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GiftConvertRecordAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);

        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes onResult2 clear the adapter before adding the new
                // records.
                page = 1;
                loadRecords();
            }
        });

        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page is advanced before the request, and onResult2 undoes this if the request
                // fails.
                page++;
                loadRecords();
            }
        });

        // Sets the footer shown when no more pages load, and the view shown when the list is
        // empty.
        adapter.setNoMore(R.layout.view_nomore);
        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    private void loadRecords() {
        // The student's id is added separately as "params_userId", after the page params are
        // built.
        HashMap<String, Object> params = RequestParams.giftReceivePageParams("", -1, filterDate, page, pageSize);
        params.put("params_userId", user != null ? user.optString("id") : "");
        RequestParams.getInstance(context).startTask(params, this);
    }

    private void showDatePicker() {
        // The picker shows year, month and day only.
        new com.bigkoo.pickerview.builder.TimePickerBuilder(context, (date, v) -> {
            filterDate = CommonUtils.formatDate(date);
            filterTv.setText(filterDate);
            clearImg.setVisibility(View.VISIBLE);
            // startRefresh goes through the refresh listener, so the filtered query starts again
            // from page 1.
            recyclerView.startRefresh();
        }).setType(new boolean[]{true, true, true, false, false, false}).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).build().show();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nameTv = findViewById(R.id.name_tv);
        numberTv = findViewById(R.id.number_tv);
        switchTv = findViewById(R.id.switch_tv);
        headImg = findViewById(R.id.head_img);

        if(user != null) {
            nameTv.setText(user.optString("name"));
            numberTv.setText(user.optString("classNo"));
            com.calberio.ai.config.ImageLoader.loadImage(headImg, user.optString("headImg"));
        }

        filterTv = findViewById(R.id.filter_tv);
        filterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        clearImg = findViewById(R.id.clear_img);
        clearImg.setVisibility(View.GONE);
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the filter restores the all-time label and reloads from page 1.
                filterDate = "";
                filterTv.setText(R.string.cb_all_time);
                clearImg.setVisibility(View.GONE);
                recyclerView.startRefresh();
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object ret) {
        super.onResult2(taskType, ret);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The spinner stops for every result, errors included.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);

        if (ret != null) {
            if(ret instanceof Error) {
                String message = ((Error) ret).getMessage();
                // Steps back so the next load-more asks for the same page again; a failed page 3
                // returns page to 2, and the next load-more requests 3 again. Page 1 is never
                // lowered.
                if (page > 1) {
                    page--;
                }
                showMessageDialog(message,null,null);
                return;
            }

            JSONObject json = null;
            if(ret instanceof JSONObject) {
                json = (JSONObject) ret;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Gift_Receive_Page:
                        List<JSONObject> objects = new ArrayList<>();
                        JSONArray array = json.optJSONArray("records");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                objects.add(array.optJSONObject(i));
                            }
                        }
                        // On page 1 the list is replaced rather than extended, so a refresh or
                        // filter change does not leave old rows behind.
                        if(page == 1) {
                            adapter.clear();
                        }
                        adapter.addAll(objects);
                        break;
                }
            }
        }
    }

    /**
     * parseUser must run before initView, which reads user for the header. setupRecyclerView must
     * run before startRefresh, which needs the listener and adapter in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_receive_record);
        parseUser();
        initView();
        setupRecyclerView();
        recyclerView.startRefresh();
    }
}
