/*
 * Shows a paged list of videos related to one video, with pull-to-refresh and load-more. onCreate
 * reads the video id, builds the view and loads page one. Both gestures call fetchRelatedList with
 * the current pageNum. Replies reach onResult2, which clears the adapter for page one, appends the
 * items and advances pageNum.
 */
package com.calberio.ai.vod.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.vod.adapter.VodVideoRelatedAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodRelatedFragment extends BaseFragment {

    private String videoId;
    private TextView emptyTv;
    private YCRefreshView refreshView;
    private VodVideoRelatedAdapter relatedAdapter;
    /**
     * pageNum is the next page to request. It starts at 1, and a refresh sets it back to 1.
     */
    private int pageNum = 1, pageSize = 10;

    /**
     * onCreate reads the id from these arguments without a null check, so the fragment has to be
     * created through this factory.
     */
    public static VodRelatedFragment newInstance(String id) {
        VodRelatedFragment f = new VodRelatedFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_related_video, null);
        videoId = getArguments().getString("id");
        initView();
        refreshList();
    }

    private void fetchRelatedList() {
        // Page size and number are read from the fields at call time, so after the first page a
        // load-more asks for page 2.
        HashMap<String, Object> params = RequestParams.buildRelatedVideoListParams(videoId, pageSize, pageNum);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void refreshList() {
        refreshView.setRefreshing(true);
        pageNum = 1;
        fetchRelatedList();
    }

    private void initView() {
        emptyTv = (TextView) rootView.findViewById(R.id.null_tv);
        refreshView = (YCRefreshView) rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        relatedAdapter = new VodVideoRelatedAdapter(activity);
        refreshView.setAdapterWithProgress(relatedAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With pageNum reset to 1, the reply clears the old items before the new ones are
                // added.
                pageNum = 1;
                fetchRelatedList();
            }
        });
        relatedAdapter.setMore(R.layout.view_more, new com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // pageNum is not reset here, because it already points past the last page
                // received.
                fetchRelatedList();
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            // After an error pageNum stays the same, so the next load-more asks for the same page
            // again.
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = result instanceof JSONObject ? (JSONObject) result : null;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Video_Related_Video_List: {
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray array = jsonObject.optJSONArray("list");
                    // The null check is part of the loop condition, so a reply with no "list"
                    // array still counts as a page. On page 1 it clears the adapter and shows the
                    // empty text, and pageNum goes up from 1 to 2.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        list.add(array.optJSONObject(i));
                    }
                    if (pageNum == 1) {
                        relatedAdapter.clear();
                    }
                    relatedAdapter.addAll(list);
                    refreshView.setRefreshing(false);
                    pageNum++;
                    // The empty text depends on every item in the adapter, not only on this page.
                    if (relatedAdapter.getAllData().size() == 0) {
                        emptyTv.setVisibility(View.VISIBLE);
                    } else {
                        emptyTv.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

}
