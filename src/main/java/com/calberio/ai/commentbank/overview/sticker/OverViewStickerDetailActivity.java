/*
 * Shows one sticker's header (icon, name, type badge, teacher, classmate and total counts) and the
 * students who received it, for the shared class and a selectable school year. onCreate reads
 * CommentBankCache and the "id" extra, builds the header, builds the recycler, and starts a
 * refresh. The refresh listener calls requestDetailList with the class id, the year id, the
 * sticker id and sortOrder. onResult2 fills the header from the response and replaces all rows
 * with its "list" array. The year arrows and the sort toggle change currentYear or sortOrder and
 * restart the refresh, so the next request sends the new values.
 */
package com.calberio.ai.commentbank.overview.sticker;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;

public class OverViewStickerDetailActivity extends BaseActivity {
    private TextView yearTv,lastTv,nextTv;
    private JSONArray yearList;
    private JSONObject currentYear;
    private int yearIndex;

    private JSONObject classInfo;

    private String classId,stickerId;

    private ImageView sortImg;
    private LinearLayout sortLayout;
    /**
     * Sent with every request; it starts at 1 and the sort layout toggles it between 0 and 1.
     */
    private int sortOrder = 1;

    private YCRefreshView refreshView;
    private OverViewStickerDetailAdapter adapter;

    private int page = 1,pageSize = 20;


    private ImageView stickerImg;
    private TextView stickerTv;

    private ShapeTextView typeTv;
    private TextView descTv,totalTv;

    /**
     * The year is not read here; updateYearLabel(true) takes it from
     * CommentBankCache.currentYear.
     */
    private void readIntent() {
        yearList = CommentBankCache.yearList;
        classInfo = CommentBankCache.currentClass;
        if (classInfo != null) {
            classId = classInfo.optString("id");
        }
        // Set by the list screen from a row's "stickerId"; it is null if the extra is absent.
        stickerId = getIntent().getStringExtra("id");
    }

