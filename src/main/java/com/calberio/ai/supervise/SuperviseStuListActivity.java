/*
 * Shows today's students for one of two supervision views, chosen by the "type" intent extra:
 * those currently present or those who have left. onCreate reads the type, then sets the title,
 * date and grid, then starts the request with the refresh spinner already showing. Pull-to-refresh
 * repeats the same request. Each reply reaches onResult2, which stops the spinner, hands the
 * "list" array to the adapter and shows or hides the empty-state text.
 */
package com.calberio.ai.supervise;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当日在班情况/当日离班情况 学生列表Activity
 * 接口: TaskType_Stuatte_Supervise_Student_List
 */
public class SuperviseStuListActivity extends BaseActivity {

    /**
     * Values expected in the "type" extra. Any value other than TYPE_CURRENT is treated as the
     * leave list, both for the title and for the request pattern.
     */
    public static final int TYPE_CURRENT = 1;
    public static final int TYPE_LEAVE = 2;

    private int listType = TYPE_CURRENT;
    private GridView gridView;
    private SuperviseStuAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervise_stu_list);
        // Must run before initView, because initView picks the title from listType.
        readTypeFromIntent();
        initView();

        // Turned on by hand because setting it in code does not fire onRefresh. onResult2 turns it
        // off again.
        refreshLayout.setRefreshing(true);
        loadStudents();

    }

    private void readTypeFromIntent() {
        listType = getIntent().getIntExtra("type", TYPE_CURRENT);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        TextView titleTv = findViewById(R.id.title_tv);
        if (listType == TYPE_CURRENT) {
            titleTv.setText(R.string.supervise_cur_p);
        } else {
            titleTv.setText(R.string.supervise_leave_p);
        }

        TextView date_tv = findViewById(R.id.date_tv);
        date_tv.setText(CommonUtils.formatDate(new Date()));

        gridView = findViewById(R.id.gridView);
        adapter = new SuperviseStuAdapter(context);
        gridView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorScheme(R.color.orange);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStudents();
            }
        });
    }

    private void loadStudents() {
        // Maps the list type to the request's pattern value: 1 for current, 2 for anything else.
        // The date sent is today's, formatted the same way as the header.
        int pattern = listType == TYPE_CURRENT ? 1 : 2;
        HashMap<String, Object> params = RequestParams.createSuperviseStudentListParams(
                CommonUtils.formatDate(new Date()), "", "", pattern);
        RequestParams.getInstance(context).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);

        // Cleared before any branching, so the spinner stops on error replies as well as data
        // replies.
        refreshLayout.setRefreshing(false);

        if (obj instanceof Error) {
            openNoticeLink(((Error) obj).getMessage());
        }

        // Any non-JSONObject reply, including an Error, ends handling here and leaves the
        // adapter's previous rows in place.
        JSONObject data = obj instanceof JSONObject ? (JSONObject) obj : null;

        if (data == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Stuatte_Supervise_Student_List:
                // optJSONArray gives null when "list" is absent or not an array. The adapter then
                // receives null and the empty-state text is shown.
                JSONArray items = data.optJSONArray("list");
                adapter.setData(items);

                if (items == null || items.length() <= 0) {
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

    }
}
