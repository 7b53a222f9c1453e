/*
 * Lists the user's messages page by page. Pull-to-refresh and load-more drive loadMessages, and
 * onResult2 either replaces or appends to the shared records array. Rows use the adapter in
 * integral mode, showing each message's content with a fixed icon, and an empty-state text appears
 * when no messages are held.
 */
package com.calberio.ai.vm.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.vm.adapter.VmMsgAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VmMessageFragment extends BaseFragment {
    FullListView listView;
    VmMsgAdapter adapter;
    JSONArray records;
    /**
     * Decides, when the response arrives, whether records are replaced (refresh) or merged
     * (load-more).
     */
    boolean refreshing;

    int page = 1;
    int pageSize = 10;
    private TextView nullTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vm_msg, null);
        initView();
        initList();
        listView.startRefresh();
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onCountChanged(int totalCnt) {

            }

            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                loadMessages();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                page++;
                loadMessages();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

        });

        adapter = new VmMsgAdapter(activity);
        // Must be set before rows are bound, so messages show their content instead of a name.
        adapter.setIntegralMode(true);
        listView.setAdapter(adapter);
    }

    private void loadMessages() {
        HashMap<String, Object> params = RequestParams.futureBotMessageListParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void setupTopLayout() {
        LinearLayout topLayout = rootView.findViewById(R.id.top_layout);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        int width = ScreenUtils.getScreenWidth(activity);
        // The header is the status bar plus 72 dp tall, padded so its content sits below the
        // status bar.
        int height = statusBarHeight + DensityUtils.dip2px(activity, 72);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setPadding(0, statusBarHeight, 0, 0);
    }

    private void initView() {
        nullTv = rootView.findViewById(R.id.null_tv);
        View back = rootView.findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Called from initView, so the header is sized before the list is set up and the first
        // refresh starts.
        setupTopLayout();
    }

    @Override
    public void onResult2(ApiTask.TaskType tt, Object result) {
        super.onResult2(tt, result);
        if (activity == null) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.onRefreshComplete();

        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            // Undoes the increment from onLoadMore so the next load-more asks for the same page
            // again; for example, a failed request for page 3 leaves page at 2, and the retry
            // requests 3.
            if (!refreshing && page > 1) {
                page--;
            }

        } else {
            JSONObject data = null;
            if (result instanceof JSONObject) {
                data = (JSONObject) result;
            }
            if (data == null) {
                // A success result that is not a JSON object turns load-more off and leaves the
                // list and the empty text as they were.
                listView.setRemoreable(false);
                return;
            }
            switch (tt) {
                case TaskType_FutureBot_Mmessage_List:
                    JSONArray array = data.optJSONArray("records");
                    if (refreshing) {
                        records = array;
                    } else {
                        records = CommonUtils.mergeJsonArrays(records, array);
                    }
                    // A full page of 10 means more may follow, so load-more is offered; a short
                    // page such as 7, or no page at all, marks the end.
                    if (array != null && array.length() == pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setData(records);
                    // Checks the whole held list, not the last page, so an empty load-more page
                    // after earlier results does not show the empty text.
                    if (records == null || records.length() == 0) {
                        nullTv.setVisibility(View.VISIBLE);
                    } else {
                        nullTv.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
