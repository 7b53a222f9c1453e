/*
 * Shows a paged list of asset messages of one type in a pull-to-refresh list with load-more. Each
 * request sets a loading flag. A pull-to-refresh that comes while a request is in flight is
 * queued; when that response arrives it is dropped and page 1 is requested instead. A successful
 * page clears the list when it is page 1, appends its records and advances pageNo, and load-more
 * stops once a page returns fewer than ten items.
 */
package com.calberio.ai.assetsmanage.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsMessageAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsMessageFragment extends BaseFragment {
    private int messageType;
    private YCRefreshView refreshView;
    private AssetsMessageAdapter messageAdapter;
    private int pageNo = 1;
    private final int pageSize = 10;
    private TextView nullTv;
    /**
     * Set by requestMessages and cleared only when a message-list response arrives.
     */
    private boolean loading;
    /**
     * Records a refresh asked for while loading; onResult2 acts on it instead of showing the
     * response already in flight.
     */
    private boolean refreshPending;

    public static AssetsMessageFragment newInstance(int messageType) {
        AssetsMessageFragment fragment = new AssetsMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", messageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            messageType = getArguments().getInt("type", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_receive_detail, null);
        initView();
        initList();
        refreshData();

    }

    private void initList() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        messageAdapter = new AssetsMessageAdapter(activity);
        refreshView.setAdapterWithProgress(messageAdapter);
        refreshView.setRefreshListener(() -> {
            if (loading) {
                refreshPending = true;
                return;
            }
            pageNo = 1;
            requestMessages();
        });
        // Load-more asks for the current pageNo, which onResult2 has already advanced past the
        // last page shown.
        messageAdapter.setMore(R.layout.view_more, () -> requestMessages());
    }

    private void requestMessages() {
        loading = true;
        HashMap<String, Object> params = RequestParams.assetUserMessageListParams(messageType, pageNo, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }


    /**
     * Turns the spinner on for the first load, since no pull started it.
     */
    private void refreshData() {
        refreshView.setRefreshing(true);
        pageNo = 1;
        requestMessages();
    }

    private void initView() {
        nullTv = rootView.findViewById(R.id.null_tv);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        if (activity == null) {
            return;
        }
        if (taskType == ApiTask.TaskType.TaskType_Asset_User_Message_List) {
            loading = false;
            // The in-flight response is dropped without touching the list, and the spinner stays
            // on until the new page 1 arrives.
            if (refreshPending) {
                refreshPending = false;
                pageNo = 1;
                requestMessages();
                return;
            }
        }
        refreshView.setRefreshing(false);
        // A failed page leaves pageNo unchanged, so the next load-more retries the same page.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Asset_User_Message_List:
                List<JSONObject> messages = new ArrayList<>();
                JSONArray array = jsonObject.optJSONArray("records");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        messages.add(array.optJSONObject(i));
                    }
                }
                // Page 1 replaces the list; pageNo then points at the next page, for example 2
                // after the first load.
                if (pageNo == 1) {
                    messageAdapter.clear();
                }
                messageAdapter.addAll(messages);
                pageNo += 1;
                // Fewer than pageSize items, such as 4 of 10, means the last page has been
                // reached.
                if (messages.size() < pageSize) {
                    messageAdapter.stopMore();
                }
                if (messageAdapter.getAllData().size() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }
                break;
        }
    }
}
