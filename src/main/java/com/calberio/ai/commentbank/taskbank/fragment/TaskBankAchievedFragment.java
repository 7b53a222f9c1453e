/*
 * Lists growth tasks for one year in one of two adapters chosen by pageType: a plain list for
 * TYPE_LIST, or a date list adapter for any other value. onCreate inflates the layout and reads
 * the arguments. It shows the top header only for TYPE_DATE, builds the matching adapter and
 * starts a refresh. The refresh and load-more listeners set pageNum and call requestPage, and a
 * TYPE_DATE refresh also requests the year totals. onResult2 dispatches on the task type.
 * setYearId and the Event_TaskBank_List_Update event both restart the refresh.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.TaskBankDetailDateListAdapter;
import com.calberio.ai.commentbank.adapter.TaskBankDetailListAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class TaskBankAchievedFragment extends BaseFragment {
    /**
     * These are the pageType values. Any other value, including 0 from missing arguments, takes
     * the date adapter branch but gets no header and no year total.
     */
    public static final int TYPE_LIST = 1;
    public static final int TYPE_DATE = 2;
    private int pageType;
    /**
     * pageNum starts at 1 and is reset to 1 on refresh. Load-more raises it by one before
     * requesting, and page 1 responses replace the rows.
     */
    private int pageNum = 1;
    private int pageSize = 20;

    private TextView totalPointsView;
    private YCRefreshView refreshView;
    private TaskBankDetailListAdapter listAdapter;
    private TaskBankDetailDateListAdapter dateAdapter;
    /**
     * yearId can be replaced later through setYearId. Each request reads its current value.
     */
    private String yearId;

    /**
     * Stores pageType and yearId in the arguments bundle, which readArguments reads during
     * onCreate.
     */
    public static TaskBankAchievedFragment newInstance(int pageType, String yearId) {
        TaskBankAchievedFragment fragment = new TaskBankAchievedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("yearId", yearId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without arguments, pageType stays 0 and yearId stays null.
     */
    private void readArguments() {
        if (getArguments() != null) {
            pageType = getArguments().getInt("pageType", 0);
            yearId = getArguments().getString("yearId");
        }
    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        // Only one of listAdapter and dateAdapter is created, and the other stays null. onResult2
        // therefore branches on the same pageType test to pick the adapter it fills.
        if (pageType == TYPE_LIST) {
            listAdapter = new TaskBankDetailListAdapter(activity);
            refreshView.setAdapterWithProgress(listAdapter);
            listAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The increment comes before the request, so the next page is asked for and
                    // appended.
                    pageNum++;
                    requestPage();
                }
            });
            // Sets the layout shown once the adapter reports that there is nothing more to load.
            listAdapter.setNoMore(R.layout.view_nomore);
        } else {
            dateAdapter = new TaskBankDetailDateListAdapter(activity);
            refreshView.setAdapterWithProgress(dateAdapter);
            dateAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    pageNum++;
                    requestPage();
                }
            });
            dateAdapter.setNoMore(R.layout.view_nomore);
        }
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging at page 1, which makes onResult2 clear the chosen
                // adapter.
                pageNum = 1;
                requestPage();
                // The year totals do not depend on the page, so they are fetched once per refresh
                // and not on load-more.
                if (pageType == TYPE_DATE) {
                    requestYearTotal();
                }
            }
        });
        refreshView.setEmptyView(R.layout.layout_no_data);
    }

    /**
     * Requests the star and point totals for the current yearId. onResult2 writes them into
     * totalPointsView.
     */
    private void requestYearTotal() {
        HashMap<String, Object> params = RequestParams.buildGrowthYearTotalParams(yearId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void requestPage() {
        HashMap<String, Object> params = RequestParams.buildGrowthTaskPageParams(pageType, yearId, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void initView() {
        totalPointsView = rootView.findViewById(R.id.total_points_tv);
        // The header holding totalPointsView is made visible only for TYPE_DATE, the only type
        // that requests totals.
        if (pageType == TYPE_DATE) {
            rootView.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the view already exists, a refresh reloads the list with the new year. Otherwise only
     * the field changes.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;
        if (refreshView != null) {
            refreshView.startRefresh();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType resultTaskType, Object resultObject) {
        super.onResult2(resultTaskType, resultObject);
        // The spinner and loading dialog are cleared for every response, including errors, before
        // the checks below.
        refreshView.setRefreshing(false);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if (resultObject == null) {
            return;
        }
        if (resultObject instanceof Error) {
            showMsgDialog(((Error) resultObject).getMessage(), null, null);
            return;
        }
        JSONObject resultJson = null;
        if (resultObject instanceof JSONObject) {
            resultJson = (JSONObject) resultObject;
        }
        if (resultJson == null) {
            return;
        }

        switch(resultTaskType) {
            // Records are collected in server order. A missing "records" array gives an empty
            // list, so page 1 then shows only a cleared adapter.
            case TaskType_Growth_Tasks_Page:
                JSONArray contentArray = resultJson.optJSONArray("records");
                List<Object> contentList = new ArrayList<>();
                if (contentArray != null) {
                    for (int i = 0; i < contentArray.length(); i++) {
                        contentList.add(contentArray.optJSONObject(i));
                    }
                }
                // Page 1 replaces the rows and later pages append, in whichever adapter pageType
                // selected.
                if (pageType == TYPE_LIST) {
                    if (pageNum == 1) {
                        listAdapter.clear();
                    }
                    listAdapter.addAll(contentList);
                } else {
                    if (pageNum == 1) {
                        dateAdapter.clear();
                    }
                    dateAdapter.addAll(contentList);
                }
                break;
            case TaskType_Growth_Tasks_Get_Year_Total:
                // totalStar and totalPoints are each normalized by CommonUtils, then filled into
                // the cb_total_points_desc string.
                totalPointsView.setText(getString(R.string.cb_total_points_desc, CommonUtils.normalizeNumber(resultJson.optString("totalStar")), CommonUtils.normalizeNumber(resultJson.optString("totalPoints"))));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_taskbank_achieved_list, null);
        readArguments();
        initView();
        initRecyclerView();
        refreshView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        EventType eventType = event.type;
        switch(eventType) {
            // An update to the task list elsewhere triggers a reload, but only once
            // initRecyclerView has created the view.
            case Event_TaskBank_List_Update:
                if (refreshView != null) {
                    refreshView.startRefresh();
                }
                break;
        }
    }
}
