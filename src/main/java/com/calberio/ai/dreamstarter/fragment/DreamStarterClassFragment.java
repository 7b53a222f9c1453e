/*
 * Loads a paged list, 10 records per request, in one of two modes. The mode is fixed by whether a
 * status argument was passed: the group's classes for that status, or the posts of the cached
 * lesson. The list's refresh and load-more callbacks set page and reloading, and requestRecords
 * then builds the request from LessonCache. The result comes back through onResult2, which
 * replaces or appends the records, marks lesson groups in post mode, and updates the adapter and
 * the empty text. Post or comment edit events start a fresh refresh.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.adapter.ClassListAdapter;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The classes of Dream Starter. Made by newInstance(status), a page of the Dream Starter tab: the
 * group's classes (activities) with that status (0 all, 1 ongoing, 2 upcoming, 3 ended), a row
 * opening the class. Made with no status, the "class" tab of a class: the class's posts
 * (dynamics) grouped by lesson, each group's first post carrying the lesson's name. 10 a page.
 */
public class DreamStarterClassFragment extends BaseFragment {

    private static final String KEY_STATUS = "status";

    private FullListView listView;
    private BaseAdapter adapter;
    private JSONArray records;
    /**
     * True while the pending request came from a pull-to-refresh. onResult2 reads it to replace
     * the records instead of appending to them, and to decide whether a failed page number is
     * given back.
     */
    private boolean reloading;
    /**
     * The 1-based page number sent with the next request. onRefresh resets it to 1, and onLoadMore
     * increments it before asking.
     */
    private int page = 1;
    private final int pageSize = 10;
    /**
     * -1 means no status argument, which selects post mode. Any value of 0 or more selects
     * class-list mode for both the adapter and the request.
     */
    private int status = -1;

    /**
     * The status travels in the arguments bundle, so it is read back in onCreate and kept when the
     * fragment is recreated.
     */
    public static DreamStarterClassFragment newInstance(int status) {
        DreamStarterClassFragment fragment = new DreamStarterClassFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATUS, status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_dreamstarter_collect_dynamic, null);
        if (getArguments() != null) {
            // Without the key the fallback is -1, so the fragment stays in post mode.
            status = getArguments().getInt(KEY_STATUS, -1);
        }
        listView = rootView.findViewById(R.id.listView);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                reloading = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                reloading = false;
                page++;
                requestRecords();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The adapter is chosen once, from the status read above, and is never swapped afterwards.
        if (status >= 0) {
            adapter = new ClassListAdapter(activity);
        } else {
            adapter = new BaseAdapter(activity) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // The cell's content view carries the cell as its tag. The bind call below
                        // reads it back, so a recycled view reuses its cell.
                        convertView = new DreamStarterDynamicCell(activity, 0).getContentView();
                    }
                    ((DreamStarterDynamicCell) convertView.getTag()).bind(dataArray, position);
                    return convertView;
                }
            };
        }
        listView.setAdapter(adapter);
        listView.startRefresh();
    }

    private void requestRecords() {
        HashMap<String, Object> params;
        // Class mode asks by the cached user's groupsId and the status; post mode asks by the
        // cached lesson's id. Both send the current page and pageSize, and the answer arrives in
        // onResult2.
        if (status >= 0) {
            params = RequestParams.buildDslaActivityListParams(LessonCache.getUserInfo().optString("groupsId"), status, page, pageSize);
        } else {
            params = RequestParams.dslaActivityDynamicsParams(LessonCache.getLessonInfo().optString("id"), page, pageSize);
        }
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Marks the posts as lesson groups: the first post of a lesson carries the lesson title and
     * the last one "isLast".
     */
    static void groupByLesson(JSONArray posts) {
        // A null array simply skips the loop. The method is run over all merged records each time,
        // so the marks always follow the current order.
        for (int i = 0; posts != null && i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            String lesson = post.optString("lessonName");
            try {
                post.put("isGroup", true);
                // Only the first post of a run with the same lessonName gets the title. For
                // lessons A, A, B: post 0 gets title A, post 1 none, post 2 title B. isLast comes
                // out false, true, true.
                if (i == 0 || !lesson.equals(posts.optJSONObject(i - 1).optString("lessonName"))) {
                    post.put(DreamStarterDynamicCell.ITEMS_TITLE, lesson);
                }
                post.put("isLast", i == posts.length() - 1 || !lesson.equals(posts.optJSONObject(i + 1).optString("lessonName")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Stopped before the result is checked, so the refresh indicator also ends on errors and
        // on unexpected results.
        listView.completeRefresh();
        if (result instanceof Error) {
            // A failed load-more gives its page back, so the next load-more asks for it again.
            if (!reloading && page > 1) {
                page--;
            }
            showMessage(((Error) result).getMessage());
            return;
        }
        if (!(result instanceof JSONObject)) {
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_List:
            case TaskType_DSLA_Activity_Dynamics:
                // This local page is the returned array and hides the page-number field inside
                // this case.
                JSONArray page = ((JSONObject) result).optJSONArray("records");
                // A refresh replaces the list; a load-more appends the new page to the records
                // held so far.
                records = reloading ? page : CommonUtils.mergeJsonArrays(records, page);
                // Load-more stays on only after a full page. A page of 10 allows another request;
                // a page of 7 or a missing array ends it.
                listView.setRemoreable(page != null && page.length() >= pageSize);
                // Regrouping after a merge also corrects the page seam. If the old last post
                // (lesson A) had isLast true and the new page starts with A, it becomes false.
                if (status < 0) {
                    groupByLesson(records);
                }
                adapter.setData(records);
                // The empty text shows when no records are held, including after a refresh that
                // returned none.
                rootView.findViewById(R.id.null_tv).setVisibility(records == null || records.length() == 0 ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch (message.type) {
            case Event_DS_Dynamic_Edit:
            case Event_DS_Comment_Edit:
                // An edited post or comment reloads the list from page 1 through a refresh.
                listView.startRefresh();
                break;
            default:
                break;
        }
    }
}
