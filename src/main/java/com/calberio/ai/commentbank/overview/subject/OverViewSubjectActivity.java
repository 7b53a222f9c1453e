/*
 * Shows a ranked list of subject items for one class, or for one user when the intent's isUser
 * flag is set, filtered by a school year and a sort order. onCreate runs initData, initView and
 * initList in that order, then starts a refresh. The refresh listener picks requestList or
 * requestUserList, and onResult2 replaces the adapter's rows with the response's data array. The
 * year arrows and the sort toggle change yearIndex, currentYear or sortOrder and then start
 * another refresh, so each request reads whatever state is current when it is sent. Tapping a row
 * opens OverViewSubjectChildActivity with the row's id and name and the selected year.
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
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverViewSubjectActivity extends BaseActivity {
    /**
     * Class object taken from CommentBankCache.currentClass. Its id scopes both kinds of request,
     * and its type, img, icon and short_name fields decide the cover; when it is null, subjectId
     * stays null.
     */
    private JSONObject subject;
    private String subjectId;
    /**
     * Shared year list from CommentBankCache. yearIndex is a position in it, and once updateYear
     * has run, currentYear is normally the entry at that position.
     */
    private JSONArray years;
    private JSONObject currentYear;
    /**
     * Starts at 0 and is moved only by updateYear(true) and the two year arrows.
     */
    private int yearIndex;

    private TextView yearTv;

    private TextView lastBtn;

    private TextView nextBtn;

    private YCRefreshView recyclerView;

    private OverViewSubjectAdapter adapter;

    private LinearLayout sortLayout;

    private ImageView sortImg;

    private int page = 1;
    private int pageSize = 20;
    private int sortOrder = 1; //排序方式，切换时在 0 和 1 之间变化
    /**
     * Set once in initData from the intent. True switches requests to the per-user variant, shows
     * the avatar as the cover, and takes the starting year from the intent's yearObj.
     */
    private boolean isUser = false;
    private String userId;

    /**
     * Must run before initView, which reads isUser, subject and years. In user mode the year is
     * parsed from the intent's yearObj JSON, and a parse failure is rethrown unchecked; otherwise
     * the cached current year is used, which may be null.
     */
    private void initData(){
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        years = CommentBankCache.yearList;
        if(isUser){
            try {
                currentYear = new JSONObject(getIntent().getStringExtra("yearObj"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else {
            currentYear = CommentBankCache.currentYear;
        }
        subject = CommentBankCache.currentClass;
        if (subject != null) {
            subjectId = subject.optString("id");
        }
    }

    /**
     * Sets up the list. In this activity, requests are sent only from the refresh listener set
     * here, and the empty view is attached to the list for when the adapter holds no rows.
     */
    private void initList(){
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OverViewSubjectAdapter(context);
        recyclerView.setAdapterWithProgress(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //开始刷新 设置当前为第一页
                page = 1;
                // Both variants read subjectId, the current year id and sortOrder at call time, so
                // a year or sort change made before the refresh is included in the request.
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
                // position indexes the adapter's current rows, which onResult2 replaced as a whole
                // on the last response.
                JSONObject item = adapter.getAllData().get(position);
                Intent intent =  new Intent(context,OverViewSubjectChildActivity.class);
                intent.putExtra("id", item.optString("itemId"));
                intent.putExtra("name", item.optString("itemName"));
                // String.valueOf writes the text "null" when no year is selected; the child
                // activity logs the resulting parse failure and falls back to the first cached
                // year.
                intent.putExtra("yearObj", String.valueOf(currentYear));
                intent.putExtra("userId", userId);
                // The avatar URL is forwarded unchanged from this activity's own intent.
                intent.putExtra("headImg", getIntent().getStringExtra("headImg"));
                intent.putExtra("isUser", isUser);
                startActivity(intent);
            }
        });
        recyclerView.setEmptyView(R.layout.layout_no_data);

    }

    /**
     * Class-wide request built from the subject id, the year id (empty when no year is set) and
     * sortOrder. This activity is passed as the listener, and onResult2 handles the subject-list
     * task types.
     */
    private void requestList(){
        HashMap<String, Object> requestParams = RequestParams.createClassSubjectListParams(subjectId,getCurrentYearId(), sortOrder);
        RequestParams.getInstance(this.context).startTask(requestParams, this);
    }

    /**
     * Same as requestList, but the request is also scoped to the userId taken from the intent.
     */
    private void requestUserList(){
        HashMap<String, Object> requestParams = RequestParams.createSubjectListParams(userId, subjectId,getCurrentYearId(), sortOrder);
        RequestParams.getInstance(this.context).startTask(requestParams, this);
    }

    /**
     * With isReset, looks up currentYear's int id in years and swaps in the cached entry together
     * with its index. For example, with ids 7, 6, 5 and a current id of 6, yearIndex becomes 1. If
     * several entries share the id, the last one wins; if none matches, currentYear is kept and
     * yearIndex is left unchanged. Without isReset, it simply reads years at yearIndex. When years
     * is null, only the label is refreshed.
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
     * Must run after initData. For the cover, user mode shows the avatar from the intent, a class
     * of type 3 shows its icon, other classes show img when it is non-empty and the short_name
     * text otherwise, and with no class both views are hidden.
     */
    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_subject_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));
        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);
        if(isUser){
            coverTv.setVisibility(View.GONE);
            coverImg.setVisibility(View.VISIBLE);
            ImageLoader.loadAvatar(coverImg, getIntent().getStringExtra("headImg"));
        }else {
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
                // Called in both class branches, including when url is empty and the image view is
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
        // Moves to the previous index and stops at 0; otherwise it relabels the year and reloads
        // the list for it.
        nextBtn.setOnClickListener(v -> {
            if(yearIndex == 0){
                return;
            }else {
                yearIndex --;
                updateYear(false);
                recyclerView.startRefresh();
            }
        });
        // Moves to the next index and stops at the last entry; it does nothing when there is no
        // year list.
        lastBtn.setOnClickListener(v -> {
            if(years == null || yearIndex >= years.length() -1 ){
                return;
            }else {
                yearIndex ++;
                updateYear(false);
                recyclerView.startRefresh();
            }
        });
        // yearTv must already be assigned, because updateYear writes the year label into it.
        updateYear(true);

        sortImg = findViewById(R.id.sort_img);
        sortLayout = findViewById(R.id.sort_layout);
        // Each tap flips sortOrder between 1 and 0, swaps the arrow icon to match, and reloads the
        // list.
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
     * Returns an empty string when no year is set; optString also returns an empty string when the
     * year object has no id.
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
        setContentView(R.layout.activity_overview_subject);
        initData();
        initView();
        initList();
        // initList must come before this call, because recyclerView is assigned there; this starts
        // the first load.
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
                        case TaskType_Commentbank_Stat_Class_Report_Subject_List:
                        case TaskType_Commentbank_Stat_User_Report_Subject_List:{
                            List<JSONObject> dataList = new ArrayList<>();
                            JSONArray dataArray = jsonData.optJSONArray("data");
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataItem = dataArray.optJSONObject(i);
                                    dataList.add(dataItem);
                                }
                            }
                            // Clearing before adding keeps rows from an earlier year or sort order
                            // from mixing with the new response.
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
