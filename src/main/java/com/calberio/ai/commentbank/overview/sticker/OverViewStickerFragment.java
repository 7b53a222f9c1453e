/*
 * Shows a paged list of sticker ranking records for one user and school year, under a header of
 * teacher and classmate sticker counts. onCreate builds the header, reads the arguments and the
 * cached current year, sets up the list and then asks for the statistics. The refresh and
 * load-more listeners drive requestStickerList, and every response comes back through onResult2,
 * which routes it by task type. The page field is shared between the listeners and onResult2,
 * which uses it both to choose between replacing and appending rows and to roll back a failed
 * page.
 */
package com.calberio.ai.commentbank.overview.sticker;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class OverViewStickerFragment extends BaseFragment {
    /**
     * 1-based number of the next list page; reset to 1 by pull-to-refresh, advanced by load-more
     * and stepped back when a later page fails.
     */
    private int page = 1;
    private int pageSize = 20;
    private String userId;
    private String yearId;
    private YCRefreshView refreshView;
    private OverViewStickerAdapter adapter;
    private TextView teaCountText;
    private TextView friendCountText;
    private View headerView;
    /**
     * Id of the year held in CommentBankCache when the arguments were read; sent alongside the
     * selected yearId in both requests.
     */
    private String currentYearId;

    public static OverViewStickerFragment newInstance(String yearId, String userId) {
        OverViewStickerFragment fragment = new OverViewStickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            yearId = getArguments().getString("yearId");
            userId = getArguments().getString("userId");
        }

        // When the cache holds no current year, currentYearId stays null.
        if(CommentBankCache.currentYear != null){
            currentYearId = CommentBankCache.currentYear.optString("id");
        }
    }

    private void initRecyclerView() {
        refreshView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false);
        refreshView.setLayoutManager(layoutManager);
        adapter = new OverViewStickerAdapter(activity);
        refreshView.setAdapterWithProgress(adapter);

        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                requestStickerList();
            }
        });

        // Each scroll to the footer asks for the next page; onResult2 undoes the increment if that
        // page's request fails.
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                page += 1;
                requestStickerList();
            }
        });

        adapter.setNoMore(R.layout.view_nomore);

        // The header returns the single view inflated in initView, so initView must run before the
        // list is built. onBindView has nothing to update because onResult2 writes the counts
        // straight into that view.
        adapter.addHeader(new FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headerView;
            }

            @Override
            public void onBindView(View view) {

            }
        });
    }

    private void requestStatistics(){
        HashMap<String, Object> data = RequestParams.buildCommentbankUserStickerParams(userId,currentYearId,yearId,1);
        RequestParams.getInstance(activity).startTask(data, this);
    }

    private void requestStickerList(){
        // Reads the page field as it stands, so callers set page before calling.
        HashMap<String, Object> data = RequestParams.createStickerListParams(userId,currentYearId,yearId,1,page,pageSize);
        RequestParams.getInstance(activity).startTask(data, this);
    }

    private void initView() {
        headerView = View.inflate(activity, R.layout.layout_overview_sticker_head, null);
        teaCountText = headerView.findViewById(R.id.give_tea_tv);
        friendCountText = headerView.findViewById(R.id.give_friend_tv);
    }

    /**
     * Only the statistics request is issued here. While refreshView is still null, the new yearId
     * is just stored and used by later requests.
     */
    public void onYearChanged(String yearId){
        this.yearId = yearId;
        if(refreshView != null){
            refreshView.startRefresh();
            requestStatistics();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The dialog and the refresh spinner are stopped before any result check, so they also end
        // on null, error or non-JSON results.
        loadingDialog.dismiss();
        refreshView.setRefreshing(false);
        // Only list requests past the first page are rolled back: if page 3 fails, page returns to
        // 2 and the next load-more asks for 3 again.
        if ((result == null || result instanceof Error)
                && taskType == ApiTask.TaskType.TaskType_Commentbank_Stat_User_Report_Sticker_List
                && page > 1) {
            page -= 1;
        }
        if(result == null){
            return;
        }
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject resultJson = null;
            // Any other result type leaves resultJson null and is ignored.
            if (result instanceof JSONObject) {
                resultJson = (JSONObject) result;
            }
            if (resultJson != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Stat_User_Report_Sticker_List:
                        JSONObject pageObj = resultJson.optJSONObject("page");
                        List<JSONObject> list = new ArrayList<>();
                        if (pageObj != null) {
                            JSONArray array = pageObj.optJSONArray("records");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.optJSONObject(i);
                                    try {
                                        // Each record is tagged isUser before it reaches the
                                        // adapter.
                                        obj.put("isUser",true);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    list.add(obj);
                                }
                            }
                        }

                        // The first page replaces what the adapter holds, so a refresh does not
                        // stack onto old rows; later pages append.
                        if (page == 1) {
                            adapter.clear();
                        }

                        adapter.addAll(list);
                        break;
                    case TaskType_Commentbank_Stat_User_Report_Sticker:
                        teaCountText.setText(CommonUtils.normalizeNumber(resultJson.optString("stickerTeacherCount")));
                        friendCountText.setText(CommonUtils.normalizeNumber(resultJson.optString("stickerClassmateCount")));
                        // The same response carries the point totals, which are passed on only
                        // when the host is OverViewStickerStuActivity.
                        if(activity instanceof OverViewStickerStuActivity){
                            ((OverViewStickerStuActivity)activity).showPoints(resultJson);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated here so that rootView exists before initRecyclerView looks up the
        // list. initView comes first so the header view exists. readArguments must precede any
        // request because both requests read userId and the year ids.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_cb_overview_sticker,null);
        initView();
        readArguments();
        initRecyclerView();
        refreshView.startRefresh();
        requestStatistics();
    }
}
