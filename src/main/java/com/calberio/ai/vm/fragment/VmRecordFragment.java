/*
 * Shows the user's points history below a header of greeting, class and current points.
 * Pull-to-refresh and load-more page through history via loadHistory, and onResult2 replaces or
 * extends records. groupByDate then regroups the whole held list by date before handing it to the
 * adapter, so only the first row of each date shows a title. Each resume shows the cached points
 * from VMSession and then requests fresh ones behind a loading dialog.
 */
package com.calberio.ai.vm.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.vm.VMSession;
import com.calberio.ai.vm.adapter.VmMsgAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VmRecordFragment extends BaseFragment {
    FullListView listView;
    VmMsgAdapter adapter;
    /**
     * All history received since the last refresh, before grouping; the adapter receives a new
     * array built from these records.
     */
    JSONArray records;
    boolean refreshing;

    int page = 1;
    int pageSize = 10;

    private TextView classTv;
    private TextView nameTv;
    private TextView pointsTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vm_record, null);
        setupTopLayout();
        initView();
        initList();
        listView.startRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        pointsTv.setText(VMSession.points);
        // The loading dialog raised in loadPoints is removed in onResult2 when any response
        // arrives.
        loadPoints();
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onCountChanged(int totalCnt) {

            }

            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                loadHistory();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                page++;
                loadHistory();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

        });

        adapter = new VmMsgAdapter(activity);
        // The adapter stays out of integral mode, so rows show a name and a type-based icon.
        listView.setAdapter(adapter);
    }

    private void loadHistory() {
        HashMap<String, Object> params = RequestParams.buildFutureBotHistoryListParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadPoints() {
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.futureBotPointsParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    // groups the records by "date" and marks the first record of each date with the date as title
    private void groupByDate() {
        // When records is null, the adapter keeps whatever it showed before.
        if (records != null) {
            JSONObject dataMap = new JSONObject();
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.optJSONObject(i);
                String date = item.optString("date");
                // The first pass collects the records of each date into an array under that date
                // key.
                if (dataMap.has(date)) {
                    dataMap.optJSONArray(date).put(item);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(item);
                    try {
                        dataMap.put(date, jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray array = new JSONArray();
            Iterator<?> itor = dataMap.keys();
            while (itor.hasNext()) {
                String date = itor.next().toString();
                JSONArray recordsArray = dataMap.optJSONArray(date);
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject item = recordsArray.optJSONObject(i);
                    try {
                        // The title is written into the record objects themselves, so each regroup
                        // after a load-more recomputes it over the whole list; for example, dates
                        // A, A, B give the titles A, empty, B.
                        if (i == 0) {
                            item.put("title", date);
                        } else {
                            item.put("title", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(item);
                }
            }
            adapter.setData(array);
        }
    }

    private void setupTopLayout() {
        LinearLayout topLayout = rootView.findViewById(R.id.top_layout);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        int width = ScreenUtils.getScreenWidth(activity);
        // The header height is the status bar plus 305 dp, with top padding to keep its content
        // below the status bar.
        int height = statusBarHeight + DensityUtils.dip2px(activity, 305);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setPadding(0, statusBarHeight, 0, 0);
    }

    private void initView() {
        View back = rootView.findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        setupTopLayout();
        classTv = rootView.findViewById(R.id.class_tv);
        nameTv = rootView.findViewById(R.id.name_tv);
        pointsTv = rootView.findViewById(R.id.points_tv);
        // Greeting and class are read once from VMSession here and are not updated later in this
        // fragment.
        nameTv.setText(VMSession.greeting);
        classTv.setText(VMSession.className);
    }

    @Override
    public void onResult2(ApiTask.TaskType tt, Object result) {
        super.onResult2(tt, result);
        if (activity == null) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.onRefreshComplete();
        // A load-more history request that did not return a JSON object, whether an error or not,
        // undoes onLoadMore's increment, so the same page is requested next time. Only the history
        // task is checked, because points responses do not touch page.
        if (tt == ApiTask.TaskType.TaskTyep_FutureBot_History_List && !refreshing && !(result instanceof JSONObject)) {
            page--;
        }

        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());

        } else {
            JSONObject data = null;
            if (result instanceof JSONObject) {
                data = (JSONObject) result;
            }
            if (data == null) {
                // Reached for a non-object success result of either task, so even a points reply
                // can turn load-more off.
                listView.setRemoreable(false);
                return;
            }
            switch (tt) {
                case TaskTyep_FutureBot_History_List:
                    JSONArray array = data.optJSONArray("records");
                    if (refreshing) {
                        records = array;
                    } else {
                        records = CommonUtils.mergeJsonArrays(records, array);
                    }
                    // A full page of 10 keeps load-more on; a shorter page means the history has
                    // ended.
                    if (array != null && array.length() == pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    groupByDate();
                    break;
                case TaskType_FutureBot_Points:
                    // Saved in the session so the index tab and the next onResume show the same
                    // value.
                    VMSession.points = data.optString("points");
                    pointsTv.setText(VMSession.points);
                    break;
            }
        }
    }
}
