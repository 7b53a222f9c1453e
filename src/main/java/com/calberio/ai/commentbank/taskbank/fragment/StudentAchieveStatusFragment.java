/*
 * Shows a paged, three-column grid of student records for one task item, narrowed by pageType and
 * an optional class, with a picker for choosing the class. onCreate inflates the layout, reads the
 * arguments, wires the class filter and the grid, then starts a refresh. The refresh and load-more
 * listeners set pageNum and call requestData, and the response is handled in onResult2. A
 * first-page response clears the grid and rebuilds classList with an all-classes entry in front.
 * showClassPicker later reads that list, sets classId and starts a new refresh.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.StudentAchieveStatusListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;
import com.utils.widget.GridSpacingDecoration;

public class StudentAchieveStatusFragment extends BaseFragment {
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_UNFINISHED = 1;
    /**
     * pageType is sent with every request and also written into each returned record as its
     * "status". It stays 0 when the fragment has no arguments.
     */
    private int pageType;
    private String taskItemId;
    private StudentAchieveStatusListAdapter adapter;
    /**
     * pageNum is 1-based. A refresh resets it to 1, and load-more increments it before requesting.
     * onResult2 treats page 1 as a full replacement and any later page as an append.
     */
    private int pageNum = 1;
    private int pageSize = 20;

    private YCRefreshView refreshView;
    private TextView classFilterView;
    /**
     * classId is null until a class is picked. Picking the all-classes entry sets it to an empty
     * string. Either value goes unchanged into the request parameters.
     */
    private String classId;
    /**
     * classList is null until the first page arrives, which makes a tap on the class filter do
     * nothing. After that, index 0 is the added all-classes entry, and picker positions map
     * directly onto its indices.
     */
    private JSONArray classList;

    /**
     * Stores pageType and taskItemId in the arguments bundle, where readArguments picks them up
     * during onCreate.
     */
    public static StudentAchieveStatusFragment newInstance(int pageType, String taskItemId) {
        StudentAchieveStatusFragment fragment = new StudentAchieveStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("taskItemId", taskItemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without arguments both fields keep their defaults: pageType 0 and taskItemId null.
     */
    private void readArguments() {
        if (getArguments() != null) {
            pageType = getArguments().getInt("pageType", 0);
            taskItemId = getArguments().getString("taskItemId");
        }
    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        // Three columns, with 8dp spacing converted to pixels for the current screen density.
        GridLayoutManager gridLayoutManager= new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        GridSpacingDecoration decoration = new GridSpacingDecoration(DensityUtils.dpToPx(activity,8));
        refreshView.addItemDecoration(decoration);
        refreshView.setLayoutManager(gridLayoutManager);
        adapter = new StudentAchieveStatusListAdapter(activity);
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh always reloads from page 1, and the response handler clears
                // the adapter for that page.
                pageNum = 1;
                requestData();
            }
        });
        adapter.setMoreView(null, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The increment comes before the request, so the response is the next page and is
                // appended.
                pageNum++;
                requestData();
            }
        });
        refreshView.setEmptyView(R.layout.layout_no_data);
    }

    /**
     * Sends the task item id, status type, class filter and paging values in one request. The
     * result is delivered to this fragment's onResult2.
     */
    private void requestData() {
        HashMap<String, Object> params = RequestParams.createTaskItemParams(taskItemId, pageType, classId, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void showClassPicker() {
        // Builds a single-level picker whose callback uses only options1. Names are added in
        // classList order, so options1 is directly an index into classList.
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            // 返回的分别是三个级别的选中位置
            classId = classList.optJSONObject(options1).optString("id");
            classFilterView.setText(classList.optJSONObject(options1).optString("name"));
            // Reloads the grid with the newly chosen classId.
            refreshView.startRefresh();
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List classNames = new ArrayList();
        for (int i = 0; i < classList.length(); i++) {
            classNames.add(classList.optJSONObject(i).optString("name"));
        }
        pickerView.setPicker(classNames);//一级选择器
        pickerView.show();
    }

    private void initView() {
        classFilterView = rootView.findViewById(R.id.filter_class_tv);
        classFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first page has loaded there are no classes, so the tap is ignored.
                if (classList == null) {
                    return;
                }
                showClassPicker();
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType resultTaskType, Object resultObject) {
        super.onResult2(resultTaskType, resultObject);
        // The refresh spinner and loading dialog are stopped for every result, including failures,
        // before any of the early returns below.
        refreshView.setRefreshing(false);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if (resultObject == null) {
            return;
        }
        // An Error result shows its message in a dialog. Null and non-JSON results end the call
        // silently.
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

        // Only the task-item list response is handled here. Any other task type leaves the grid
        // unchanged.
        switch(resultTaskType) {
            case TaskType_Growth_Tasks_Teacher_Get_Task_Item:
                JSONObject pageObject = resultJson.optJSONObject("userPage");
                JSONArray recordsArray = null;
                if (pageObject != null) {
                    recordsArray = pageObject.optJSONArray("records");
                }
                List<Object> records = new ArrayList();
                if (recordsArray != null) {
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject jsonObject = recordsArray.optJSONObject(i);
                        try {
                            // Each record gets "status" set to pageType, for example 2 on the
                            // STATUS_FINISHED tab. A JSONException here is rethrown as an
                            // unchecked exception.
                            jsonObject.put("status", pageType);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        records.add(jsonObject);
                    }
                }

                // On the first page the old rows are dropped and the class list is rebuilt. Later
                // pages keep classList as it is and only append rows.
                if (pageNum == 1) {
                    adapter.clear();
                    classList = resultJson.optJSONArray("classList");
                    if (classList == null) {
                        classList = new JSONArray();
                    }
                    // An entry with an empty id is placed first. With server classes [A, B], the
                    // picker shows [all, A, B], and choosing position 0 sends an empty classId.
                    JSONObject allClass = new JSONObject();
                    try {
                        allClass.put("name", getString(R.string.cb_all_class));
                        allClass.put("id", "");
                        allClass.put("shortName", getString(R.string.cb_all_class));
                        JSONArray withAll = new JSONArray();
                        withAll.put(allClass);
                        for (int i = 0; i < classList.length(); i++) {
                            withAll.put(classList.opt(i));
                        }
                        classList = withAll;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                // For page 1 this fills the grid that was just cleared. For later pages it appends
                // after the existing rows.
                adapter.addAll(records);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_taskbank_detail_list, null);
        readArguments();
        initView();
        initRecyclerView();
        refreshView.startRefresh();
    }
}
