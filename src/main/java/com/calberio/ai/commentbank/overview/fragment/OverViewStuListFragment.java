/*
 * Shows a paged, sortable list of the current class's students for one school year, using
 * OverViewStuListAdapter inside a YCRefreshView. Pull-to-refresh resets the page to 1, and
 * load-more advances it. The sort toggle and setYearId both call refreshView.startRefresh. Each
 * request goes through RequestParams.startTask with this fragment as the callback, and onResult2
 * replaces the list for page 1 and appends for later pages. On an error, onResult2 steps the page
 * back. Tapping a row opens OverViewStuIndexActivity with that student's details.
 */
package com.calberio.ai.commentbank.overview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.OverViewStuIndexActivity;
import com.calberio.ai.commentbank.overview.adapter.OverViewStuListAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class OverViewStuListFragment extends BaseFragment {
    private YCRefreshView refreshView;
    private OverViewStuListAdapter adapter;

    private String yearId;
    private String classId;
    /**
     * The page number starts at 1. The refresh and load-more listeners change it before each
     * request, and onResult2 reads it to decide between replacing and appending the rows.
     */
    private int page = 1;
    private int pageSize = 20;

    // sort flag sent with the list request, toggled between 0 and 1 by sortLayout
    private int sortOrder = 1;
    private LinearLayout sortLayout;
    private ImageView sortImage;

    public static OverViewStuListFragment newInstance(String yearId) {
        OverViewStuListFragment fragment = new OverViewStuListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void readArguments() {
        if (getArguments() != null) {
            yearId = getArguments().getString("yearId");
        }

        JSONObject classObj = CommentBankCache.currentClass;
        if (classObj != null) {
            classId = classObj.optString("id");
        }
    }

    private void initRecyclerView() {
        refreshView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        refreshView.setLayoutManager(layoutManager);
        adapter = new OverViewStuListAdapter(activity);

        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the page here is what makes the response clear the old rows in
                // onResult2.
                page = 1;
                requestData();
            }
        });

        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page is advanced before the request; if the request fails, onResult2 steps
                // it back so the next load-more asks for the same page again.
                page++;
                requestData();
            }
        });

        adapter.setNoMore(R.layout.view_nomore);
        refreshView.setEmptyView(R.layout.layout_no_data);

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // position indexes adapter.getAllData(). Each extra is a string read with
                // optString, so a missing field is passed as an empty string.
                JSONObject data = adapter.getAllData().get(position);

                Intent intent = new Intent(getContext(), OverViewStuIndexActivity.class);
                intent.putExtra("userId", data.optString("stuUserId"));
                intent.putExtra("name", data.optString("stuName"));
                intent.putExtra("classNo", data.optString("stuClassNo"));
                intent.putExtra("icon", data.optString("stuHeadImg"));
                startActivity(intent);
            }
        });
    }

    private void requestData() {
        // The current class id, year, sort flag, page and page size are all sent; classId is null
        // when no class was cached.
        HashMap<String, Object> params = RequestParams.buildCommentbankClassStudentListParams(classId, yearId, sortOrder, page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void initView() {
        sortImage = rootView.findViewById(R.id.sort_img);
        sortLayout = rootView.findViewById(R.id.sort_layout);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips each tap: from 0 it becomes 1 with the up icon, and from 1 it
                // becomes 0 with the down icon. The list is then reloaded with the new order.
                if (sortOrder == 0) {
                    sortOrder = 1;
                    sortImage.setImageResource(R.drawable.icon_comment_sort_up);
                } else {
                    sortOrder = 0;
                    sortImage.setImageResource(R.drawable.icon_comment_sort_down);
                }

                refreshView.startRefresh();
            }
        });
    }

    /**
     * refreshView is null until onCreate builds the list, and in that case only the field is
     * stored.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;

        if (refreshView != null) {
            refreshView.startRefresh();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // The dialog and the refresh spinner are stopped for every result, including errors.
        loadingDialog.dismiss();
        refreshView.setRefreshing(false);

        if (result != null) {
            if (result instanceof Error) {
                showMsgDialog(((Error) result).getMessage(), null, null);
                // For example, if loading page 3 fails, the page goes back to 2, and the next
                // load-more requests page 3 again; a failed page 1 needs no rollback.
                if (taskType == ApiTask.TaskType.TaskType_Commentbank_Stat_Class_Student_List && page > 1) {
                    page--;
                }
                return;
            }

            JSONObject jsonObject = null;

            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }

            if (jsonObject != null) {
                switch (taskType) {
                    case TaskType_Commentbank_Stat_Class_Student_List:
                        // A missing "records" array gives an empty list, and any entry that is not
                        // a JSON object is skipped.
                        JSONArray array = jsonObject.optJSONArray("records");

                        List<JSONObject> tempList = new ArrayList<>();
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    tempList.add(array.getJSONObject(i));
                                } catch (JSONException e) {
                                    // skip entries that are not objects
                                }
                            }
                        }

                        // On page 1, an empty response leaves the list empty. On a later page, 20
                        // new records are appended, so a list of 20 rows grows to 40.
                        if (page == 1) {
                            adapter.clear();
                        }

                        adapter.addAll(tempList);

                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated in onCreate so the views exist for initView and initRecyclerView.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_cb_overview_stu_list, null);

        readArguments();
        initView();
        initRecyclerView();
        // This order matters: readArguments supplies classId and yearId, and initRecyclerView
        // attaches the refresh listener, before startRefresh requests the first page.
        refreshView.startRefresh();
    }
}
