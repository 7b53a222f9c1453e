/*
 * Lists the students of the current class for the selected year, in an order the user can toggle.
 * onCreate reads the year object and class id, wires the sort toggle, builds the list and starts a
 * refresh. Every refresh resets pageNum to 1 and calls requestStudentTasks, and onResult2 replaces
 * or appends rows from the reply's data array. Tapping a row opens OverViewTaskActivity for that
 * student with the same year object.
 */
package com.calberio.ai.commentbank.overview.task.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.task.OverViewTaskActivity;
import com.calberio.ai.commentbank.overview.task.OverViewTaskStuAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

public class YearTaskListFragment extends BaseFragment {
    private YCRefreshView recyclerView;
    private OverViewTaskStuAdapter adapter;
    private int pageNum = 1;
    private int pageSize = 20;
    private String classId;
    private JSONObject yearObj;
    private int sortOrder = 1;          // 1: sort up  0: sort down
    private LinearLayout sortLayout;    // 排序的layout
    private ImageView sortImg;          // 排序的图片

    /**
     * yearObj must not be null, since its toString result is what the Bundle carries;
     * readArguments parses it back.
     */
    public static YearTaskListFragment newInstance(JSONObject yearObj) {
        YearTaskListFragment fragment = new YearTaskListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearObj", yearObj.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    // read arguments
    private void readArguments() {
        if (getArguments() != null) {
            try {
                // If the stored string is not valid JSON, yearObj stays null and getYearId then
                // yields an empty year id.
                this.yearObj = new JSONObject(getArguments().getString("yearObj"));
            } catch (JSONException e) {
                Logger.d(e.getMessage());
            }
        }

        // The current class's id is sent as the first request parameter. The year itself comes
        // from getYearId().
        if (CommentBankCache.currentClass != null) {
            this.classId = CommentBankCache.currentClass.optString("id");
        }
    }

    // 初始化列表
    private void initRecyclerView() {
        this.recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new OverViewTaskStuAdapter(activity);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every refresh, whether pulled, triggered by the sort toggle or by setYearObj,
                // restarts at page 1 so that onResult2 replaces the rows.
                pageNum = 1;
                requestStudentTasks();
            }
        });
        recyclerView.setEmptyView(R.layout.layout_no_data);

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // position indexes adapter.getAllData(), so the student fields come from the same
                // object the row displays. The student's stuUserId is passed on as userId with
                // isUser true, and the current year travels as a JSON string.
                JSONObject obj = adapter.getAllData().get(position);
                Intent intent = new Intent(getContext(), OverViewTaskActivity.class);
                intent.putExtra("isUser", true);
                intent.putExtra("userId", obj.optString("stuUserId"));
                intent.putExtra("name", obj.optString("stuName"));
                intent.putExtra("classNo", obj.optString("stuClassNo"));
                intent.putExtra("headImg", obj.optString("stuHeadImg"));
                intent.putExtra("yearObj", yearObj.toString());
                startActivity(intent);
            }
        });
    }

    // 请求学生列表
    private void requestStudentTasks() {
        // sortOrder is sent as it stands, 1 or 0, and the reply is handled in onResult2 under the
        // student-list task type.
        HashMap<String, Object> params = RequestParams.buildCommentbankClassReportStudentListParams(classId, getYearId(), sortOrder, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void initView() {
        sortImg = rootView.findViewById(R.id.sort_img);
        sortLayout = rootView.findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips sortOrder between 1 and 0, swaps the arrow icon to match and
                // reloads from page 1. For example, starting at 1, the first tap sends 0 and shows
                // the down icon.
                if (sortOrder == 0) {
                    sortOrder = 1;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_up);
                } else {
                    sortOrder = 0;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_down);
                }
                recyclerView.startRefresh();
            }
        });
    }

    public String getYearId() {
        // Returns an empty string instead of null when no year is set, so the request builder
        // always gets a string.
        if (yearObj == null)
            return "";

        return yearObj.optString("id");
    }

    // 设置学年
    public void setYearObj(JSONObject yearObj) {
        // The new year takes effect on the next request; the null check skips the refresh if the
        // list has not been built yet.
        this.yearObj = yearObj;

        // load new data
        if (recyclerView != null) {
            recyclerView.startRefresh();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object response) {
        super.onResult2(type, response);
        // Indicators are stopped for every reply, including errors and other task types.
        loadingDialog.dismiss();
        recyclerView.setRefreshing(false);

        if (response != null) {
            if (response instanceof Error) {
                String msg = ((Error) response).getMessage();
                showMsgDialog(msg, null, null);
            } else {
                JSONObject responseObj = (response instanceof JSONObject) ? (JSONObject) response : null;
                if (responseObj != null) {
                    switch (type) {
                        case TaskType_Commentbank_Stat_Class_Report_Task_Student_List: {
                            // Rows come from the reply's data array, unlike TagTaskListFragment,
                            // which reads records; entries that are not JSON objects are skipped
                            // silently.
                            JSONArray dataArray = responseObj.optJSONArray("data");
                            List<JSONObject> tasks = new ArrayList<JSONObject>();

                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    try {
                                        JSONObject object = dataArray.getJSONObject(i);
                                        tasks.add(object);
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            // Page 1 replaces the list; any higher page would append.
                            if (pageNum == 1) {
                                adapter.clear();
                            }
                            adapter.addAll(tasks);
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_overview_task_stu, null);
        // readArguments runs first so that classId and yearObj are set before the final refresh
        // issues the first request. initRecyclerView must come before startRefresh because it
        // assigns recyclerView.
        readArguments();
        initView();
        initRecyclerView();

        // load data
        recyclerView.startRefresh();
    }
}
