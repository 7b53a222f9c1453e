/*
 * Shows a supervision landing screen for today: three summary counts and a grid of classes.
 * Requests are chained: onCreate and pull-to-refresh send only the stats request, its reply fills
 * the counts and then sends the class-list request, and that reply fills the grid and stops the
 * spinner. Tapping a count area opens SuperviseStuListActivity with a type constant, and tapping a
 * class cell passes that class's JSON as "data" to SuperviseClassDetailActivity. The date is taken
 * from new Date() each time a request is built or the label is set.
 */
package com.calberio.ai.supervise;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperviseIndexActivity extends BaseActivity {

    private TextView attendCountView;
    private TextView totalCountView;
    private TextView leaveCountView;
    private SwipeRefreshLayout refreshLayout;
    private GridView gridView;
    private BaseAdapter adapter;

    /**
     * Asks for today's school-wide counts with an empty class id; the reply starts the class-list
     * request in onResult2.
     */
    private void requestStat() {
        HashMap<String, Object> param = RequestParams.createSuperviseStatParams(CommonUtils.formatDate(new Date()), "");
        RequestParams.getInstance(context).startTask(param, this);
    }
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        TextView dateView = (TextView) findViewById(R.id.date_tv);
        dateView.setText(CommonUtils.formatDate(new Date()));

        attendCountView = (TextView) findViewById(R.id.cur_p_num_tv);
        totalCountView = (TextView) findViewById(R.id.all_p_num_tv);
        leaveCountView = (TextView) findViewById(R.id.leave_p_num_tv);

        // Both count areas open the same list screen and differ only in the "type" extra they
        // pass.
        findViewById(R.id.cur_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,SuperviseStuListActivity.class);
                intent.putExtra("type", SuperviseStuListActivity.TYPE_CURRENT);
                startActivity(intent);
            }
        });
        findViewById(R.id.leave_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,SuperviseStuListActivity.class);
                intent.putExtra("type", SuperviseStuListActivity.TYPE_LEAVE);
                startActivity(intent);
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorScheme(R.color.orange);
        // A swipe restarts the chain from the stats request; the class-list reply ends the
        // refresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestStat();
            }
        });
    }

    /**
     * Cells are square and three per row. The size is the screen width minus 54dp, divided by 3: a
     * 1080px screen at density 3 loses 162px, which gives (1080-162)/3 = 306px. The margin is 8dp,
     * which is 24px at density 3.
     */
    private void initGrid() {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int iconScale = 3;
        int iconSize = (screenWidth - DensityUtils.dpToPx(context, 18 *3)) / iconScale;
        int margin = DensityUtils.dpToPx(context, 8);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new BaseAdapter(this) {

            @Override
            public View getView(int i, View v, ViewGroup viewGroup) {
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.item_supervise_class_grid, null);
                }
                final JSONObject item = dataArray.optJSONObject(i);
                LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
                LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                contentLayoutParams.width = iconSize;
                contentLayoutParams.height = iconSize;
                contentLayoutParams.bottomMargin = margin;
                // Only the first column gets a left margin and only the third a right margin; both
                // branches reset the value because cell views are reused across positions.
                if (i % iconScale == 0) {
                    contentLayoutParams.leftMargin = margin;
                } else {
                    contentLayoutParams.leftMargin = 0;
                }
                if (i % iconScale == iconScale - 1) {
                    contentLayoutParams.rightMargin = margin;
                } else {
                    contentLayoutParams.rightMargin = 0;
                }
                contentLayout.setLayoutParams(contentLayoutParams);
                TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
                TextView attendCountTV = (TextView) v.findViewById(R.id.attend_count_tv);
                TextView totalCountTV = (TextView) v.findViewById(R.id.total_count_tv);
                nameTV.setText(item.optString("className"));
                attendCountTV.setText(String.valueOf(item.optInt("attendCount")));
                totalCountTV.setText(String.valueOf(item.optInt("totalCount")));
                // The listener is set again on every bind, so a reused view opens the class it
                // currently shows rather than an earlier one.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SuperviseIndexActivity.this.context, SuperviseClassDetailActivity.class);
                        // The whole class object goes over as text; the detail screen parses it
                        // back and reads className, classId, gradeId and the count fields from it.
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                    }
                });
                return v;
            }

        };
        gridView.setAdapter(adapter);
    }

    private void requestClassList() {
        HashMap<String, Object> param = RequestParams.createSuperviseClassListParams(CommonUtils.formatDate(new Date()), "");
        RequestParams.getInstance(context).startTask(param, this);
    }

    /**
     * On an Error the spinner is hidden here, since no class-list reply will arrive to hide it; a
     * successful stats reply leaves the spinner on until the list arrives.
     */
    @Override
    public void onResult2(ApiTask.TaskType apiName, Object result) {
        super.onResult2(apiName, result);
        if (result instanceof Error) {
            refreshLayout.setRefreshing(false);
            Error err = (Error) result;
            openNoticeLink(err.getMessage());
        }
        JSONObject resultData = null;
        if (result instanceof JSONObject) {
            resultData = (JSONObject) result;
        }
        if (resultData == null) {
            return;
        }

        switch (apiName) {
            case TaskType_Stuatte_Supervise_Stat:
                JSONObject summaryObj = resultData.optJSONObject("summary");
                if (summaryObj != null) {
                    attendCountView.setText(String.valueOf(summaryObj.optInt("attendCount")));
                    totalCountView.setText(String.valueOf(summaryObj.optInt("totalCount")));
                    leaveCountView.setText(String.valueOf(summaryObj.optInt("leaveCount")));
                } else {
                    attendCountView.setText("0");
                    totalCountView.setText("0");
                    leaveCountView.setText("0");
                }
                // The class list is requested only after a stats reply, so a failed stats request
                // leaves the grid as it was.
                requestClassList();
                break;
            case TaskType_Stuatte_Supervise_Class_List:
                refreshLayout.setRefreshing(false);
                JSONArray classes = resultData.optJSONArray("list");
                // The adapter gets the array as given, even null; the empty label is shown unless
                // there is at least one class.
                adapter.setData(classes);
                if (classes != null && classes.length() > 0) {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervise_index);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        initView();
        initGrid();
        // Requests started in code do not show the spinner by themselves, so it is turned on by
        // hand for the first load.
        refreshLayout.setRefreshing(true);
        requestStat();
    }


}
