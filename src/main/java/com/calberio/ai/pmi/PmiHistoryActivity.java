/*
 * Shows a paged list of PMI project records that can be filtered by school year, project type and
 * approval status. Filter data comes without a request: years from PmiData.parseJson and project
 * types from the PmiData.dataArray that PmiIndexActivity fills, while the status options are built
 * locally. Every filter change and every Event_Pmi_List event calls listView.startRefresh. The
 * list's onRefresh callback resets page to 1, onLoadMore advances it, and both call loadData.
 * Replies come back through onResult2, which replaces or appends rows and turns load-more off when
 * a page comes back short.
 */
package com.calberio.ai.pmi;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PmiHistoryActivity extends BaseActivity {

    private FullListView listView;
    private BaseAdapter adapter;
    private JSONObject baseData;
    private JSONArray years;// PMI 年份列表
    private JSONArray projectTypes;// 项目类型列表
    private JSONArray statusFilters;// PMI 状态筛选列表
    /**
     * True for a refresh request and false for load-more; onResult2 uses it to choose between
     * replacing and appending, and to decide whether page is rolled back.
     */
    boolean isRefresh;
    /**
     * 1-based page of the latest request; onRefresh resets it and onLoadMore increments it before
     * loadData reads it.
     */
    int page = 1;
    int pageSize = 10;


    /**
     * Index into years; the last button raises it toward years.length() - 1 and the next button
     * lowers it toward 0.
     */
    private int yearIndex;
    private String yearId;
    private String projectCode;
    private String status;//筛选状态
    /**
     * Rows gathered so far across pages; this is what the adapter shows.
     */
    private JSONArray listData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmi_history);
        initTitleBar();
        initListView();
        // Base data is parsed before the first refresh, so yearId, projectCode and status already
        // hold their first entries when the first request is built.
        loadBaseData();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Pmi_List:
                if (listView != null) {
                    // An Event_Pmi_List event reloads from page 1 with the current filters.
                    listView.startRefresh();
                }
                break;
        }
    }

    private void initTitleBar() {
        TextView titleLabel = (TextView) findViewById(R.id.title_tv);
        titleLabel.setText(R.string.pmi_history_project);

        View mBackButton = findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void initYearNavigation() {
        // Without years, the buttons get no listeners and yearId stays null in requests.
        if (years == null || years.length() == 0) return;
        yearIndex = 0;
        updateYear();
        ImageView lastBtn = findViewById(R.id.last_btn);
        ImageView nextBtn = findViewById(R.id.next_btn);
        // A single pair of drawables is shared by both buttons; the pale one marks a button that
        // has reached its end of the range.
        Drawable enableDra = DrawableUtils.createStrokedRoundRect(context, 32, Color.parseColor("#EDEEEF"), Color.parseColor("#EDEEEF"), 1);
        Drawable desableDra = DrawableUtils.createStrokedRoundRect(context, 32, Color.parseColor("#F5F6F7"), Color.parseColor("#F5F6F7"), 1);
        lastBtn.setBackground(enableDra);
        nextBtn.setBackground(desableDra);
        // Example with 3 years: starting at 0, two taps move yearIndex 0 to 1 to 2, the second tap
        // turns this button pale, and a third tap returns before any request is made.
        lastBtn.setOnClickListener(v -> {
            if (yearIndex == (years.length() - 1)) {
                return;
            }
            yearIndex++;
            updateYear();
            if (yearIndex == (years.length() - 1)) {
                lastBtn.setBackground(desableDra);
            } else {
                lastBtn.setBackground(enableDra);
            }
            nextBtn.setBackground(enableDra);
            listView.startRefresh();

        });

        // Mirror of the last button: it only works when yearIndex is above 0, and it turns pale
        // once index 0 is reached again.
        nextBtn.setOnClickListener(v -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYear();
            lastBtn.setBackground(enableDra);
            if (yearIndex == 0) {
                nextBtn.setBackground(desableDra);
            } else {
                nextBtn.setBackground(enableDra);
            }
            listView.startRefresh();
        });


    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                isRefresh = true;
                loadData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                page += 1;
                loadData();
            }

            @Override
            public void onItemChanged(int itemId) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });

        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A new cell is built only when the list has no recycled row; getView relies
                    // on the content view's tag being its PmiListCell.
                    convertView = new PmiListCell(context, 0).getContentView();
                }
                PmiListCell cell = (PmiListCell) convertView.getTag();
                // Status mode is switched on here for every row, including recycled ones.
                cell.setStatusMode(true);
                // dataArray is the array passed to adapter.setData in onResult2, so position
                // indexes listData.
                cell.bind(dataArray.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // The request carries the current status, yearId, projectCode, page and pageSize; its
        // reply comes back through onResult2 because this activity is passed as the callback.
        HashMap<String, Object> params = RequestParams.createPmiHistoryParams(status, yearId, projectCode, page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }


    private void loadBaseData() {
        // The base JSON comes from PmiData, not from a request made by this screen, and
        // initFilterData reads its years array.
        baseData = PmiData.parseJson();
        initFilterData();
    }

    public void initFilterData() {
        // projectTypes, just below, is the same JSONArray object that PmiIndexActivity stored in
        // PmiData.dataArray, including its leading all entry.
        years = baseData.optJSONArray("years");
        initYearNavigation();
        // 处理 projectTypes
        projectTypes = PmiData.dataArray;
        // Four status options in picker order: index 0 is the all entry with an empty status, and
        // indexes 1 to 3 carry status 0, 1 and 2 with the wait, pass and disagree labels.
        statusFilters = new JSONArray();
        try {
            JSONObject all = new JSONObject();
            all.put("name", getString(R.string.album_all));
            all.put("status", "");

            JSONObject status0 = new JSONObject();
            status0.put("name", getString(R.string.pmi_approval_wait));
            status0.put("status", "0");
            JSONObject status1 = new JSONObject();
            status1.put("name", getString(R.string.pmi_approval_pass));
            status1.put("status", "1");
            JSONObject status2 = new JSONObject();
            status2.put("name", getString(R.string.pmi_approval_disagree));
            status2.put("status", "2");
            statusFilters.put(all);
            statusFilters.put(status0);
            statusFilters.put(status1);
            statusFilters.put(status2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initFilters();
    }

    private void initFilters() {
        TextView approvalTv = findViewById(R.id.filter_approval_tv);
        // Entry 0 is the default for both filters, and it is set before onCreate calls
        // startRefresh.
        approvalTv.setText(statusFilters.optJSONObject(0).optString("name"));
        status = statusFilters.optJSONObject(0).optString("status");
        approvalTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // options1 is the picked row, which matches the array index because the
                        // names are added in array order; for example, picking row 2 sets status
                        // to 1.
                        JSONObject pt = statusFilters.optJSONObject(options1);
                        approvalTv.setText(pt.optString("name"));
                        status = pt.optString("status");
                        listView.startRefresh();
                    }
                }).setCancelText(getString(R.string.cancel))
                        .setSubmitText(getString(R.string.confirm)).build();
                // The names list is rebuilt on every tap, so it always follows the current
                // statusFilters.
                List<String> items = new ArrayList<>();

                for (int i = 0; i < statusFilters.length(); i++) {
                    items.add(statusFilters.optJSONObject(i).optString("name"));
                }
                pvOptions.setPicker(items);
                pvOptions.show();
            }
        });
        TextView projectTypeTv = findViewById(R.id.filter_projecttype_tv);
        projectTypeTv.setText(projectTypes.optJSONObject(0).optString("name"));
        projectCode = projectTypes.optJSONObject(0).optString("code");
        projectTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // Picking a type copies its code into projectCode and reloads from page 1;
                        // row 0 restores the all entry's empty code.
                        JSONObject pt = projectTypes.optJSONObject(options1);
                        projectTypeTv.setText(pt.optString("name"));
                        projectCode = pt.optString("code");
                        listView.startRefresh();
                    }
                }).setCancelText(getString(R.string.cancel))
                        .setSubmitText(getString(R.string.confirm)).build();
                List<String> items = new ArrayList<>();

                for (int i = 0; i < projectTypes.length(); i++) {
                    items.add(projectTypes.optJSONObject(i).optString("name"));
                }
                pvOptions.setPicker(items);
                pvOptions.show();
            }
        });
    }

    /**
     * Stores the id of entry yearIndex for the next request and shows that entry's start_year and
     * end_year joined by a hyphen.
     */
    public void updateYear() {
        TextView dataTv = findViewById(R.id.date_tv);
        JSONObject yearOb = years.optJSONObject(yearIndex);
        yearId = yearOb.optString("id");
        dataTv.setText(yearOb.optString("start_year") + "-" + yearOb.optString("end_year"));
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // Any reply closes the loading dialog and stops the refresh indicator before the result is
        // checked.
        removeDialog(DIALOG_LOADING);
        listView.stopRefresh();
        // A failed load more, an Error or no reply at all, gives its page back for the next try.
        if ((result == null || result instanceof Error) && !isRefresh && page > 1) {
            page -= 1;
        }
        if (result instanceof Error) {
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }

        //这里把返回的结果排成对应的json类型
        JSONObject json = null;

        // Anything other than a JSONObject, null included, ends handling at the null check below.
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (null == json) {
            return;
        }

        switch (type) {
            case TaskType_Pmi_History:
                JSONArray list = json.optJSONArray("data");
                if (isRefresh) {
                    listData = list;
                } else {
                    listData = CommonUtils.mergeJsonArrays(listData, list);
                }
                // With pageSize 10, a reply of 7 rows turns load-more off; exactly 10 rows keeps
                // it on, so the end of the list is only found by a later short or empty page.
                if (list == null || list.length() < pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                adapter.setData(listData);
                // The empty-state text shows when no rows remain, including when the data array is
                // missing.
                if (listData != null && listData.length() > 0) {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }
                break;
        }
    }


}
