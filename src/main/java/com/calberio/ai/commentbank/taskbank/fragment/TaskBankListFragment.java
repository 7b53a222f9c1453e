/*
 * Shows a paged list of tasks filtered by page type, school year and an optional class, loading
 * pages through RequestParams and rendering them with CBTaskTeaListAdapter. Pull-to-refresh resets
 * page to 1 and load-more increments it. Both then call loadData, and every reply lands in
 * onResult2 with this fragment as the callback. A first-page reply clears the adapter and rebuilds
 * classList with an all-classes entry at index 0, which the class picker reads; later pages only
 * append. setYearId and the picker change yearId or classId and then restart the refresh.
 */
package com.calberio.ai.commentbank.taskbank.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.CBTaskTeaListAdapter;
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

public class TaskBankListFragment extends BaseFragment {

    /**
     * These values are passed as pageType in newInstance; the value is sent with each page request
     * and stamped onto each returned record.
     */
    public static final int TYPE_IN_PROGRESS = 1;
    public static final int TYPE_COMPLETED = 2;

    private YCRefreshView recyclerView;
    private CBTaskTeaListAdapter adapter;

    //分页参数
    private int page = 1;
    /**
     * page is 1-based, and page 1 is what makes onResult2 replace the rows instead of appending;
     * pageSize is sent unchanged with every request.
     */
    private int pageSize = 20;

    /**
     * Read from the arguments in readArguments; it stays 0 when none were given.
     */
    private int pageType;

    private String yearId;
    /**
     * Starts null and later holds the picked entry's id, or an empty string for the all-classes
     * entry or after setYearId.
     */
    private String classId;

    /**
     * Null until the first page-1 reply; after that its first element is the all-classes object
     * added in onResult2.
     */
    private JSONArray classList;

    private TextView filterClassTv;

    /**
     * Packs pageType and yearId into the argument bundle so readArguments can restore them in
     * onCreate, including when the system recreates the fragment.
     */
    public static TaskBankListFragment newInstance(int pageType, String yearId) {
        TaskBankListFragment fragment = new TaskBankListFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        args.putString("yearId", yearId);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            // pageType falls back to 0, which matches neither TYPE constant, when the key is
            // absent.
            pageType = getArguments().getInt("pageType", 0);
            yearId = getArguments().getString("yearId");
        }
    }

    private void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(manager);

        adapter = new CBTaskTeaListAdapter(activity);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at the first page, so onResult2 sees page == 1 and replaces the
                // rows rather than appending.
                page = 1;
                loadData();
            }
        });

        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page is advanced before the request, so the reply for page 2 is appended after
                // page 1's rows.
                page++;
                loadData();
            }
        });
        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    private void loadData() {
        // classId and yearId are read at call time, so a picker choice or setYearId made before
        // the refresh applies to this request.
        HashMap<String, Object> params = RequestParams.createTaskPageParams(pageType, classId, page, pageSize, yearId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void showClassPicker() {
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            classId = classList.optJSONObject(options1).optString("id");
            filterClassTv.setText(classList.optJSONObject(options1).optString("name"));

            recyclerView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> options = new ArrayList();
        for (int i = 0; i < classList.length(); i++) {
            options.add(classList.optJSONObject(i).optString("name"));
        }

        pickerView.setPicker(options);
        pickerView.show();
    }

    private void initView() {
        filterClassTv = rootView.findViewById(R.id.filter_class_tv);
        filterClassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker stays unavailable until the first page-1 reply has filled classList.
                if(classList == null){
                    return;
                }
                showClassPicker();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built in onCreate. The calls below need rootView, and startRefresh
        // needs recyclerView, so initRecyclerView must run before it.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_taskbank_list, null);

        readArguments();
        initView();
        initRecyclerView();

        recyclerView.startRefresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);

        // The spinner and loading dialog are cleared for success and failure alike, before the
        // result is inspected.
        recyclerView.setRefreshing(false);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if (obj != null) {
            if (obj instanceof Error) {
                showMsgDialog(((Error) obj).getMessage(), null, null);
                return;
            }
            JSONObject jsonObject = null;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            }
            if (jsonObject != null) {
                switch (taskType) {
                    case TaskType_Growth_Tasks_Teacher_Page:
                        JSONArray records = jsonObject.optJSONArray("records");
                        List<Object> listData = new ArrayList<>();
                        if( records != null ){
                            for( int i = 0; i < records.length(); i++ ){
                                 JSONObject itemObj = records.optJSONObject(i);
                                 try {
                                     // Each record is tagged with the fragment's pageType.
                                     // listData holds these same objects, so the added key reaches
                                     // the adapter.
                                     itemObj.put("pageType", pageType);
                                 } catch (JSONException e) {
                                     throw new RuntimeException(e);
                                 }
                                 listData.add(records.optJSONObject(i));
                            }

                        }

                        // Only on the first page are the old rows dropped and the class list
                        // rebuilt; later pages just append.
                        if (page == 1) {
                            adapter.clear();

                            //处理班级列表
                            this.classList = jsonObject.optJSONArray("classList");
                            if (this.classList == null) {
                                this.classList = new JSONArray();
                            }


                            // Prepends an all-classes entry whose id is an empty string. For
                            // example, a reply with classes A and B yields [All, A, B], so picker
                            // index 1 selects A.
                            JSONObject jsonObject1 = new JSONObject();
                            try {
                                jsonObject1.put("name", getString(R.string.cb_all_class));
                                jsonObject1.put("id", "");
                                jsonObject1.put("shortName", getString(R.string.cb_all_class));
                                JSONArray withAll = new JSONArray();
                                withAll.put(jsonObject1);
                                for (int i = 0; i < this.classList.length(); i++) {
                                    withAll.put(this.classList.opt(i));
                                }
                                this.classList = withAll;
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        adapter.addAll(listData);

                        break;
                }
            }
        }
    }

    /**
     * Switches the school year, drops the class filter and shows the all-classes label before
     * refreshing. filterClassTv is assigned in initView, so this expects onCreate to have run.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;
        classId = "";

        filterClassTv.setText(getString(R.string.cb_all_class));

        if( recyclerView != null ){
            recyclerView.startRefresh();
        }
    }
}
