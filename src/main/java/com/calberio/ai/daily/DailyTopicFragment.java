/*
 * Shows a paged list of topics under a top bar whose text comes from the static title field. The
 * static flags usesCache and forceRefresh, shared by every instance, choose the refresh path: with
 * either one set, page 1 is requested through the class page request; with neither, the home list
 * is loaded with the useCache_ flag and its topic_hot_list supplies the topics. Unlike the other
 * list fragments, page is advanced only after a successful page response that shows more to come,
 * so onLoadMore just requests the current page. onResult2 handles both response types.
 */
package com.calberio.ai.daily;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyTopicAdapter;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.HorizontalListView;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicFragment extends BaseFragment {

    /**
     * Static, so values set here stay across instances and apply to the next fragment created.
     */
    static Boolean forceRefresh = false, usesCache = false;
    /**
     * Read once in onCreate for the top bar text; changing it later does not update a bar already
     * shown.
     */
    static String title = "";

    View headerView;
    FullListView listView;
    DailyTopicAdapter topicAdapter;

    JSONArray topics,items;

    int page = 1;
    /**
     * Set by onRefresh and onLoadMore to decide whether a page response replaces or extends items.
     */
    boolean refreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_article, null);
        rootView.findViewById(R.id.navbar_top).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#FED200"));
        rootView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_arrow_prev);
        ((TextView) rootView.findViewById(R.id.navbar_top_title)).setText(title);
        initView();
        listView.autoRefresh();
    }

    private void initView() {
        initHeader();
        initList();
    }

    private void initHeader() {
        headerView = View.inflate(activity, R.layout.list_header_daily_main, null);
        // The header keeps only the horizontal list with 10dp margins; no adapter is attached to
        // it here.
        headerView.findViewById(R.id.gallery_banner).setVisibility(View.GONE);
        HorizontalListView listView = (HorizontalListView) headerView.findViewById(R.id.listview_tag);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listParams.bottomMargin = DensityUtils.dp2px(activity, 10.0F);
        listParams.topMargin = DensityUtils.dp2px(activity, 10.0F);
        listView.setLayoutParams(listParams);
    }

    private void initList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                // Without either flag the topics come from the cached home list
                if (usesCache || forceRefresh) {
                    loadPage();
                } else {
                    loadCached();
                }
            }

            @Override
            public void onLoadMore() {
                // page is not advanced here; the previous successful response already moved it to
                // the next page.
                refreshing = false;
                loadPage();
            }

            @Override
            public void onScrollChanged(int offset) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });
        topicAdapter = new DailyTopicAdapter(activity);
        listView.setAdapter(topicAdapter);
        listView.setHeaderView(headerView);
    }

    private void loadCached() {
        HashMap<String, Object> taskParams = RequestParams.buildDailyHomeListParams();
        taskParams.put("useCache_", true);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    private void loadPage() {
        // Passes the current page together with both static flags.
        HashMap<String, Object> taskParams = RequestParams.buildDailyClassPageParams(page, usesCache, forceRefresh);
        RequestParams.getInstance(activity).startTask(taskParams, this);
    }

    @Override
    public void onResult2(TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity != null) {
            // Completes the refresh before anything else, including on error.
            listView.onRefreshComplete();
            if (obj instanceof Error) {
                showMessage(((Error) obj).getMessage());
                listView.onRefreshComplete();
                return;
            }
            JSONObject jsonObject;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            } else {
                jsonObject = null;
            }
            switch (taskType) {
                case TaskType_GetDailyHomeList: {
                    // Topics come from the list inside topic_hot_list; if that object is absent,
                    // topics keeps its previous value.
                    if (jsonObject != null && jsonObject.optJSONObject("topic_hot_list") != null) {
                        topics = jsonObject.optJSONObject("topic_hot_list").optJSONArray("list");
                    }
                    // The total compared here is read from the top level of the home object, not
                    // from topic_hot_list.
                    if (topics != null && jsonObject != null && topics.length() < jsonObject.optInt("total")) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    // Resets page so a following load-more requests page 1 through loadPage.
                    page = 1;
                    topicAdapter.setData(topics);
                    break;
                }
                case TaskType_GetDailyClassListParams: {
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (refreshing) {
                            items = jsonArray;
                        } else {
                            items = CommonUtils.mergeJsonArrays(items, jsonArray);
                        }
                        // A missing total reads as 0, which turns load-more off.
                        if (items != null && items.length() < jsonObject.optInt("total")) {
                            listView.setRemoreable(true);
                            // Advancing only on success means a failed load-more retries the same
                            // page; e.g. after a refresh, page 1 with 10 items and total 30 moves
                            // page to 2 for the next load-more.
                            page++;
                        } else {
                            listView.setRemoreable(false);
                        }
                        topicAdapter.setData(items);
                        listView.onRefreshComplete();
                    }
                    break;
                }
            }
        }
    }

}
