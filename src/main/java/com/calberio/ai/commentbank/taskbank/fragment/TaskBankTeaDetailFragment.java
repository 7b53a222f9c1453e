/*
 * Shows the detail of one task as a single scrolling list: one header row built from the whole
 * detail response, followed by one row per child task, joined through a ConcatAdapter. onCreate
 * inflates the layout, reads taskId, sets up the adapters and starts a refresh. Each refresh calls
 * requestData, whose response passes from onResult2 to bindDetail. bindDetail also passes star,
 * points and user-type data to the host when it is a TaskBankDetailTeaActivity. It copies parent
 * fields into each child row and replaces the contents of both adapters.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.TaskBankContentListAdapter;
import com.calberio.ai.commentbank.adapter.TaskBankDetailTeaHeadAdapter;
import com.calberio.ai.commentbank.taskbank.TaskBankDetailTeaActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskBankTeaDetailFragment extends BaseFragment {

    private String taskId;
    private YCRefreshView refreshView;
    private TaskBankContentListAdapter contentAdapter;
    private TaskBankDetailTeaHeadAdapter headAdapter;

    public static TaskBankTeaDetailFragment newInstance(String taskId) {
        TaskBankTeaDetailFragment fragment = new TaskBankTeaDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Any exception, such as a missing arguments bundle, is swallowed, and taskId stays null.
     */
    private void readArguments() {
        try {
            taskId = getArguments().getString("taskId");
        } catch (Exception e) {

        }
    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        contentAdapter = new TaskBankContentListAdapter(activity);
        headAdapter = new TaskBankDetailTeaHeadAdapter(activity);
        // The header adapter comes first, so the single detail header sits above the child task
        // rows.
        ConcatAdapter concatAdapter = new ConcatAdapter(headAdapter, contentAdapter);
        refreshView.setAdapterWithProgress(concatAdapter);
        // There is no paging here. Each refresh reloads the whole detail.
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    /**
     * Requests the full detail for taskId. The response reaches onResult2 and then bindDetail.
     */
    private void requestData() {
        HashMap params = RequestParams.createTaskDetailParams(taskId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void bindDetail(JSONObject resultJson) {
        // These calls run only when the host is a TaskBankDetailTeaActivity. With any other host,
        // only the two lists are filled.
        if (activity instanceof TaskBankDetailTeaActivity) {
            ((TaskBankDetailTeaActivity) activity).showPointsRating(resultJson.optJSONArray("starConfigJsonArr"), resultJson.optString("points"), resultJson.optString("star"));
            ((TaskBankDetailTeaActivity) activity).showTaskTypes(resultJson.optJSONArray("userTypes"));
        }
        JSONArray taskItems = resultJson.optJSONArray("childrenTasks");
        List<Object> contentList = new ArrayList<>();
        if (taskItems != null) {
            for (int i = 0; i < taskItems.length(); i++) {
                JSONObject item = taskItems.optJSONObject(i);
                try {
                    // Each child row gets the parent's name, tag, cover, grades and user types,
                    // plus taskNum set to the child count. With three children, every row gets
                    // taskNum 3.
                    item.put("name", resultJson.optString("name"));
                    item.put("tagName", resultJson.optString("tagName"));
                    item.put("cover", resultJson.optString("cover"));
                    item.put("tagColor", resultJson.optString("tagColor"));
                    item.put("taskNum", taskItems.length());
                    item.put("gradeNames", resultJson.optJSONArray("gradeNames"));
                    item.put("userTypes", resultJson.optJSONArray("userTypes"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // This adds the same child object that was just updated above.
                contentList.add(taskItems.optJSONObject(i));
            }
        }
        // Both adapters are cleared before adding, so a refresh replaces the rows instead of
        // appending. The header always holds exactly one row, the full response.
        contentAdapter.clear();
        contentAdapter.addAll(contentList);
        List<Object> headList = new ArrayList<>();
        headList.add(resultJson);
        headAdapter.clear();
        headAdapter.addAll(headList);
    }

    @Override
    public void onResult2(ApiTask.TaskType resultTaskType, Object resultObject) {
        super.onResult2(resultTaskType, resultObject);
        // The spinner and loading dialog are stopped for every response before the checks below.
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
            // Only the teacher detail response is bound. Other task types leave the lists
            // unchanged.
            case TaskType_Growth_Tasks_Teacher_Detail:
                bindDetail(resultJson);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_taskbank_detai_tea_content, null);
        readArguments();
        initRecyclerView();
        refreshView.startRefresh();
    }
}
