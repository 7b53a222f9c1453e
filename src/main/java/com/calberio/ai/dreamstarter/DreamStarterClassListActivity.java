/*
 * Lists a group's activities page by page. The group id comes from the cached user info and a
 * status filter from the launching intent; each page is fetched by a request whose reply arrives
 * in onResult2. Pull to refresh resets to page 1 and replaces the rows, while load more asks for
 * the next page and appends to records. A comment edit event schedules a refresh two seconds
 * later.
 */
package com.calberio.ai.dreamstarter;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.adapter.ClassListAdapter;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DreamStarterClassListActivity extends BaseActivity {

    private FullListView listView;
    private ClassListAdapter adapter;

    private String groupsId;
    private int status;

    /**
     * 1-based page index. Load more advances it before the request, and a failed load more steps
     * it back so the same page is asked for again.
     */
    private int page = 1;
    /**
     * Rows asked for per page; also the threshold that decides whether load more stays enabled.
     */
    private int pageSize = 10;
    /**
     * Set true by refresh and false by load more; onResult2 reads it to choose between replacing
     * and merging records.
     */
    private boolean refresh;
    /**
     * All rows loaded so far, handed to the adapter whole after each reply.
     */
    private JSONArray records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);

        // Must precede the first refresh, because requestList reads groupsId and status.
        readIntent();
        initView();

        setupListView();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);

        switch (event.type) {
            case Event_DS_Comment_Edit:
                // The refresh is posted 2000 ms later instead of running at once; other event
                // types are ignored here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.startRefresh();
                    }
                }, 2000);
                break;
        }
    }

    private void initView() {
        // 标题
        TextView tv_title = findViewById(R.id.title_tv);
        tv_title.setText(LessonCache.getUserInfo().optString("groupsName"));

        ImageView ivRecordBtn = findViewById(R.id.record_btn);
        ivRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.show("歷史");
            }
        });
    }

    private void readIntent() {
        // Without cached user info, groupsId stays null and is passed to the request as null.
        if (LessonCache.userInfo != null) {
            JSONObject groupInfo = LessonCache.getUserInfo();
            groupsId = groupInfo.optString("groupsId");
        }
        // A missing extra gives status 0.
        status = getIntent().getIntExtra("status", 0);
    }

    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                refresh = true;
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore() {
                refresh = false;
                page++;
                requestList();
            }

            @Override
            public void onScrollStateChanged(int scrollState) {
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
        adapter = new ClassListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void requestList() {
        // The reply comes back through onResult2 as TaskType_DSLA_Activity_List.
        HashMap<String, Object> mapObject = RequestParams.buildDslaActivityListParams(groupsId, status, page, pageSize);
        RequestParams.getInstance(this).startTask(mapObject, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        // Ends the refresh or load-more indicator before any branch, so it also stops on errors
        // and on replies that are dropped.
        listView.onRefreshComplete();

        if (obj instanceof Error) {
            // Rolls back only after a failed load more past page 1. For example, a failed request
            // for page 3 resets page to 2, so the next load more asks for page 3 again.
            if (type == ApiTask.TaskType.TaskType_DSLA_Activity_List && !refresh && page > 1) {
                page--;
            }
            openNoticeLink(((Error) obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        // Replies that are neither an Error nor a JSONObject are dropped without touching the
        // list.
        if (json == null) {
            return;
        }

        switch (type) {
            case TaskType_DSLA_Activity_List: {
                JSONArray array = json.optJSONArray("records");
                if (refresh) {
                    records = array;
                } else {
                    records = CommonUtils.mergeJsonArrays(records, array);
                }
                // Load more stays on only while a full page came back. With pageSize 10, a reply
                // of 10 rows allows another request, while 7 rows or a missing array turns it off.
                if (array != null && array.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }

                adapter.setData(records);
                // The empty-state text shows whenever no rows are held, including after a refresh
                // that returned none.
                if (records == null || records.length() == 0) {
                    // show null view
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
            }
        }
    }

}
