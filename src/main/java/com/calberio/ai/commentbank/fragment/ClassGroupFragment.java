/*
 * Each row here is a JSONObject from the class-list reply, and the list is rebuilt in full on each
 * reply. A refresh sends the class-list request for CommentBankCache.getYearId(), and the reply
 * arrives in onResult2. onResult2 puts a title row first, then every grade's classes in order, and
 * replaces the adapter's data. The span lookup asks the adapter for each position's view type to
 * size the grid cells.
 */
package com.calberio.ai.commentbank.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.adapter.ClassGroupAdapter;
import com.calberio.ai.commentbank.overview.OverViewTeaIndexActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;

/**
 * Shows the classes of the cached year as a four-column grid under one title row. Tapping a class
 * stores it in CommentBankCache.currentClass and opens the overview screen.
 */
public class ClassGroupFragment extends BaseFragment {
    private YCRefreshView recyclerView;
    private ClassGroupAdapter adapter;

    private void initRecyclerView() {
        recyclerView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);

        // Four spans per row, so four class cells share one row.
        GridLayoutManager manager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new ClassGroupAdapter(activity);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Any exception from the view-type lookup falls through to the full-row width.
                try {
                    int type = adapter.getItemViewType(i);
                    // Class cells take one of four spans: with the title row at position 0,
                    // classes at positions 1 to 4 fill the next row.
                    if (type == ClassGroupAdapter.TYPE_GRID) {
                        return 1;
                    }
                } catch (Exception e) {

                }
                // headers and anything else span the whole row
                return 4;
            }
        });

        recyclerView.setAdapterWithProgress(adapter);


        // Each pull to refresh sends the class-list request again.
        recyclerView.setRefreshListener(this::loadClassList);
        recyclerView.setEmptyView(R.layout.layout_no_data);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Position i indexes the list built in onResult2, where index 0 is the title row
                // and classes start at 1.
                CommentBankCache.currentClass = adapter.getAllData().get(i);

                Intent intent = new Intent(activity, OverViewTeaIndexActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadClassList() {
        try {
            // If building the params or starting the task throws, the spinner is stopped so the
            // list does not stay in the refreshing state.
            HashMap<String, Object> params = RequestParams.commentbankClassListParams(CommentBankCache.getYearId());
            RequestParams.getInstance(activity).startTask(params, this);
        } catch (Exception e) {
            recyclerView.setRefreshing(false);
        }

    }

    /**
     * Does nothing while recyclerView is still null, before onCreate has built the view.
     */
    public void refresh() {
        if (recyclerView != null) {
            recyclerView.startRefresh();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object response) {
        super.onResult2(taskType, response);

        // The spinner and loading dialog are cleared before any check, so null, error and other
        // replies all end the loading state.
        recyclerView.setRefreshing(false);
        removeDialogById(BaseActivity.DIALOG_LOADING);

        if (response == null) {
            return;
        }

        if (response instanceof Error) {
            showMsgDialog(((Error) response).getMessage(), null, null);
            return;
        }

        // Replies that are not a JSONObject are dropped without changing the list.
        JSONObject responseJson = null;
        if (response instanceof JSONObject) {
            responseJson = (JSONObject) response;
        }
        if (responseJson == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Commentbank_Class_List:
                try {
                    List<JSONObject> dataList = new ArrayList<>();
                    // show_type 2 marks the single title row, while class rows get show_type 1
                    // below.
                    JSONObject o = new JSONObject();
                    o.put("show_type", 2);
                    o.put("title", getString(R.string.cb_class_group));
                    dataList.add(o);

                    JSONArray grades = responseJson.optJSONArray("gradeList");
                    if (grades != null) {
                        for (int i = 0; i < grades.length(); i++) {
                            JSONObject grade = grades.optJSONObject(i);
                            if (grade != null) {
                                JSONArray classList = grade.optJSONArray("class_list");
                                if (classList != null) {
                                    for (int j = 0; j < classList.length(); j++) {
                                        JSONObject classObj = classList.optJSONObject(j);
                                        // Each class object is tagged in place and added in grade
                                        // order.
                                        classObj.put("show_type", 1);
                                        classObj.put("isClass", true);
                                        dataList.add(classObj);
                                    }
                                }
                            }
                        }
                    }

                    // If parsing throws before this point, the adapter keeps its previous rows.
                    adapter.clear();
                    adapter.setData(dataList);
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_commentbank_group, null);

        initRecyclerView();
        recyclerView.startRefresh();
    }
}
