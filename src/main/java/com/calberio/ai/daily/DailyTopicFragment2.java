/*
 * Shows a topic list built from two requests. A cached home request supplies banners, classes and
 * hot topics, and a paged class-topic request supplies the rendered topics. A refresh sends only
 * the home request; its result resets page and refreshing and then requests the first topic page
 * itself, so the two always run in that order. bindTopics rebuilds the adapter items on each topic
 * result: one hot-topic cell, then the followed topics, then every topic loaded so far. Load-more
 * clears refreshing so that the next topic page is appended rather than replacing the list.
 */
package com.calberio.ai.daily;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyTopicAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyTopicFragment2 extends BaseFragment {
    /**
     * page starts at 1 and is advanced in bindTopics only while the loaded topics are fewer than
     * the server's total.
     */
    int page = 1;
    FullListView listView;
    JSONArray topicList;
    JSONArray topicHotList;
    JSONArray items = new JSONArray();
    JSONArray classes;
    JSONArray banners;
    JSONArray favoriteList;
    DailyTopicAdapter topicAdapter;

    boolean refreshing;

    private void initList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // Unlike load-more, this touches neither page nor refreshing; the home result sets
                // both before it asks for topics.
                refresh(DailyTopicFragment2.this);
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                loadMore(DailyTopicFragment2.this);
            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        topicAdapter = new DailyTopicAdapter(activity);
        listView.setAdapter(topicAdapter);
    }

    private void loadHome() {
        HashMap<String, Object> params = RequestParams.buildDailyHomeListParams();
        // Adds a "useCache_" entry to the request parameters, which the same home request in the
        // home feed does not carry.
        params.put("useCache_", true);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadTopics() {
        HashMap<String, Object> params = RequestParams.buildDailyClassPageParams(page, false, false);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    static void refresh(DailyTopicFragment2 topicFragment) {
        topicFragment.loadHome();
    }

    static void loadMore(DailyTopicFragment2 topicFragment) {
        topicFragment.loadTopics();
    }

    private void initView() {
        initList();
    }

    public void bindTopics(JSONObject json) {
        // Items are rebuilt on every topic result, so the hot cell and the followed topics follow
        // the latest home and topic responses.
        items = new JSONArray();
        // Hot topics are shown together in a single cell at the top
        if (topicHotList != null && topicHotList.length() > 0) {
            JSONObject hotlist = new JSONObject();

            try {
                // A single wrapper object holds the whole hot-topic array under "items", so all
                // hot topics take one list position.
                hotlist.put("CellViewType", 1);
                hotlist.put("items", topicHotList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            items.put(hotlist);
        }

        JSONArray favoriteArray = json.optJSONArray("favorite_list");
        if (favoriteArray != null && favoriteArray.length() > 0) {
            // The followed list is taken from every topic response, load-more pages included; an
            // empty or missing one replaces the previous list with an empty array.
            favoriteList = favoriteArray;
        } else {
            favoriteList = new JSONArray();
        }

        for (int i = 0; i < favoriteList.length(); i++) {
            JSONObject obj = favoriteList.optJSONObject(i);
            if (obj != null) {
                try {
                    // The first followed topic carries the title, and the last carries section id
                    // 3 and a divider. A single followed topic gets only the title.
                    if (i == 0) {
                        obj.put("CATE_TITLE_TAG", getString(R.string.community_topic_followed));
                    } else {
                        if (i == favoriteList.length() - 1) {
                            obj.put("CATE_TITLE_TAG_ID", 3);
                            obj.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                items.put(obj);
            }
        }

        JSONArray topicArray = json.optJSONArray("list");
        // Example: with a total of 45 and 20 topics per page, a refresh gives 20 and page 2, a
        // load-more gives 40 and page 3, and the next gives 45, which stops paging.
        if (refreshing) {
            topicList = topicArray;
        } else {
            topicList = CommonUtils.mergeJsonArrays(topicList, topicArray);
        }

        // A missing "list" on a refresh leaves topicList null, which turns load-more off and adds
        // no topic entries.
        if (topicList == null || topicList.length() >= json.optInt("total")) {
            listView.setRemoreable(false);
        } else {
            page++;
            listView.setRemoreable(true);
        }

        if (topicList != null) {
            for (int i = 0; i < topicList.length(); i++) {
                JSONObject obj = topicList.optJSONObject(i);
                if (obj != null) {
                    try {
                        // Entries are changed in place, so each rebuild puts the tag again on
                        // whichever topic is first.
                        if (i == 0) {
                            obj.put("CATE_TITLE_TAG", getString(R.string.community_topic_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(obj);
                }
            }
        }



        topicAdapter.setData(items);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity == null) {
            return;
        }
        // The home result does not stop the indicator, because it immediately starts the topic
        // request; the indicator stops when topics arrive or an error comes back.
        if (taskType == ApiTask.TaskType.TaskType_GetDailyClassListParams){
            listView.finishLoading();

        }
        if (obj instanceof Error) {
            showMessage(((Error)obj).getMessage());
            listView.finishLoading();
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType) {
            case TaskType_GetDailyHomeList:
                if (json != null) {
                    banners = json.optJSONArray("banners");
                    JSONArray jsonArray = json.optJSONArray("class_list");
                    classes = new JSONArray();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj1 = jsonArray.optJSONObject(i);
                            // Only classes with a positive "topiccount" are kept.
                            if (obj1 != null && obj1.optInt("topiccount") > 0) {
                                classes.put(obj1);
                            }
                        }
                    }

                    if (json.optJSONObject("topic_hot_list") != null) {
                        topicHotList = json.optJSONObject("topic_hot_list").optJSONArray("list");
                    } else {
                        topicHotList = null;
                    }
                }

                // The home data is loaded first, then the first page of topics
                page = 1;
                refreshing = true;
                // A home result that is not a JSONObject leaves the earlier hot topics in place
                // and still requests the topics.
                loadTopics();
                break;
            case TaskType_GetDailyClassListParams:
                if (json != null) {
                    bindTopics(json);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_daily_article, null);
        rootView.findViewById(R.id.navbar_top).setVisibility(View.GONE);
        initView();
        listView.autoRefresh();
    }


}
