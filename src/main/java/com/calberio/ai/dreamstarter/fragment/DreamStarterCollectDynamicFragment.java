/*
 * Shows a paged list of the current lesson's collected entries, each drawn by a
 * DreamStarterDynamicCell in collect mode and fetched ten per request. The list's refresh and
 * load-more callbacks set page and reloading, then call requestRecords. The answer arrives in
 * onResult2, which either replaces or extends records, hands them to the adapter and toggles the
 * empty text. Edit and collect events ask the list to refresh again, so it follows changes made
 * elsewhere.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.dreamstarter.weight.DreamStarterDynamicCell;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DreamStarterCollectDynamicFragment extends BaseFragment {

    private FullListView listView;
    private BaseAdapter adapter;
    /**
     * Rows from all loaded pages, or null until the first successful list result.
     */
    private JSONArray records;
    /**
     * True for a page-1 reload and false for load-more. onResult2 reads it to choose between
     * replacing and merging, and to decide whether to roll page back on error.
     */
    private boolean reloading;
    private TextView emptyView;

    /**
     * The 1-based page sent with the next request. It is reset to 1 on refresh and bumped before
     * each load-more.
     */
    private int page = 1;
    private int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_dreamstarter_collect_dynamic, null);

        emptyView = rootView.findViewById(R.id.null_tv);

        initList();

        // Starts the first load; nothing in this class requests data before this.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                reloading = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                reloading = false;
                // Incremented before the request so the request carries the next page; onResult2
                // steps it back if that request fails.
                page++;
                requestRecords();
            }

            @Override
            public void onScroll(int y) {

            }
        });
        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // New rows come from a fresh DreamStarterDynamicCell, whose content view the
                    // adapter then recycles.
                    convertView =(new DreamStarterDynamicCell(activity, 0)).getContentView();
                }
                // The cast requires the content view's tag to be the DreamStarterDynamicCell that
                // built it.
                DreamStarterDynamicCell holder = (DreamStarterDynamicCell) convertView.getTag();
                // This is set on every bind, not only on creation, so a recycled row is still in
                // collect mode.
                holder.setCollectMode(true);
                // binds against the adapter's own data array
                holder.bind(dataArray, position);

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void requestRecords() {
        // Sends the lesson id from LessonCache, the fixed value 1, page and pageSize. The result
        // comes back to onResult2 because this fragment is passed as the listener.
        HashMap<String,Object> param = RequestParams.buildActivityCollectListParams(
                LessonCache.getLessonInfo().optString("id"), 
                1, this.page, this.pageSize);

        RequestParams.getInstance(activity).startTask(param, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType tType, Object oResult) {
        super.onResult2(tType, oResult);
        // Ends the refresh or load-more indicator for every result, errors included.
        listView.completeRefresh();

        if (oResult instanceof Error) {
            // A failed load-more undoes its page bump. For example, if page 3 fails, page returns
            // to 2 and the next load-more asks for 3 again. A failed refresh leaves page at 1.
            if (tType == ApiTask.TaskType.TaskType_DSLA_Activity_Collect_List && !reloading && page > 1) {
                page--;
            }
            showMessage(((Error) oResult).getMessage());
            return;
        }

        JSONObject response = null;
        if (oResult instanceof JSONObject) {
            response = (JSONObject) oResult;
        }

        if (response == null) {
            return;
        }

        switch (tType) {
            case TaskType_DSLA_Activity_Collect_List:
                JSONArray records = response.optJSONArray("records");
                // A refresh replaces the rows; a load-more combines the existing rows with the new
                // page through CommonUtils.mergeJsonArrays.
                if (reloading) {
                    this.records = records;
                } else {
                    this.records = CommonUtils.mergeJsonArrays(this.records, records);
                }

                // Judged on this page alone: 10 rows means more may exist, so load-more stays on;
                // 7 rows or a missing array turns it off.
                if (records != null && records.length() >= this.pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                adapter.setData(this.records);

                // The empty text follows the total rows, not the last page, so an empty load-more
                // page after earlier data keeps it hidden.
                if (this.records == null || this.records.length() == 0) {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);

        // Both kinds of change made elsewhere ask the list to refresh again.
        switch (message.type) {
            case Event_DS_Dynamic_Edit:
            case Event_DS_Collect:
                listView.startRefresh();
                break;
        }
    }
}
