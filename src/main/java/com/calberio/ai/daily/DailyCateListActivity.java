/*
 * Shows a paged, pull-to-refresh list of daily content of one kind chosen by CateType: articles,
 * topics or authors. The four factory methods set the extras that onCreate and loadList read:
 * "title", "classId", "topicId", "type" and "cateType". The list's refresh and load-more callbacks
 * set page and isRefresh and then call loadList, which picks the request by cateType. onResult2
 * replaces or appends dataList and keeps load-more on while fewer than "total" items are loaded.
 * In the Author list, tapping a row sends a follow request; the response flips that row's
 * "followed" flag and shows the server's "msg".
 */
package com.calberio.ai.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calberio.ai.NavbarActivity;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.adapter.DailyAuthorAdapter;
import com.calberio.ai.adapter.DailyTopicAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCateListActivity extends NavbarActivity {

    FullListView listView;
    BaseAdapter adapter;
    /**
     * Read from the "cateType" extra. It must be non-null before initViews, whose switch on a null
     * enum would throw NullPointerException.
     */
    DailyCateListActivity.CateType cateType;
    JSONArray dataList;
    boolean isRefresh;
    int page = 1;
    String topicId;
    /**
     * Index of the author row whose follow request is pending; onResult2 uses it to find the row
     * to update. A second tap before the first response arrives moves the update to the newer row.
     */
    int clickedPosition;

    /**
     * Chooses the adapter in initViews and the request in loadList. DailyAuthorDetailActivity also
     * switches on it, and there only Article, Topic and Author lead to a request.
     */
    public enum CateType {
        ArticleInterest,
        Article,
        Topic,
        TopicAll,
        TopicHot,
        TopicCollect,
        Author
    }

    /**
     * The classId extra is read by the Article, Topic and Author requests.
     */
    public static Intent createClassIntent(Context context, String title, String classId, DailyCateListActivity.CateType type) {
        Intent intent = new Intent(context, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("classId", classId);
        intent.putExtra("cateType", type);
        return intent;
    }

    /**
     * appTagId is stored under "type" and read only by the ArticleInterest request, which defaults
     * to 0.
     */
    public static Intent createTypeIntent(Context context, String title, DailyCateListActivity.CateType type, int appTagId) {
        Intent intent = new Intent(context, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("cateType", type);
        intent.putExtra("type", appTagId);
        return intent;
    }

    /**
     * The topicId extra is read by the TopicAll, TopicHot and TopicCollect requests.
     */
    public static Intent createTopicIntent(Context context, String title, String topicId, DailyCateListActivity.CateType type) {
        Intent intent = new Intent(context, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("topicId", topicId);
        intent.putExtra("cateType", type);
        return intent;
    }
    public static Intent createIntent(Context context, String title, DailyCateListActivity.CateType type) {
        Intent intent = new Intent(context, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("cateType", type);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);

        cateType = (DailyCateListActivity.CateType) getIntent().getSerializableExtra("cateType");
        topicId = getIntent().getStringExtra("topicId");
        initViews();

        // startRefresh triggers onRefresh, which sends the first request for page 1.
        isRefresh = true;
        listView.startRefresh();
    }

    private void initViews() {

        findViewById(R.id.navbar_top_layout).setBackgroundColor(getResources().getColor(R.color.daily_bg));


        listView = (FullListView) contentLayout.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.OnListViewListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }

            @Override
            public void onRefresh() {
                isRefresh = true;
                page = 1;
                reloadList(DailyCateListActivity.this);
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // page is advanced before the request. If the request fails, onResult2 steps it
                // back: for example, a failed page 3 returns page to 2, so the next load-more asks
                // for page 3 again.
                page ++;
                reloadList(DailyCateListActivity.this);

            }

            @Override
            public void onFirstVisibleItem(int firstItem) {

            }
        });

        // Article types use the article adapter in compact mode, topic types use the topic
        // adapter, and Author uses the author adapter with a follow listener. Any type outside
        // these cases leaves adapter null.
        switch (cateType) {
            case ArticleInterest:
            case Article:
            case TopicAll:
                adapter = new DailyArticleAdapter(context);
                ((DailyArticleAdapter) adapter).setCompact(true);
                break;
            case Topic:
            case TopicHot:
            case TopicCollect:
                adapter = new DailyTopicAdapter(context);
                break;
            case Author:
                adapter = new DailyAuthorAdapter(context);
                ((DailyAuthorAdapter) adapter).setListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {

                        // When userType is 0, the login prompt is shown and no follow request is
                        // sent.
                        if(userType==0){
                            showLoginPrompt();
                            return;
                        }

                        if (dataList == null || dataList.length() == 0) {
                            return;
                        }

                        JSONObject clickedData = dataList.optJSONObject(position);
                        if (clickedData == null) {
                            return;
                        }

                        String authorId = clickedData.optString("id");
                        // The position is recorded before the request, so onResult2 knows which
                        // row to flip.
                        clickedPosition = position;
                        reloadDetail(DailyCateListActivity.this, authorId);
                    }
                });
                break;
        }
        listView.setAdapter(adapter);

    }

    private void loadList() {
        // An empty classId is treated as none and passed to the builders as null.
        String classId = getIntent().getStringExtra("classId");
        if (classId != null && classId.equalsIgnoreCase("")) {
            classId = null;
        }

        HashMap<String, Object> params = null;


        // TopicAll reuses the article list request with the Topic type name under topicId.
        // TopicHot and TopicCollect send the same class-list request and differ only in which of
        // its two boolean flags is true.
        switch (cateType) {
            case ArticleInterest:
                params = RequestParams.dailyInterestArticleListParams(page, getIntent().getIntExtra("type", 0));
                break;
            case Article:
                params = RequestParams.dailyFavArticleListParams(page, null, classId, null, false);
                break;
            case Topic:
                params = RequestParams.buildDailyClassListParams(page, null, classId, false, false);
                break;
            case TopicAll:
                params = RequestParams.dailyFavArticleListParams(page, null, topicId, DailyCateListActivity.CateType.Topic.name(), false);
                break;
            case TopicHot:
                params = RequestParams.buildDailyClassListParams(page, null, topicId, false, true);
                break;
            case TopicCollect:
                params = RequestParams.buildDailyClassListParams(page, null, topicId, true, false);
                break;
            case Author:
                params = RequestParams.buildDailyAuthorListParams(page, null, classId, false, false);
                break;
        }
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends the follow request for one author. The loading dialog shown here is removed when
     * onResult2 runs.
     */
    private void loadDetail(String authorId) {

        showLoading(DIALOG_LOADING);

        HashMap<String, Object> headers = RequestParams.buildDailySubmitFavUserParams(authorId);
        RequestParams.getInstance(context).startTask(headers, this);
    }



    static void reloadList(DailyCateListActivity activity) {
        activity.loadList();
    }

    static void reloadDetail(DailyCateListActivity activity, String authorId) {
        activity.loadDetail(authorId);
    }



    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        listView.onRefreshComplete();
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            Error err = (Error) result;
            // The page is rolled back only for a failed load-more, never for a refresh or a follow
            // request, and never below 1.
            if (!isRefresh && taskType != ApiTask.TaskType.TaskType_GetDailySubmitFavUserParams && page > 1) {
                page --;
            }
            openNoticeLink(err.getMessage());
            return;
        }

        JSONObject resultJson = null;
        if (result instanceof JSONObject) {
            resultJson = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_GetDailyClassListParams:
            case TaskType_GetDailyFavArticleListParams:
            case TaskType_GetDailyAuthorListParams:
                if (resultJson == null) {
                    break;
                }

                JSONArray simpleList = resultJson.optJSONArray("list");
                // A refresh replaces dataList; a load-more joins the new page onto it.
                if (isRefresh) {
                    dataList = simpleList;
                } else {
                    dataList = CommonUtils.mergeJsonArrays(dataList, simpleList);
                }

                // Load-more stays enabled while the loaded count is below "total". For example, 20
                // loaded of 20 turns it off.
                if (dataList != null && dataList.length() < resultJson.optInt("total")) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(dataList);
                break;
            case TaskType_GetDailySubmitFavUserParams:
                // The follow response is ignored when there is no JSON body or no rows are loaded.
                if (resultJson == null || adapter == null || dataList == null || dataList.length() <= 0) {
                    break;
                }

                JSONObject clickedData = dataList.optJSONObject(clickedPosition);
                if (clickedData != null) {
                    try {
                        // Toggles the row locally: "1" becomes "2", and any other value becomes
                        // "1".
                        clickedData.put("followed", clickedData.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.setData(dataList);
                // Shows the "msg" field from the follow response as a toast.
                String toastMsg = resultJson.optString("msg");
                showToast(toastMsg);
                break;
        }

    }
}
