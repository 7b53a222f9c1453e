/*
 * Shows a ranked list of comment-type usage for one school year, either for the cached current
 * class or, when the isUser extra is set, for one user in that class. onCreate reads the intent
 * extras and CommentBankCache, builds the header, the year switcher and the sort toggle, sets up
 * the list and starts a refresh. Every refresh, whether it comes from a swipe, a year change or a
 * sort toggle, sends the class request or the user request, and onResult2 fills in the total and
 * replaces the list. selectedYear, yearIndex and sortOrder are shared state that the request
 * methods read when they run. Tapping a row opens OverViewTypeChildActivity with that row's type,
 * the current year and the user extras.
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
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 评语使用概览，类型概览
public class OverViewTypeActivity extends BaseActivity {

    private int page = 1;
    private int pageSize = 20;

    /**
     * Set only from the intent; it chooses between the user request and the class request, and
     * between the avatar header and the class header.
     */
    private boolean isUser = false;
    private String userId;

    private JSONObject classInfo;
    private String classId;

    /**
     * Starts at 1 with the sort-up icon; each tap on the sort layout flips it between 1 and 0, and
     * the value is passed to both request builders.
     */
    private int sortOrder = 1; // 排序方式（0 或 1）

    private JSONObject selectedYear;
    /**
     * yearIndex is the position of selectedYear inside yearList; the year buttons move it, and
     * bindYearRange(false) then reloads selectedYear from that position.
     */
    private int yearIndex;
    private JSONArray yearList;

    private TextView totalUseTv;

    private YCRefreshView recyclerView;
    private OverViewTypeAdapter adapter;
    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;
    private ImageView sortImg;
    private LinearLayout sortLayout;

    /**
     * Must run before initView, which reads isUser, classInfo, yearList and selectedYear. In user
     * mode the year comes from the yearObj extra as JSON text, and a missing or malformed extra is
     * only logged, leaving selectedYear null so bindYearRange(true) falls back to the first cached
     * year; in class mode the cached current year is used.
     */
    private void loadArguments() {
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        yearList = CommentBankCache.yearList;

        if (isUser) {
            try {
                selectedYear = new JSONObject(getIntent().getStringExtra("yearObj"));
            } catch (JSONException e) {
                Logger.debug(e.getMessage());
            }
        } else {
            selectedYear = CommentBankCache.currentYear;
        }

        // When no class is cached, classId stays null and is still passed to both request
        // builders.
        classInfo = CommentBankCache.currentClass;
        if (this.classInfo != null) {
            classId = classInfo.optString("id");
        }
    }

    private void initView() {

        setTopPaddingHeight(Color.parseColor("#F5FCE8"));

        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_class_type_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        totalUseTv = findViewById(R.id.total_use_tv);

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
                // A type 3 class always shows the image from icon; any other class shows img when
                // it is non-empty, and otherwise shows the short_name text alone.
                String icon = "";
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
                // With no cached class, both header views are hidden.
                headImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }

        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);
        // nextTv moves toward index 0 and lastTv toward the end of yearList, and each stops at its
        // bound: with three years and yearIndex 1, two lastTv taps give 2 and then nothing.
        // recyclerView is assigned in setupList, which onCreate runs before any tap can arrive.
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

        // needFind is true only here, to locate the incoming selectedYear in the cached list and
        // set yearIndex.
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
     * With needFind, it scans all of yearList and adopts the cached entry whose numeric id equals
     * selectedYear's, replacing the passed object with the list's own; if nothing matches,
     * selectedYear stays as passed and yearIndex keeps its value, which is 0 on the first call.
     * Without needFind, it reads the entry at yearIndex. The label is set only when a year exists,
     * e.g. start_year A and end_year B show "A - B".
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
                // Only a null year falls back to the first cached entry.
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
        adapter = new OverViewTypeAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);

        // Every startRefresh call lands here: page is reset, the request is chosen by isUser, and
        // the response arrives later in onResult2.
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                if (isUser) {
                    requestUserClassData();
                } else {
                    requestClassData();
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // position indexes the adapter's current data, which onResult2 replaces in full on
                // each response.
                JSONObject data = adapter.getAllData().get(position);
                Intent intent = new Intent(context, OverViewTypeChildActivity.class);
                intent.putExtra("id", data.optString("itemId"));
                intent.putExtra("name", data.optString("itemName"));
                // The year travels as JSON text; the child screen parses it back and matches it to
                // the cached list by id.
                intent.putExtra("yearObj", String.valueOf(selectedYear));
                intent.putExtra("userId", userId);
                intent.putExtra("headImg", getIntent().getStringExtra("headImg"));
                intent.putExtra("isUser", isUser);
                startActivity(intent);
            }
        });

        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: loadArguments fills the state that initView reads, and setupList
        // creates recyclerView before the first startRefresh.
        setContentView(R.layout.activity_overview_type);
        loadArguments();
        initView();
        setupList();
        recyclerView.startRefresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The spinner and the loading dialog are cleared for every result, including null, Error
        // and non-JSON values.
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);

        if (result != null) {

            // An Error shows its message and leaves the previous list and total on screen.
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
                // Both requests give the same shape, a total plus a list of type rows. The list is
                // cleared and then refilled, so a response without a list leaves it empty.
                case TaskType_Commentbank_Stat_Class_Report_Tag_Types:
                case TaskType_Commentbank_Stat_User_Report_Tag_Types: {
                    // 使用总数
                    totalUseTv.setText(CommonUtils.normalizeNumber(responseData.optString("total")));
                    // 评论列表
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray listData = responseData.optJSONArray("list");
                    if (listData != null) {
                        for (int i = 0; i < listData.length(); i++) {
                            list.add(listData.optJSONObject(i));
                        }
                    }
                    adapter.clear();
                    adapter.addAll(list);
                    break;
                }
            }
        }
    }

    private void requestClassData() {
        // sortOrder and the year id are read when the request is built, so a year or sort change
        // made before startRefresh is included.
        HashMap<String, Object> paramsTable = RequestParams.createClassTagTypesParams(classId, getYearId(), sortOrder);
        RequestParams.getInstance(context).startTask(paramsTable, this);
    }

    private void requestUserClassData() {
        HashMap<String, Object> paramsTable = RequestParams.createTagTypesParams(userId, classId, getYearId(), sortOrder);
        RequestParams.getInstance(context).startTask(paramsTable, this);
    }

    /**
     * Returns the id as text, or an empty string when no year could be resolved.
     */
    public String getYearId() {
        if (selectedYear == null) {
            return "";
        }
        return selectedYear.optString("id");
    }
}
