/*
 * Shows one type of library user message in a paged, pull-to-refresh list. The type comes from the
 * fragment arguments set by newInstance, and onCreate reads it before starting the first load.
 * page holds the next page to request: refreshes reset it to 1, and each successful reply advances
 * it, so load-more simply requests the current value.
 */
package com.calberio.ai.library.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.R;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.library.adapter.LibMsgAdapter;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

//消息
public class LibraryMsgFragment extends BaseFragment {

    private int msgType;
    private LibMsgAdapter msgAdapter;
    private YCRefreshView refreshView;
    private TextView nullTv;

    int page = 1;
    int pageSize = 20;

    /**
     * Create the fragment through this factory, because readMsgType requires the arguments bundle
     * with the "type" key that it sets.
     */
    public static LibraryMsgFragment newInstance(int msgType) {
        LibraryMsgFragment fragment = new LibraryMsgFragment();
        Bundle args = new Bundle();
        args.putInt("type", msgType);
        fragment.setArguments(args);
        return fragment;
    }

    private void readMsgType() {
        msgType = getArguments().getInt("type");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_msg, null);
        readMsgType();
        initView();
        refreshMessages();
    }

    private void initRecyclerView(){
        refreshView = (YCRefreshView) rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        msgAdapter = new LibMsgAdapter(activity);
        refreshView.setAdapterWithProgress(msgAdapter);
        // Pull-to-refresh restarts at page 1, and the reply then clears the adapter before adding
        // rows.
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadMessages();
            }
        });
        // Load more sends the current page, already advanced by the previous successful reply, so
        // there is no increment here.
        msgAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //loadmore
                loadMessages();
            }
        });

    }

    private void loadMessages(){
        HashMap<String, Object> params = RequestParams.libraryUserMessageListParams(msgType, page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Used for the first load. It shows the refresh spinner itself, since no pull gesture started
     * it.
     */
    private void refreshMessages(){
        refreshView.setRefreshing(true);
        page = 1;
        loadMessages();
    }

    private void initView(){
        nullTv = rootView.findViewById(R.id.null_tv);
        initRecyclerView();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        // A failed reply leaves page unchanged, so the next load-more retries the same page.
        super.onResult2(taskType, object);
        if(activity!=null){
            refreshView.setRefreshing(false);
            //err
            if(object instanceof Error){
                Error error = (Error) object;
                showMessage(error.getMessage());
                return;
            }
            JSONObject jsonObj = null;
            if(object instanceof JSONObject){
                jsonObj = (JSONObject) object;
            }
            if(jsonObj==null){
                return;
            }
            switch (taskType) {
                case TaskType_Library_User_Message_List:
                    //更新消息列表
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray records = jsonObj.optJSONArray("records");
                    // A reply without records returns before page advances or the empty view is
                    // updated.
                    if(records==null){
                        return;
                    }
                    for (int i = 0; i < records.length(); i++) {
                        list.add(records.optJSONObject(i));
                    }
                    // For example, the first reply at page 1 clears the adapter, adds its 20 rows
                    // and moves page to 2. A load-more then asks for page 2 and moves page to 3.
                    if(page==1){
                        msgAdapter.clear();
                    }
                    msgAdapter.addAll(list);
                    page++;
                    // The empty text reflects every row the adapter holds, not just this page.
                    if (msgAdapter.getAllData() == null || msgAdapter.getAllData().size() == 0) {
                        nullTv.setVisibility(View.VISIBLE);
                    }else{
                        nullTv.setVisibility(View.GONE);
                    }
                    break;
            }

        }
    }
}
