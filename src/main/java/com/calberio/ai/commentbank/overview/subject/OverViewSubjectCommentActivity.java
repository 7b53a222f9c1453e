/*
 * Shows one teacher's comments for a class, subject and school year as a paged list that can be
 * pulled to refresh. onCreate reads the intent and CommentBankCache, builds the header and the
 * year switcher, then sets up the list and starts a refresh. Refreshes, year changes and load-more
 * all go through requestCommentList. Results come back in onResult2, which replaces the rows on
 * page 1 and appends them on later pages. The shown year is held in yearObj, and yearIndex records
 * its position in the cached yearList.
 */
package com.calberio.ai.commentbank.overview.subject;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.adapter.CommentListAdapter;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class OverViewSubjectCommentActivity extends BaseActivity {
    private JSONObject teacherData;
    private JSONObject subject;
    private JSONObject yearObj;
    private JSONArray yearList;
    private int yearIndex;
    private YCRefreshView recyclerView;
    private CommentListAdapter listAdapter;
    /**
     * Page number sent with the next request, starting at 1: refresh resets it to 1, load-more
     * increments it, and onResult2 reads it to decide whether to clear the list.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    private String subjectId;
    private String teacherId;

    private TextView typeTv;
    private TextView yearTv, nextTv, lastTv;
    private String classId;

    /**
     * A missing year gives an empty id rather than null, so request builders always get a string.
     */
    public String getYearId() {
        if (this.yearObj == null) {
            return "";
        }
        return this.yearObj.optString("id");
    }

    /**
     * Everything runs in one try block, so if any step throws, for example on a missing or
     * malformed "yearObj" or "data" extra, the exception is only logged and the fields after that
     * step stay null.
     */
    private void readIntent() {
        try {
            this.yearList = CommentBankCache.yearList;
            yearObj = new JSONObject(getIntent().getStringExtra("yearObj"));
            subjectId = getIntent().getStringExtra("subjectId");
            subject = CommentBankCache.currentClass;
            if (subject!=null){
                classId =subject.optString("id");
            }
            teacherData = new JSONObject(getIntent().getStringExtra("data"));
            teacherId = teacherData.optString("teacherId");
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }

    }

    private void initRecyclerView() {
        recyclerView = (YCRefreshView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new CommentListAdapter(context);
        recyclerView.setAdapterWithProgress(listAdapter);
        // A refresh always restarts from the first page, so onResult2 clears old rows before
        // adding the new ones.
        recyclerView.setRefreshListener(() -> {
            pageNum = 1;
            requestCommentList();
        });
        listAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: after the first page, pageNum goes from 1 to 2 and the next 20 rows are
                // requested; onResult2 appends them because pageNum is no longer 1.
                pageNum++;
                requestCommentList();
            }
        });

        listAdapter.setNoMore(R.layout.view_nomore);
        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    private void requestTeacherComments() {
        java.util.HashMap<String, Object> data = RequestParams.buildTeacherCommentsParams(classId, getYearId(), subjectId,
                teacherId, pageNum, pageSize);
        RequestParams.getInstance(context).startTask(data, this);
    }

    /**
     * The class filter is added only when classId is not blank. The subject id and the teacher id
     * as comment user narrow the list to this teacher's comments in this subject.
     */
    private void requestCommentList() {
        java.util.HashMap<String, Object> data = RequestParams.buildUserCommentListParams(
                getYearId(), "", pageNum, pageSize);

        if (!CommonUtils.isBlank(classId)) {
            data.put("params_schoolClassId", classId);
        }

        data.put("params_listType", -1);
        data.put("params_subjectId", subjectId);
        data.put("params_commentUserId", teacherId);

        RequestParams.getInstance(context).startTask(data, this);
    }

    /**
     * With init true, the entry in yearList whose integer id matches yearObj replaces it and sets
     * yearIndex, and the first entry is used when yearObj is null. With init false, yearObj is
     * read back from yearIndex after a button step. The label joins start_year and end_year with "
     * - ".
     */
    private void updateYear(boolean init) {
        if (this.yearList != null) {
            if (init) {
                for (int i = 0; i < this.yearList.length(); i++) {
                    if (this.yearObj != null && this.yearList.optJSONObject(i).optInt("id") == this.yearObj.optInt("id")) {
                        this.yearObj = this.yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (this.yearObj == null) {
                    this.yearObj = this.yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                this.yearObj = this.yearList.optJSONObject(yearIndex);
            }
        }

        if (this.yearObj != null) {
            this.yearTv.setText(this.yearObj.optString("start_year") + " - " + this.yearObj.optString("end_year"));
        }
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> {
            finish();
        });

        if (teacherData != null){
            ((TextView) findViewById(R.id.title_tv)).setText(teacherData.optString("teacherName"));
            ((TextView) findViewById(R.id.subtitle_tv)).setText(teacherData.optString("teacherNameEn"));
            ImageView headImg = (ImageView) findViewById(R.id.head_img);
            ImageLoader.loadAvatar(headImg, teacherData.optString("teacherHeadImg"));
        }

        typeTv = (TextView) findViewById(R.id.type_tv);
        if (subject != null) {
            typeTv.setText(subject.optString("name") + "-" + getIntent().getStringExtra("subjectName"));
        }

        this.yearTv = findViewById(R.id.year_tv);
        this.lastTv = findViewById(R.id.last_tv);
        this.nextTv = findViewById(R.id.next_tv);
        // Moves to the entry before the current one in yearList and reloads through a refresh; at
        // index 0 the click is ignored.
        nextTv.setOnClickListener(v -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYear(false);
            recyclerView.startRefresh();
        });

        // Moves to the following entry unless already on the last one; with three years, clicks at
        // index 2 are ignored.
        lastTv.setOnClickListener(v -> {
            if (this.yearList == null || yearIndex >= this.yearList.length() - 1) {
                return;
            }

            yearIndex++;
            updateYear(false);
            recyclerView.startRefresh();
        });

        updateYear(true);
    }

    @Override
    public void onResult2(ApiTask.TaskType task_type, Object result) {
        super.onResult2(task_type, result);
        recyclerView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(), null, null);
            } else {
                JSONObject responseObj = null;
                if (result instanceof JSONObject) {
                    responseObj = (JSONObject) result;
                }

                if (responseObj != null) {
                    switch (task_type) {
                        case TaskType_Commentbank_User_Comment_List:
                            List<JSONObject> dataList = new ArrayList<>();
                            JSONArray dataArr = responseObj.optJSONArray("records");
                            if (dataArr != null) {
                                for (int i = 0; i < dataArr.length(); i++) {
                                    dataList.add(dataArr.optJSONObject(i));
                                }
                            }
                            if (pageNum == 1) {
                                listAdapter.clear();
                            }
                            listAdapter.addAll(dataList);
                            return;
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_subject_comment);

        readIntent();
        initView();
        initRecyclerView();
        recyclerView.startRefresh();
    }

}
