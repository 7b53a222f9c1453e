/*
 * Shows a paged list of articles for one class whose id arrives in the fragment arguments under
 * "classID". A pull-to-refresh resets page to 1 and sets refreshing, a load-more clears it, and
 * both send the same typed article request through loadPage. onResult2 handles the reply: it
 * replaces the article array or appends to it, depending on refreshing. It advances page only
 * while more items remain, and it hands the whole array to the adapter. onCreate must read the
 * class id before the first refresh, because loadPage sends nothing without it.
 */
package com.calberio.ai.daily;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.widget.daily.DailyTopicGalleryCell;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassArticleFragment extends BaseFragment{
    public final int pageSize = 20;
    FullListView listView;
    JSONArray articles;
    DailyArticleAdapter articleAdapter;
    boolean refreshing;
    String classId;
    int page;

    private void initList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from the first page; page is advanced again only in
                // onResult2 after a result that leaves items still to load.
                page = 1;
                refreshing = true;
                refresh(ClassArticleFragment.this);
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                refresh(ClassArticleFragment.this);
            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        articleAdapter = new DailyArticleAdapter(activity);
        DailyTopicGalleryCell.GalleryState galleryState = new DailyTopicGalleryCell.GalleryState();
        galleryState.listType = DailyCateListActivity.CateType.TopicHot;
        articleAdapter.setItemListener(galleryState);
        listView.setAdapter(articleAdapter);
    }

    private void loadPage() {
        // A null or empty class id sends no request, so the list keeps whatever it showed before.
        if (classId == null || classId.length() == 0) return;
        HashMap<String, Object> params = RequestParams.dailyFavArticleTypedParams(
                page,
                null,
                classId,
                null,
                false,
                null
        );
        // This fragment is passed as the callback, so the response is handled in onResult2 below.
        RequestParams.getInstance(activity).startTask(params, this);
    }


    static void refresh(ClassArticleFragment homeFragment) {
        homeFragment.loadPage();
    }

    public static ClassArticleFragment newInstance(String classId) {
        ClassArticleFragment fragment = new ClassArticleFragment();
        Bundle args = new Bundle();
        args.putString("classID", classId);
        fragment.setArguments(args);

        return fragment;
    }

    private void initView() {
        initList();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity == null) {
            return;
        }
        // The loading indicators are stopped for every response, errors included, before the
        // payload is checked.
        listView.finishLoading();
        if (obj instanceof Error) {
            showMessage(((Error)obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType) {
            case TaskType_GetDailyFavArticleListParams:
                if (json != null) {
                    JSONArray jsonArray = json.optJSONArray("list");
                    // Example: with a "total" of 45 and 20 items per page, a refresh shows 20 and
                    // moves page to 2. A load-more appends to 40 and moves page to 3, and the next
                    // append reaches 45, so load-more is switched off.
                    if (refreshing) {
                        articles = jsonArray;
                    } else {
                        articles = CommonUtils.mergeJsonArrays(articles, jsonArray);
                    }

                    // A missing "list" on a refresh leaves articles null, which also ends paging.
                    if (articles == null || articles.length() >= json.optInt("total")) {
                        listView.setRemoreable(false);
                    } else {
                        page++;
                        listView.setRemoreable(true);
                    }
                    articleAdapter.setData(articles);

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
        Bundle args = getArguments();
        if (args != null) {
            // This is read before initView and autoRefresh so that the first load already has the
            // id.
            classId = args.getString("classID");
        }
        initView();
        listView.autoRefresh();
    }




}
