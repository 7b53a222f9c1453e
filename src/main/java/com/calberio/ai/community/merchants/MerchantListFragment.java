/*
 * Lists one kind of a merchant channel's content (activities, courses, products or daily
 * articles), chosen by the page_type argument, in a FullListView with pull-to-refresh and
 * load-more. The kind picks the adapter and empty text in initViews and the request in
 * requestData. Replies return to onResult2, which replaces or extends the rows depending on
 * isRefresh. The product kind sends no request and only shows the empty text.
 */
package com.calberio.ai.community.merchants;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.community.adapter.ActivityClassListAdapter;
import com.calberio.ai.community.adapter.CommunityServiceAdapter;
import com.calberio.ai.daily.DailyCateListActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantListFragment extends BaseFragment {
    public final static int TYPE_ACTIVITY = 1;
    public final static int TYPE_COURSE = 2;
    public final static int TYPE_PRODUCT = 3;
    public final static int TYPE_DAILY = 4;

    /**
     * Page being asked for or last loaded. A refresh sets it to 1, a load-more raises it before
     * requesting, and a failed load-more lowers it again.
     */
    private int page = 1;
    private int pageSize = 10;
    private int pageType;
    private String channelId;
    /**
     * Tells onResult2 whether a reply replaces the rows (refresh) or is appended to them
     * (load-more).
     */
    private boolean isRefresh;
    /**
     * All rows loaded so far across pages; handed whole to the adapter after each reply.
     */
    private JSONArray rows;

    private FullListView listView;
    private BaseAdapter adapter;

    private TextView nullText;

    public static MerchantListFragment newInstance(int type, String id) {
        MerchantListFragment fragment = new MerchantListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page_type", type);
        bundle.putString("channel_id", id);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 获取bundle传递的参数
     */
    private void readArguments() {
        pageType = getArguments().getInt("page_type");
        channelId = getArguments().getString("channel_id");
    }

    /**
     * 初始化listView
     */
    private void initViews() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                page = 1;
                requestData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                page++;
                requestData();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onScrollChanged(int firstVisibleItem) {

            }
        });
        // The kind sets both the empty text and the adapter; activities and courses share
        // ActivityClassListAdapter.
        switch (pageType) {
            case TYPE_ACTIVITY:
                nullText.setText(getString(R.string.content_message_null, getString(R.string.activity)));
                adapter = new ActivityClassListAdapter(activity);
                break;
            case TYPE_COURSE:
                nullText.setText(getString(R.string.content_message_null, getString(R.string.course)));
                adapter = new ActivityClassListAdapter(activity);
                break;
            case TYPE_PRODUCT:
                nullText.setText(getString(R.string.content_message_null, getString(R.string.product)));
                adapter = new CommunityServiceAdapter(activity);
                break;
            case TYPE_DAILY:
                nullText.setText(getString(R.string.content_message_null, getString(R.string.daily)));
                adapter = new DailyArticleAdapter(activity);
                break;
        }
        listView.setAdapter(adapter);
    }

    /**
     * 请求列表数据
     */
    private void requestData() {
        switch (pageType) {
            case TYPE_ACTIVITY:
                HashMap<String, Object> map_activity = RequestParams.buildUserPageListParams(page, channelId);
                RequestParams.getInstance(activity).startTask(map_activity, this);
                break;
            case TYPE_COURSE:
                HashMap<String, Object> map_course = RequestParams.buildCourseListParams(page, channelId);
                RequestParams.getInstance(activity).startTask(map_course, this);
                break;
            // Products send no request: the refresh indicator is stopped and the empty text shown,
            // so the list stays empty.
            case TYPE_PRODUCT:
                listView.refreshComplete();
                nullText.setVisibility(View.VISIBLE);
                break;
            case TYPE_DAILY:
                // Daily articles are requested for this channel under the Author category type.
                HashMap<String, Object> map_daily = RequestParams.dailyFavArticleListParams(page, null, channelId, DailyCateListActivity.CateType.Author.name(), false);
                RequestParams.getInstance(activity).startTask(map_daily, this);
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        // A reply that arrives once activity is null is ignored before any view is touched.
        if (null == activity) return;
        // The refresh indicator and loading dialog are closed for every reply, errors included.
        listView.refreshComplete();
        removeDialogById(BaseActivity.DIALOG_LOADING);
        JSONObject obj = null;
        // An error returns early, takes back the page a load-more advanced, and leaves the rows,
        // the load-more state and the empty text as they were.
        if (data instanceof Error) {
            showMessage(((Error) data).getMessage());
            if (!isRefresh && page > 1) {
                page--;
            }
            return;
        } else if (data instanceof JSONObject) {
            obj = (JSONObject) data;
        }
        switch (taskType) {
            // All three task types share one handler and read their rows from the list key.
            case TaskOrMethod_Activity_User_Page_List:
            case TaskType_GetCommunityUserPageList:
            case TaskType_GetDailyFavArticleListParams:
                if (obj != null) {
                    JSONArray array = obj.optJSONArray("list");
                    if (isRefresh) {
                        rows = array;
                    } else {
                        // A load-more appends the new page onto the earlier rows with
                        // CommonUtils.mergeJsonArrays.
                        rows = CommonUtils.mergeJsonArrays(rows, array);
                    }
                    // Load-more stays on only while fewer rows are held than the reply's total.
                    // For example, with total 25 and 10 rows per page, rows hold 10 after page 1,
                    // so more loads are allowed, and 25 after page 3, so they stop. A refresh with
                    // no list leaves rows null and turns load-more off.
                    if (rows != null && rows.length() < obj.optInt("total")) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setData(rows);
                }
                // The empty text follows what the adapter holds after setData, so it also shows
                // when the reply had no rows.
                if (adapter.getData() != null && adapter.getData().length() > 0) {
                    nullText.setVisibility(View.GONE);
                } else {
                    nullText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // nullText is looked up before initViews, which sets its text.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_content, null);
        nullText = (TextView) rootView.findViewById(R.id.content_null);
        // initViews needs pageType from readArguments, and the autoRefresh call that follows needs
        // the list set up by initViews.
        readArguments();
        initViews();
        /*加载数据*/
        listView.autoRefresh();
    }
}
