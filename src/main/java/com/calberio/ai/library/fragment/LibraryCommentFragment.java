/*
 * Lists comment entries in a swipe-to-refresh recycler with load-more paging, filling each page
 * after a one-second delay posted on a Handler. Pull-to-refresh resets page to 1 before loading,
 * while load-more reuses the current page. The delayed run clears the adapter for page 1, appends
 * the new entries and then advances page itself.
 */
package com.calberio.ai.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.library.adapter.YCCommentAdapter;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryCommentFragment extends BaseFragment {
    private YCRefreshView refreshView;
    private YCCommentAdapter commentAdapter;
    /**
     * The next page to load; it advances only when a delayed load completes.
     */
    int page = 1;
    int pageSize = 10;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_comment, null);
        initView();
        startLoading();
    }
    private void initRecycler(){
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        commentAdapter = new YCCommentAdapter(activity);
        refreshView.setAdapterWithProgress(commentAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadComments();
            }
        });
        //加载更多
        commentAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments();
            }
        });
    }
    private void loadComments(){
        // Captures the page at request time so the delayed run can tell whether a refresh reset
        // the page in the meantime. Example: a load-more captures 3, a refresh sets page to 1
        // before the second passes, and the stale run sees 3 != 1 and drops its result.
        final int requestPage = page;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestPage != page) {
                    return;
                }
                try {
                    JSONArray array = new JSONArray();
                    // Each run builds ten entries, each holding only a name field.
                    for (int i=0; i<10; i++){
                        JSONObject object = new JSONObject();
                        object.put("name", "書籍名稱");
                        array.put(object);
                    }
                    List<JSONObject> arrCurrnet = new ArrayList<>();
                    for (int i=0; i<array.length(); i++){
                        arrCurrnet.add(array.optJSONObject(i));
                    }
                    // Page 1 replaces the adapter's contents; later pages append.
                    if (page == 1){
                        commentAdapter.clear();
                    }
                    commentAdapter.addAll(arrCurrnet);
                    refreshView.setRefreshing(false);
                    page++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, 1000);
    }
    /**
     * Shows the refresh spinner and loads page 1 when the fragment is created.
     */
    private void startLoading(){
        refreshView.setRefreshing(true);
        page = 1;
        loadComments();
    }
    private void initView(){
        initRecycler();
    }
}
