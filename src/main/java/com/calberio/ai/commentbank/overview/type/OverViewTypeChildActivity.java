/*
 * Shows the second-level breakdown of one comment type picked in OverViewTypeActivity, for the
 * cached class or, with isUser, for one user. The type id, name, year and user arrive as intent
 * extras. onCreate builds the header, the year switcher and the sort toggle, then every refresh
 * sends the class request or the user request with itemId, the year id and sortOrder. onResult2
 * sets the title from the response and replaces the list, tagging each row with isUser in user
 * mode so the adapter hides its arrow. In class mode only, tapping a row opens
 * OverViewTypeStuActivity.
 */
package com.calberio.ai.commentbank.overview.type;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 评语使用概览-类型概览 子类型列表
public class OverViewTypeChildActivity extends BaseActivity {

    private int page = 1;
    private int pageSize = 20;

    private boolean isUser = false;
    private String userId;

    /**
     * Read from the id extra, which the parent screen fills with the tapped row's itemId; it is
     * sent with both requests.
     */
    private String itemId; // 二级目录id

    private int sortOrder = 1; // 排序方式（0 或 1）

    private JSONObject classInfo;
    private String classId;

    private JSONObject selectedYear;
    private int yearIndex;
    private JSONArray yearList;

    private YCRefreshView recyclerView;
    private OverViewTypeChildAdapter adapter;
    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;
    private ImageView sortImg;
    private LinearLayout sortLayout;
    private TextView titleTv;


