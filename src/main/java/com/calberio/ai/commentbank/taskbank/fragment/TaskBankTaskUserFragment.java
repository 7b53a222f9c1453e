/*
 * Shows a paged list of users for one task, split by pageType into achieved and not-achieved, with
 * an optional class filter. onCreate inflates the layout, reads the arguments, wires the class
 * filter and the list, then starts a refresh. A refresh resets pageNum to 1, and load-more
 * increments it before requestData. onResult2 rolls pageNum back when a later page fails and tags
 * each record with taskId. On page 1 it clears the list and rebuilds classList with an all-classes
 * entry first. The picker reads classList, sets classId and starts a new refresh.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.TaskBankDetailListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class TaskBankTaskUserFragment extends BaseFragment {

    /**
     * These are the pageType values sent with each request. Loading, paging and filtering work the
     * same way for both.
     */
    public static final int TYPE_ACHIEVED = 2;
    public static final int TYPE_NOT_ACHIEVED = 1;
    private int pageType;
    /**
     * pageNum is 1-based. It rises on load-more and returns to 1 on refresh, and onResult2 can
     * lower it again when a later page fails.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    private YCRefreshView refreshView;
    private String taskId;
    private TaskBankDetailListAdapter userAdapter;

    /**
     * classId stays null until a class is chosen. The all-classes entry sets it to an empty
     * string.
     */
    private String classId;
    /**
     * classList is null before the first page loads, which disables the filter. Afterwards, index
     * 0 is the added all-classes entry.
     */
    private JSONArray classList;

    private TextView classFilterView;

    /**
     * Stores pageType and taskId in the arguments bundle, which readArguments reads during
     * onCreate.
     */
    public static TaskBankTaskUserFragment newInstance(int pageType, String taskId) {
        TaskBankTaskUserFragment fragment = new TaskBankTaskUserFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("taskId", taskId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without arguments, pageType stays 0 and taskId stays null.
     */
    private void readArguments() {
        if (getArguments() != null) {
            pageType = getArguments().getInt("pageType", 0);
            taskId = getArguments().getString("taskId");
        }
    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        userAdapter = new TaskBankDetailListAdapter(activity);
        refreshView.setAdapterWithProgress(userAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1, so onResult2 clears the adapter and rebuilds
                // the class list.
                pageNum = 1;
                requestData();
            }
        });
        userAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The increment comes before the request. If that page fails, onResult2 undoes it.
                pageNum++;
                requestData();
            }
        });
        refreshView.setEmptyView(R.layout.layout_no_data);
        // Sets the layout shown once the adapter has no further pages.
        userAdapter.setNoMore(R.layout.view_nomore);
    }

    private void requestData() {
        // Sends the task id, achievement type, class filter and paging values. The response is
        // delivered to onResult2.
        HashMap<String, Object> params = RequestParams.createTaskUserListParams(taskId, pageType, classId, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void showClassPicker() {
        // Builds a one-level picker over classList names in list order, so options1 indexes
        // classList directly. Confirming a choice stores its id and name and reloads.
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            // 返回的分别是三个级别的选中位置
            classId = classList.optJSONObject(options1).optString("id");
            classFilterView.setText(classList.optJSONObject(options1).optString("name"));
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
                // Before any page has loaded there are no classes to pick from, so the tap is
                // ignored.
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
        // The spinner and loading dialog are cleared for every response before the failure checks.
        refreshView.setRefreshing(false);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if (resultObject == null) {
            // A failed load-more undoes its increment, so the next attempt asks for the same page
            // again. For example, pageNum 3 falls back to 2, and the retry sends 3. Page 1 is
            // never lowered.
            if (pageNum > 1) pageNum--;
            return;
        }
        if (resultObject instanceof Error) {
            if (pageNum > 1) pageNum--;
            showMsgDialog(((Error) resultObject).getMessage(), null, null);
            return;
        }
        JSONObject resultJson = null;
        if (resultObject instanceof JSONObject) {
            resultJson = (JSONObject) resultObject;
        }
        if (resultJson == null) {
            if (pageNum > 1) pageNum--;
            return;
        }

        switch(resultTaskType) {
            // Only the user list response is handled. Other task types leave the list and pageNum
            // as they are.
            case TaskType_Growth_Tasks_Teacher_Get_Task_User_List:
                JSONArray contentArray = resultJson.optJSONArray("records");
                List<Object> userList = new ArrayList<>();

                if (contentArray != null) {
                    for (int i = 0; i < contentArray.length(); i++) {
                        JSONObject content = contentArray.optJSONObject(i);
                        try {
                            // Every record carries taskId. Only the first record of each response,
                            // on later pages too, gets not_top_padding set to true.
                            content.put("taskId", taskId);
                            if (i == 0) {
                                content.put("not_top_padding", true);
                            }
                        } catch (JSONException e) {
                            // A failing put is only logged, and the record is still added.
                            e.printStackTrace();
                        }
                        userList.add(content);
                    }
                }
                // On page 1 the old rows are removed and classList is rebuilt from this response.
                // Later pages append without touching classList.
                if (pageNum == 1) {
                    userAdapter.clear();
                    classList = resultJson.optJSONArray("classList");
                    if (classList == null) {
                        classList = new JSONArray();
                    }
                    // An entry with an empty id goes first. With server classes [A, B], the picker
                    // lists [all, A, B], and position 0 clears the filter.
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
                        e.printStackTrace();
                    }
                }
                // For page 1 this fills the list that was just cleared. For later pages it
                // appends.
                userAdapter.addAll(userList);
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