    /**
     * No load-more listener is registered, so each refresh loads the whole list in one request.
     */
    private void initRecycler() {
        refreshView = (YCRefreshView)findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        refreshView.setLayoutManager(layoutManager);
        adapter = new OverViewStickerDetailAdapter(context);
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page =1;
                requestDetailList();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
            }
        });
    }

    private void requestDetailList() {
        // The reply comes back through onResult2 as the student list task, because this activity
        // is passed to startTask.
        HashMap<String, Object> requestData = RequestParams.commentbankStickerStuListParams(classId,getYearId(),stickerId,sortOrder);
        RequestParams.getInstance(context).startTask(requestData, this);
    }

    /**
     * Returns an empty string until updateYearLabel finds a year; otherwise it returns that year's
     * "id" as text.
     */
    public String getYearId() {
        if (currentYear == null) {
            return "";
        }
        return currentYear.optString("id");
    }


    /**
     * With init, matches CommentBankCache.currentYear by numeric "id"; if several entries match,
     * the last one wins. currentYear starts null, so with no match the first year is used. Without
     * init, it takes the entry at yearIndex set by the arrow buttons.
     */
    private void updateYearLabel(boolean init) {
        if (yearList != null) {
            if (init) {
                for (int i = 0 ; i < yearList.length(); i++) {
                    if (CommentBankCache.currentYear != null && yearList.optJSONObject(i).optInt("id") == CommentBankCache.currentYear.optInt("id")) {
                        currentYear = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (currentYear == null) {
                    // With an empty yearList, optJSONObject(0) returns null, so currentYear stays
                    // null and no label is set.
                    currentYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                // The arrow listeners keep yearIndex between 0 and length-1 before they call this
                // method.
                currentYear = yearList.optJSONObject(yearIndex);
            }
        }
        if (currentYear != null) {
            yearTv.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(R.string.cb_sticker_detail);
        View toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setBackgroundColor(Color.parseColor("#F5FCE8"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);

        if (classInfo != null) {
            String img;
            // Classes of type 3 always show their "icon". Other classes show "img" when it is
            // non-empty, and otherwise show short_name as text.
            if (classInfo.optInt("type") != 3) {
                img = classInfo.optString("img");
                coverTv.setText(classInfo.optString("short_name"));
                if (!TextUtils.isEmpty(img)) {
                    coverTv.setVisibility(View.GONE);
                    coverImg.setVisibility(View.VISIBLE);
                } else {
                    coverImg.setVisibility(View.GONE);
                    coverTv.setVisibility(View.VISIBLE);
                }
            } else {
                coverImg.setVisibility(View.VISIBLE);
                coverTv.setVisibility(View.GONE);
                img = classInfo.optString("icon");
            }
            ImageLoader.loadImage(coverImg, img, null, 100);
        } else {
            coverImg.setVisibility(View.GONE);
            coverTv.setVisibility(View.GONE);
        }


        yearTv = (TextView)findViewById(R.id.year_tv);
        lastTv = (TextView)findViewById(R.id.last_tv);
        nextTv = (TextView)findViewById(R.id.next_tv);
        // Steps toward index 0. For example, from yearIndex 1 it moves to 0 and refreshes; a
        // second tap does nothing.
        nextTv.setOnClickListener(view -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYearLabel(false);
            refreshView.startRefresh();
        });

        // Steps toward the end of yearList. With 4 entries it stops at index 3, because 3 >= 4 -
        // 1.
        lastTv.setOnClickListener(view -> {
            if (yearList == null) {
                return;
            }
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex++;
            updateYearLabel(false);
            refreshView.startRefresh();
        });

        // Needs yearTv, which is assigned above, and sets the initial yearIndex that the arrows
        // start from.
        updateYearLabel(true);

        sortImg = (ImageView)findViewById(R.id.sort_img);
        sortLayout = (LinearLayout)findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From 0 it switches to 1 and shows the up icon; any other value switches to 0 and
                // shows the down icon. Then it reloads the list in the new order.
                if (sortOrder == 0) {
                    sortOrder = 1;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_up);
                } else {
                    sortOrder = 0;
                    sortImg.setImageResource(R.drawable.icon_comment_sort_down);
                }
                refreshView.startRefresh();
            }
        });


        stickerImg = (ImageView)findViewById(R.id.sticker_img);
        stickerTv = (TextView)findViewById(R.id.sticker_tv);
        typeTv = (ShapeTextView)findViewById(R.id.type_tv);
        descTv = (TextView)findViewById(R.id.desc_tv);
        totalTv = (TextView)findViewById(R.id.total_tv);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object mResponseObject) {
        super.onResult2(taskType, mResponseObject);
        // The spinner and the loading dialog are cleared for every callback, including errors and
        // null responses.
        refreshView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if(mResponseObject != null) {
            // An error leaves the header and the current rows as they were.
            if (mResponseObject instanceof Error) {
                showMessageDialog(((Error) mResponseObject).getMessage(), null, null);
                return;
            }
            JSONObject responseObj = null;
            if (mResponseObject instanceof JSONObject) {
                responseObj = (JSONObject) mResponseObject;
            }
            if (responseObj != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Stat_Class_Report_Sticker_Stu_List:
                        ImageLoader.loadImage(stickerImg, responseObj.optString("stickerIcon"));
                        stickerTv.setText(responseObj.optString("stickerName"));

                        typeTv.setText(responseObj.optString("typeName"));
                        try {
                            // An empty or unparseable typeColor throws, and the badge falls back
                            // to light grey.
                            typeTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor(responseObj.optString("typeColor"))).intoBackground();
                        } catch (Exception e) {
                            typeTv.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f8f8f8")).intoBackground();
                        }
                        // For example, teacher count 3 and classmate count 5 give "<teacher> 3
                        // <friend> 5", with two spaces between the pairs.
                        descTv.setText(getString(R.string.cb_teacher) + " " + responseObj.optString("stickerTeacherCount") + "  " + getString(R.string.cb_friend) + " " + responseObj.optString("stickerClassmateCount"));
                        totalTv.setText(responseObj.optString("totalStickerCount") + " " + getString(R.string.cb_total_give_count));

                        List<JSONObject> stickerList = new ArrayList<>();
                        JSONArray recordList = responseObj.optJSONArray("list");
                        if (recordList != null) {
                            for (int i = 0; i < recordList.length(); i++) {
                                JSONObject item = recordList.optJSONObject(i);
                                stickerList.add(item);
                            }
                        }
                        // Every successful response replaces the whole list, because there is no
                        // paging here.
                        adapter.clear();
                        adapter.addAll(stickerList);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_sticker_detail);

        // readIntent must run before initView, and initView before initRecycler, because each step
        // uses fields set by the one before it.
        readIntent();
        initView();
        initRecycler();

        refreshView.startRefresh();
    }
}