    /**
     * Unlike the parent screen, yearObj is parsed here in both modes. A missing or malformed extra
     * is logged and leaves selectedYear null, so bindYearRange(true) uses the first cached year.
     */
    private void loadArguments() {
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        yearList = CommentBankCache.yearList;
        try {
            selectedYear = new JSONObject(getIntent().getStringExtra("yearObj"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
        classInfo = CommentBankCache.currentClass;
        if (classInfo != null) {
            classId = classInfo.optString("id");
        }
        itemId = getIntent().getStringExtra("id");
    }

    private void initView() {

        setTopPaddingHeight(Color.parseColor("#F5FCE8"));

        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_class_type_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        // Shows the passed name at once; onResult2 later overwrites it with the response title.
        titleTv = findViewById(R.id.type_tv);
        titleTv.setText(getIntent().getStringExtra("name"));

        ImageView headImg = (ImageView) findViewById(R.id.cover_img);
        TextView coverTv = (TextView) findViewById(R.id.cover_tv);

        if (isUser) { // 是否为用户概览
            // 隐藏班级
            coverTv.setVisibility(View.GONE);
            headImg.setVisibility(View.VISIBLE);
            // 显示学生头像
            ImageLoader.loadAvatar(headImg, getIntent().getStringExtra("headImg"));
        } else {
            // 班级名称缩写
            if (classInfo != null) {
                String icon = "";
                // A type 3 class shows its icon image; any other class shows img when it is
                // non-empty, and otherwise shows only the short_name text.
                if (classInfo.optInt("type") == 3) { // 科目图标，隐藏班级缩写
                    headImg.setVisibility(View.VISIBLE);
                    coverTv.setVisibility(View.GONE);
                    icon = classInfo.optString("icon");
                } else {
                    icon = classInfo.optString("img");
                    coverTv.setText(classInfo.optString("short_name"));
                    if (!TextUtils.isEmpty(icon)) {
                        coverTv.setVisibility(View.GONE);
                        headImg.setVisibility(View.VISIBLE);
                    } else {
                        headImg.setVisibility(View.GONE);
                        coverTv.setVisibility(View.VISIBLE);
                    }
                }
                ImageLoader.loadImage(headImg, icon, null, 100);
            } else {
                headImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }

        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);
        // Each button stops at its end of yearList, e.g. nextTv does nothing at index 0. Each move
        // rebinds the label and refetches with the new year id.
        nextTv.setOnClickListener(v -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            bindYearRange(false);
            recyclerView.startRefresh();
        });
        lastTv.setOnClickListener(v -> {
            if (yearList == null || yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex++;
            bindYearRange(false);
            recyclerView.startRefresh();
        });

        bindYearRange(true);

        sortImg = findViewById(R.id.sort_img);
        sortLayout = findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 改变排序状态
                if (sortOrder == 0) {
                    sortOrder = 1;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_up);
                } else {
                    sortOrder = 0;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_down);
                }
                // 重新请求接口
                recyclerView.startRefresh();
            }
        });

    }

    /**
     * needFind matches the passed year to the cached entry with the same numeric id and records
     * its index; if nothing matches, the parsed object is kept and yearIndex stays 0. Without
     * needFind, the entry at yearIndex is taken.
     */
    private void bindYearRange(boolean needFind) {
        if (yearList != null) {
            if (needFind) {
                for (int i = 0; i < yearList.length(); i++) {
                    if (selectedYear != null && yearList.optJSONObject(i).optInt("id") == selectedYear.optInt("id")) {
                        selectedYear = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (selectedYear == null) {
                    selectedYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                selectedYear = yearList.optJSONObject(yearIndex);
            }
        }

        if (selectedYear != null) {
            yearTv.setText(selectedYear.optString("start_year") + " - " + selectedYear.optString("end_year"));
        }
    }


    private void setupList() {
        recyclerView = (YCRefreshView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new OverViewTypeChildAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);

        // Each startRefresh, including the one from onCreate, calls this listener, which picks the
        // request by isUser.
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                if (isUser) {
                    requestUserData();
                } else {
                    requestData();
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {

                // Rows do not open in user mode; the adapter also hides their arrows.
                if (isUser) {
                    return;
                }

                JSONObject data = adapter.getAllData().get(position);
                Intent intent = new Intent(context, OverViewTypeStuActivity.class);
                intent.putExtra("id", data.optString("itemId"));
                intent.putExtra("name", data.optString("itemName"));
                // This path runs only in class mode, so no user extras are sent on.
                intent.putExtra("yearObj", String.valueOf(selectedYear));
                startActivity(intent);
            }
        });

        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadArguments must come first, because initView reads its state; setupList must run
        // before startRefresh, because it assigns recyclerView.
        setContentView(R.layout.activity_overview_type_child);
        loadArguments();
        initView();
        setupList();
        recyclerView.startRefresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Cleared for every result, whether it succeeds, fails or is null.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);

        if (result != null) {

            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(), null, null);
                return;
            }

            JSONObject responseData = null;
            if (result instanceof JSONObject) {
                responseData = (JSONObject) result;
            }
            if (responseData == null) {
                return;
            }

            switch (taskType) {
                // Both requests return a title and a list, and the title replaces the name taken
                // from the intent.
                case TaskType_Commentbank_Stat_Class_Report_Tag_Type_List:
                case TaskType_Commentbank_Stat_User_Report_Tag_Type_List:
                    // 根据不同的标签ID，获取的标签标题
                    titleTv.setText(responseData.optString("title"));
                    // 评论列表
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray listData = responseData.optJSONArray("list");
                    if (listData != null) {
                        for (int i = 0; i < listData.length(); i++) {
                            JSONObject item = listData.optJSONObject(i);
                            // The flag is written into each row object because the adapter sees
                            // only the JSON; put throws only for a null key, and any JSONException
                            // is rethrown unchecked.
                            if (isUser) {
                                try {
                                    item.put("isUser", true);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            list.add(item);
                        }
                    }
                    // Clearing before adding replaces the rows, so a year or sort change does not
                    // append to the previous results.
                    adapter.clear();
                    adapter.addAll(list);
                    break;
            }
        }
    }

    /**
     * [班级概览 - 类型概览 - 二级类型]
     * 相关接口
     */
    private void requestData() {
        // The class variant sends classId, the year id, itemId and sortOrder in that order.
        HashMap<String, Object> paramsTable = RequestParams.createClassTagTypeListParams(classId, getYearId(), itemId, sortOrder);
        RequestParams.getInstance(context).startTask(paramsTable, this);
    }

    /**
     * [学生概览 - 类型概览 - 二级类型]
     * 相关接口
     */
    private void requestUserData() {
        // The user variant takes itemId first, then userId, classId, the year id and sortOrder.
        HashMap<String, Object> paramsTable = RequestParams.createTagTypeListParams(itemId, userId, classId, getYearId(), sortOrder);
        RequestParams.getInstance(context).startTask(paramsTable, this);
    }

    /**
     * Returns the selected year's id as text, or an empty string when no year is selected.
     */
    public String getYearId() {
        if (selectedYear == null) {
            return "";
        }
        return selectedYear.optString("id");
    }
}
