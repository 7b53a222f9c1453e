/*
 * Second level of the subject overview: lists the teachers for one subject item chosen in
 * OverViewSubjectActivity, for a class or, when isUser is set, for one user, under a selectable
 * year and sort order. onCreate runs initData, initView and initList, then starts a refresh. The
 * refresh listener sends the class or user request with the subject id, year id, item id and
 * sortOrder. onResult2 sets the header title and replaces the rows with the response's list array,
 * tagging each row with isUser in user mode. Tapping a row opens OverViewSubjectCommentActivity
 * with the row serialized as JSON.
 */
package com.calberio.ai.commentbank.overview.subject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverViewSubjectChildActivity extends BaseActivity {
    private JSONObject subject;
    private String subjectId;

    /**
     * Id of the row tapped in the parent list, read from the intent's id extra. It is sent with
     * every request and forwarded under the subjectId key.
     */
    private String itemId;
    /**
     * Shared year list from CommentBankCache, indexed by yearIndex.
     */
    private JSONArray years;
    private JSONObject currentYear;
    /**
     * Starts at 0 and is moved only by updateYear(true) and the two year arrows.
     */
    private int yearIndex;

    /**
     * Shows the intent's name until a response arrives, then the response's title.
     */
    private TextView subjectTv;
    private TextView yearTv;

    private TextView lastBtn;

    private TextView nextBtn;

    private YCRefreshView recyclerView;

    private OverViewSubjectChildAdapter adapter;

    private LinearLayout sortLayout;

    private ImageView sortImg;

    private int page = 1;
    private int pageSize = 20;
    private int sortOrder = 1; //排序方式，切换时在 0 和 1 之间变化
    private boolean isUser = false;
    private String userId;

    /**
     * Unlike OverViewSubjectActivity, the year always comes from the intent's yearObj, in both
     * modes. A JSONException is only logged, which leaves currentYear null so that updateYear
     * falls back to the first cached year.
     */
    private void initData(){
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        years = CommentBankCache.yearList;
        try {
            currentYear = new JSONObject(getIntent().getStringExtra("yearObj"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
        // The class still comes from the shared cache, not from the intent.
        subject = CommentBankCache.currentClass;
        if (subject != null) {
            subjectId = subject.optString("id");
        }
        itemId = getIntent().getStringExtra("id");
    }

    private void initList(){
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OverViewSubjectChildAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //开始刷新 设置当前为第一页
                page = 1;
                // Both variants read subjectId, the year id, itemId and sortOrder at call time, so
                // earlier year or sort changes are included.
                if(isUser){
                    requestUserList();
                }else {
                    requestList();
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // position indexes the rows that onResult2 last put into the adapter.
                JSONObject item = adapter.getAllData().get(position);
                Intent intent =  new Intent(context,OverViewSubjectCommentActivity.class);
                // The whole row travels as a JSON string, including the isUser flag that onResult2
                // adds in user mode; userId and headImg are not forwarded separately.
                intent.putExtra("data", item.toString());
                // The tapped item's id is passed under subjectId, and the name extra this activity
                // received is passed under subjectName.
                intent.putExtra("subjectId", itemId);
                intent.putExtra("subjectName", getIntent().getStringExtra("name"));
                intent.putExtra("yearObj", String.valueOf(currentYear));
                startActivity(intent);
            }
        });
        recyclerView.setEmptyView(R.layout.layout_no_data);

    }

    /**
     * Class request scoped by subject id, year id (empty when unset), itemId and sortOrder. This
     * activity is the listener, and onResult2 handles the teacher-list task types.
     */
    private void requestList(){
        HashMap<String, Object> requestParams = RequestParams.createClassSubjectTeacherListParams(subjectId,getCurrentYearId(), itemId, sortOrder);
        RequestParams.getInstance(this.context).startTask(requestParams, this);
    }

    /**
     * User request with the same fields as requestList, plus the userId from the intent.
     */
    private void requestUserList(){
        HashMap<String, Object> requestParams = RequestParams.createSubjectTeacherListParams(userId, subjectId,getCurrentYearId(), itemId, sortOrder);
        RequestParams.getInstance(this.context).startTask(requestParams, this);
    }

    /**
     * With isReset, finds currentYear's int id in years and adopts the cached entry and its index.
     * For example, with ids 9, 8 and a current id of 8, yearIndex becomes 1. When no entry
     * matches, currentYear is kept and yearIndex is unchanged, and duplicates resolve to the last
     * match. Without isReset, it reads years at yearIndex. The label is always rebuilt when a year
     * is set.
     */
    private void updateYear(boolean isReset){
        if(years != null){
            if(isReset){
                if (currentYear != null) {
                    for(int i = 0; i < years.length(); i ++){
                        if(years.optJSONObject(i).optInt("id") == currentYear.optInt("id")){
                            currentYear = years.optJSONObject(i);
                            yearIndex = i;
                        }
                    }
                }
                //没有缓存学年，选第一个
                if (currentYear == null) {
                    currentYear = years.optJSONObject(0);
                    yearIndex = 0;
                }
            } else{
                currentYear = years.optJSONObject(yearIndex);
            }
        }
        if(currentYear != null) {
            yearTv.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    /**
     * Must run after initData, since it reads isUser and subject. The cover rules are: user mode
     * shows the intent's avatar, a type-3 class shows its icon, other classes show img when it is
     * non-empty and the short_name text otherwise, and with no class both views are hidden.
     */
    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_subject_tea_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        subjectTv = findViewById(R.id.subject_tv);
        subjectTv.setText(getIntent().getStringExtra("name"));
        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);
        if(isUser){
            coverTv.setVisibility(View.GONE);
            coverImg.setVisibility(View.VISIBLE);
            ImageLoader.loadAvatar(coverImg, getIntent().getStringExtra("headImg"));
        }else{
            if (subject != null) {
                String url;
                if (subject.optInt("type") == 3) {
                    coverImg.setVisibility(View.VISIBLE);
                    coverTv.setVisibility(View.GONE);
                    url = subject.optString("icon");
                } else {
                    url = subject.optString("img");
                    coverTv.setText(subject.optString("short_name"));
                    if (!TextUtils.isEmpty(url)) {
                        coverTv.setVisibility(View.GONE);
                        coverImg.setVisibility(View.VISIBLE);
                    } else {
                        coverImg.setVisibility(View.GONE);
                        coverTv.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for both class branches, even when url is empty and the image view is
                // hidden.
                ImageLoader.loadImage(coverImg, url, null, 100);
            } else {
                coverImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }

        yearTv = findViewById(R.id.year_tv);
        lastBtn = findViewById(R.id.last_tv);
        nextBtn = findViewById(R.id.next_tv);
        // Steps to the previous index and stops at 0, then relabels the year and reloads.
        nextBtn.setOnClickListener(v -> {
            if(yearIndex == 0){
                return;
            }else {
                yearIndex --;
                updateYear(false);
                recyclerView.startRefresh();
            }
        });
        // Steps to the next index and stops at the last entry; it is a no-op without a year list.
        lastBtn.setOnClickListener(v -> {
            if(years == null || yearIndex >= years.length() -1 ){
                return;
            }else {
                yearIndex ++;
                updateYear(false);
                recyclerView.startRefresh();
            }
        });
        // Needs yearTv assigned first, because the label is written inside updateYear.
        updateYear(true);

        sortImg = findViewById(R.id.sort_img);
        sortLayout = findViewById(R.id.sort_layout);
        // Flips sortOrder between 1 and 0, shows the matching arrow icon, and reloads the list.
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortOrder == 0){
                    sortOrder = 1;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_up);
                }else {
                    sortOrder = 0;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_down);
                }
                recyclerView.startRefresh();
            }
        });
    }

    /**
     * Gives an empty string when no year is set or the year object has no id.
     */
    public String getCurrentYearId(){
        if(currentYear == null){
            return "";
        }
        return currentYear.optString("id");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_subject_child);
        initData();
        initView();
        initList();
        // recyclerView is assigned in initList, so this first load must come after it.
        recyclerView.startRefresh();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (object != null) {
            if (object instanceof Error) {
                showMessageDialog(((Error) object).getMessage(), null, null);
            } else {
                JSONObject jsonData = null;
                if (object instanceof JSONObject) {
                    jsonData = (JSONObject)object;
                }
                if (jsonData != null) {
                    switch (taskType) {
                        case TaskType_Commentbank_Stat_Class_Report_Subject_Teacher_List:
                        case TaskType_Commentbank_Stat_User_Report_Subject_Teacher_List:{
                            // optString gives an empty string when the response has no title,
                            // which then replaces the name from the intent.
                            subjectTv.setText(jsonData.optString("title"));
                            List<JSONObject> dataList = new ArrayList<>();
                            JSONArray dataArray = jsonData.optJSONArray("list");
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataItem = dataArray.optJSONObject(i);
                                    // put changes the row object itself, so both the adapter's
                                    // copy and the JSON sent on tap carry isUser true.
                                    if(isUser){
                                        try {
                                            dataItem.put("isUser", true);
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    dataList.add(dataItem);
                                }
                            }
                            // Clearing first stops rows from a previous year or sort order from
                            // staying in the list.
                            adapter.clear();
                            adapter.addAll(dataList);
                            break;
                        }
                        default:
                            break;
                    }

                }
            }
        }

    }

}
