/*
 * Shows a paged list of article items linked to one video, with pull-to-refresh and load-more.
 * onCreate reads the video id, builds the view and loads page one. Both gestures call
 * fetchArticleList with the current pageNum. Each reply reaches onResult2, which clears the
 * adapter for page one, appends the items and advances pageNum.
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
import com.calberio.ai.vod.adapter.VodVideoArticleAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodArticleFragment extends BaseFragment {

    private String videoId;
    private YCRefreshView refreshView;
    private VodVideoArticleAdapter articleAdapter;
    /**
     * pageNum is the next page to request. It starts at 1, a refresh resets it to 1, and only a
     * reply that contains a list moves it forward.
     */
    private int pageNum = 1, pageSize = 10;
    private TextView emptyTv;

    /**
     * onCreate reads the id back from these arguments without checking for null, so the fragment
     * has to be created through this factory.
     */
    public static VodArticleFragment newInstance(String id) {
        VodArticleFragment f = new VodArticleFragment();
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

    private void fetchArticleList() {
        // The two leading numbers go through unchanged. Page and size are read from the fields at
        // call time, so a load-more after the first page asks for page 2.
        HashMap<String, Object> params = RequestParams.buildEShopMoreParams(12, 2, pageNum, pageSize);
        params.put("params_vodFileId", videoId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void refreshList() {
        refreshView.setRefreshing(true);
        pageNum = 1;
        fetchArticleList();
    }

    private void initView() {
        emptyTv = (TextView) rootView.findViewById(R.id.null_tv);
        refreshView = (YCRefreshView) rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        articleAdapter = new VodVideoArticleAdapter(activity);
        refreshView.setAdapterWithProgress(articleAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting pageNum to 1 makes the reply clear the old items before the new ones
                // are added.
                pageNum = 1;
                fetchArticleList();
            }
        });
        articleAdapter.setMore(R.layout.view_more, new com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // pageNum is not reset here, because it already points past the last page
                // received.
                fetchArticleList();
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        refreshView.setRefreshing(false);
        // After an error pageNum stays the same, so the next load-more asks for the same page
        // again.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = result instanceof JSONObject ? (JSONObject) result : null;
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_EShop_MORE: {
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray array = jsonObject.optJSONArray("list");
                    // If the reply has no "list" array, nothing changes: the old items stay and
                    // pageNum does not advance.
                    if(array != null){
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.optJSONObject(i));
                        }
                        if (pageNum == 1) {
                            articleAdapter.clear();
                        }
                        articleAdapter.addAll(list);
                        refreshView.setRefreshing(false);
                        pageNum++;
                        // The empty text depends on every item in the adapter, not only on this
                        // page.
                        if(articleAdapter.getAllData().size() == 0){
                            emptyTv.setVisibility(View.VISIBLE);
                        }else{
                            emptyTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

}
