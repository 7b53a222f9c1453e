/*
 * Shows one class's attendance for a chosen day: the class JSON passed in the "data" extra
 * supplies classId, gradeId and className, and it also holds the four tab counts. onCreate must
 * run initData before initView, because the title, the date label and the tab numbers all read
 * data and date. reloadData sends a stats request and a student-list request together. onResult2
 * handles both answers: stats go into data and repaint the tab numbers, while the list is stored
 * in students and shown through the current search filter. Tab clicks, date picks and
 * pull-to-refresh all end in the same two requests.
 */
package com.calberio.ai.supervise;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utilslibrary.widget.TabBarView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperviseClassDetailActivity extends BaseActivity {

    private TextView titleView;
    private TextView dateView;

    /**
     * Day used by every request and by the date label; starts as today in initData and is replaced
     * only by the date picker.
     */
    private Date date;

    private EditText searchText;

    private GridView gridView;
    private SuperviseStuAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private TabBarView tabBarView;
    private String[] tabNames;
    /**
     * Class JSON parsed from the intent; the stats branch of onResult2 writes totalCount,
     * attendCount, leaveCount and absentCount into it so getCountText can read them back.
     */
    private JSONObject data;
    /**
     * Last unfiltered list from the server; null until the first list response, and search only
     * reads it to build filtered copies.
     */
    private JSONArray students;
    /**
     * Sent with every student-list request; tab clicks set it to 999, 1, 2 or 0 for tabs 0 to 3,
     * and tab 3 maps to 0 to match the adapter, where result 0 shows statusNames[3].
     */
    private int typeFilter = 999;

    /**
     * The number of tabs equals the length of the supervise_tab_names array, so tab labels and
     * count keys must stay in the same order as that array.
     */
    private void initTabs() {
        tabNames = getResources().getStringArray(R.array.supervise_tab_names);
        tabBarView = findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public int getCount() {
                if (tabNames == null) return 0;
                return tabNames.length;
            }

            @Override
            public void onTabStateChanged(View v, boolean isSelect) {

            }

            @Override
            public View getNormalView(int index, View v) {
                return createTabView(v, index, false);

            }

            @Override
            public View getSelectedView(int index, View v) {
                return createTabView(v, index, true);
            }

            // Reuses v when the tab bar passes one back, else inflates a new tab; the label,
            // number colour, underline visibility and background are set on every call, so a
            // reused view never keeps old state.
            private View createTabView(View v, int index, boolean isSelect) {
                if (v == null) {
                    v = View.inflate(SuperviseClassDetailActivity.this, R.layout.attendance_tab_teacher, null);
                }
                TextView nameView = (TextView) v.findViewById(R.id.text_tab_name);
                nameView.setText(tabNames[index]);
                TextView numView = (TextView) v.findViewById(R.id.text_num);
                View onView = v.findViewById(R.id.on_view);
                onView.setVisibility(isSelect?View.VISIBLE:View.INVISIBLE);
                String color = "";
                // Each of indexes 0 to 3 gets its own number colour, matching the status colours
                // SuperviseStuAdapter uses for the same entries.
                switch (index) {
                    case 0:
                        color = "#4A90E2";
                        break;
                    case 1:
                        color = "#609400";
                        break;
                    case 2:
                        color = "#F36292";
                        break;
                    case 3:
                        color = "#DC7308";
                        break;
                }
                numView.setTextColor(Color.parseColor(color));
                onView.setBackgroundColor(Color.parseColor("#39C7A9"));
                // Numbers come from data, so before the first stats reply they show whatever
                // counts came with the intent JSON, or 0 through optInt.
                numView.setText(getCountText(index));
                // The first tab keeps one fixed background whether or not it is selected; the
                // other tabs switch background on selection.
                if (index == 0) {
                    v.setBackgroundColor(Color.parseColor("#E4F1FF"));
                } else if (isSelect) {
                    v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    v.setBackgroundColor(Color.parseColor("#F7F7F7"));
                }
                return v;
            }
        });

        // Changing tabs changes only the list filter, but reloadData also re-requests the stats,
        // so the counts refresh too.
        tabBarView.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        typeFilter = 999;
                        break;
                    case 1:
                        typeFilter = 1;
                        break;
                    case 2:
                        typeFilter = 2;
                        break;
                    case 3:
                        typeFilter = 0;
                        break;
                }
                reloadData();
            }
        });
        // Starts on the first tab, which matches the initial typeFilter of 999.
        tabBarView.selectTab(0);
    }

    /**
     * optInt yields 0 for a missing or non-numeric key; for example, data without "leaveCount"
     * makes tab 2 read "0".
     */
    private String getCountText(int index) {
        int num = 0;
        switch (index) {
            case 0:
                num = data.optInt("totalCount");
                break;
            case 1:
                num = data.optInt("attendCount");
                break;
            case 2:
                num = data.optInt("leaveCount");
                break;
            case 3:
                num = data.optInt("absentCount");
                break;
        }
        return String.valueOf(num);
    }

    /**
     * If the extra is missing or is not valid JSON, the catch leaves an empty object, so every
     * optString lookup on it later yields empty text instead of throwing.
     */
    private void initData() {
        date = new Date();
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            data = new JSONObject();
        }

    }

    private void initSearch() {
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Re-filters on every keystroke once a list has arrived; before that, typing only
                // changes the field.
                if (students != null) {
                    showStudents(filterStudents(searchText.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key re-runs the same filter, hides the keyboard and returns
                // true so the action is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showStudents(filterStudents(searchText.getText().toString()));
                    // 隐藏软键盘
                    CommonUtils.hideKeyboard(SuperviseClassDetailActivity.this);
                    return true;
                }
                return false;
            }
        });
        // Clearing the field shows the stored, unfiltered list; if no list has loaded yet,
        // showStudents gets null and shows the empty label.
        findViewById(R.id.btn_search_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                showStudents(students);
            }
        });
    }

    /**
     * Counts are for the selected date and this class's classId; the reply reaches the stats
     * branch of onResult2.
     */
    private void requestStat() {
        HashMap<String, Object> param = RequestParams.createSuperviseStatParams(CommonUtils.formatDate(date), data.optString("classId"));
        RequestParams.getInstance(context).startTask(param, this);
    }

    /**
     * typeFilter is sent with the list request, so the server returns only the students for the
     * selected tab.
     */
    private void requestStudents() {
        HashMap<String, Object> param = RequestParams.createSuperviseStudentListParams(CommonUtils.formatDate(date), data.optString("gradeId"), data.optString("classId"), typeFilter);
        RequestParams.getInstance(context).startTask(param, this);
    }

    /**
     * Shows the spinner before sending both requests; onResult2 hides it on the first reply of
     * either kind.
     */
    private void reloadData() {
        refreshLayout.setRefreshing(true);
        requestStat();
        requestStudents();
    }

    /**
     * Matches by case-insensitive substring of userName; for example, the key "an" keeps "Ann" and
     * "Dan". An empty key returns the stored array itself, and a null list returns a new empty
     * array.
     */
    private JSONArray filterStudents(String key) {

        if (students == null) return new JSONArray();
        if (TextUtils.isEmpty(key)) {
            return students;
        }
        JSONArray filterArray = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject item = students.optJSONObject(i);
            if (item != null) {
                String userName = item.optString("userName");
                userName = userName.toLowerCase();
                if (userName.contains(key.toLowerCase())) {
                    filterArray.put(item);
                }
            }
        }
        return filterArray;
    }


    /**
     * Hides the keyboard first so it does not cover the picker, and opens the picker on the
     * current date when one is set.
     */
    private void showDatePicker() {
        CommonUtils.hideKeyboard(this);
        //时间选择器
        Calendar selectedDate = Calendar.getInstance();
        if (date != null) {
            selectedDate.setTime(date);
        }
        // Only the year, month and day columns are enabled; confirming replaces date, updates the
        // label and reloads both requests for the new day.
        new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (d, v) -> {
            date = d;
            dateView.setText(CommonUtils.formatDate(d));
            reloadData();
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(null, null, null, "", "", "")
                .build()
                .show();
    }

    /**
     * Must run after initData, since the date label and the title read date and data; the tabs are
     * built here before the grid adapter and the refresh layout.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        titleView = findViewById(R.id.title_tv);

        dateView = (TextView) findViewById(R.id.date_tv);
        dateView.setText(CommonUtils.formatDate(date));
        findViewById(R.id.date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        titleView.setText(data.optString("className"));
        initTabs();
        initSearch();

        //create grid view
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new SuperviseStuAdapter(context);
        gridView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorScheme(R.color.orange);
        // A swipe already shows the spinner, so this path sends both requests without calling
        // setRefreshing(true).
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestStat();
                requestStudents();
            }
        });
    }

    /**
     * Passes the array to the adapter as given and shows the empty label when it is null or has no
     * items.
     */
    public void showStudents(JSONArray students) {
        adapter.setData(students);
        if (students == null || students.length() <= 0) {
            findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.null_tv).setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites only the number text of the tab views that already exist; child i is taken to be
     * tab i, so the order matches getCountText.
     */
    private void updateCounts() {
        for (int i = 0; i < tabBarView.getChildCount(); i++) {
            View v = tabBarView.getChildAt(i);
            TextView countView = v.findViewById(R.id.text_num);
            countView.setText(getCountText(i));
        }
    }

    /**
     * The spinner is hidden for any reply; an Error shows its message through openNoticeLink, and
     * any result that is not a JSONObject stops here.
     */
    @Override
    public void onResult2(ApiTask.TaskType apiName, Object result) {
        super.onResult2(apiName, result);
        refreshLayout.setRefreshing(false);
        if (result instanceof Error) {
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
                try {
                    // Without a summary, data keeps its old counts, but the tabs are still
                    // repainted from it.
                    JSONObject summaryObj = resultData.optJSONObject("summary");
                    if (summaryObj != null) {
                        data.put("totalCount", summaryObj.optInt("totalCount"));
                        data.put("attendCount", summaryObj.optInt("attendCount"));
                        data.put("leaveCount", summaryObj.optInt("leaveCount"));
                        data.put("absentCount", summaryObj.optInt("absentCount"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateCounts();
                break;
            case TaskType_Stuatte_Supervise_Student_List:
                // Replaced on every list reply and may become null if "list" is absent; the
                // current search text is applied again so a typed query survives a reload.
                students = resultData.optJSONArray("list");

                if (TextUtils.isEmpty(searchText.getText().toString())) {
                    showStudents(students);
                } else {
                    showStudents(filterStudents(searchText.getText().toString()));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervise_class_detail);
        // Order matters: data and date must exist before initView reads them, and refreshLayout
        // must exist before reloadData uses it.
        initData();
        initView();
        reloadData();
    }


}
