/*
 * Shows a paginated list of task reports for either the current class or one user, optionally
 * filtered by a single tag type picked from a list. onCreate reads the arguments, builds the tag
 * header and then the list, and starts a refresh. Each refresh or load-more calls requestTeaTasks
 * or requestUserTasks depending on isUser, and onResult2 clears or appends the returned records
 * according to pageNum. pageNum, tagTypeId and yearId are shared state read by every request;
 * setYearData or a picker choice change them and then force a fresh first page.
 */
package com.calberio.ai.commentbank.overview.task.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.adapter.CBTaskTeaListAdapter;
import com.calberio.ai.commentbank.adapter.TaskBankDetailListAdapter;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class TagTaskListFragment extends BaseFragment {
    /**
     * Mode values stored in pageType and passed to both request builders; TYPE_TAG requires a
     * selected tagTypeId before any request is sent.
     */
    public static int TYPE_NONE = 1;    // 整年
    public static int TYPE_TAG = 2;     // 标签

    private int pageType;       // 类型
    private ShapeLinearLayout tagLayout;    // 标签
    private ImageView tagIconImg;           // 标签图标
    private TextView tagNameText;           // 标签名字
    private TextView starCountText;         // star数量
    private TextView taskCountText;         // 作业数量
    private TextView rateText;              // 完成率
    private String tagTypeId;               // 标签id
    /**
     * Tag types offered in the picker, parsed from the JSON string argument; it stays null if
     * parsing fails, which leaves the picker empty and no tag preselected.
     */
    private JSONArray tagTypeList;
    private String baseId;                  // 基础id
    private String yearId;                  // 年份id
    /**
     * 1-based page index: reset to 1 on pull-to-refresh and raised by one per load-more. onResult2
     * uses it to choose between replacing and appending rows.
     */
    private int  pageNum = 1;
    private int  pageSize = 20;
    private boolean isUser;         // 是否按用户查询
    private String userId;          // 用户id
    private YCRefreshView recyclerView;
    private CBTaskTeaListAdapter teaAdapter;
    private TaskBankDetailListAdapter userAdapter;

    /**
     * tagTypeList is passed as a JSON array string and parsed back in readArguments; yearId and
     * the tag list may be replaced later through setYearData.
     */
    public static TagTaskListFragment newInstance(int pageType, String yearId, String tagTypeList, boolean isUser, String userId) {
        TagTaskListFragment fragment = new TagTaskListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        bundle.putInt("pageType", pageType);
        bundle.putString("tagTypeList", tagTypeList);
        bundle.putBoolean("isUser", isUser);
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    // read arguments
    private void readArguments() {
        if (getArguments() != null) {
            this.isUser = getArguments().getBoolean("isUser");
            this.userId = getArguments().getString("userId");
            this.pageType = getArguments().getInt("pageType");
            this.yearId = getArguments().getString("yearId");
            try {
                this.tagTypeList = new JSONArray(getArguments().getString("tagTypeList"));
            } catch (Exception e) {
                Logger.d(e.getMessage());
            }
        }

        // baseId is read from the shared cache only here, so a later change of the cached class
        // does not reach a fragment that already exists.
        if (CommentBankCache.currentClass != null) {
            this.baseId = CommentBankCache.currentClass.optString("id");
        }
    }

    // 初始化列表
    private void initRecyclerView() {
        this.recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from the first page, so the reply replaces the
                // list instead of being appended.
                pageNum = 1;
                if (isUser) {
                    requestUserTasks();
                } else {
                    requestTeaTasks();
                }
            }
        });
        recyclerView.setEmptyView(R.layout.layout_no_data);

        // user
        if (isUser) {
            userAdapter = new TaskBankDetailListAdapter(activity);
            recyclerView.setAdapterWithProgress(userAdapter);
            // Load-more advances pageNum before requesting; for example, after a refresh (page 1)
            // the first load-more asks for page 2 and onResult2 appends its records.
            userAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    pageNum += 1;
                    requestUserTasks();
                }
            });

            userAdapter.setNoMore(R.layout.view_nomore);
        } else {
            // teacher
            teaAdapter = new CBTaskTeaListAdapter(activity);
            recyclerView.setAdapterWithProgress(teaAdapter);
            teaAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    pageNum += 1;
                    requestTeaTasks();
                }
            });

            teaAdapter.setNoMore(R.layout.view_nomore);
        }
    }

    // 班级作业列表
    private void requestTeaTasks() {
        // In tag mode with no tag selected there is nothing to query, so the spinner is stopped,
        // the tag header is hidden and no request is sent. Otherwise the header is made visible
        // again in case an earlier empty state hid it.
        if (pageType == TYPE_TAG && TextUtils.isEmpty(tagTypeId)) {
            recyclerView.setRefreshing(false);
            tagLayout.setVisibility(View.GONE);
            return;
        } else if (pageType == TYPE_TAG) {
            tagLayout.setVisibility(View.VISIBLE);
        }

        // The reply is handled by onResult2, which matches it by task type.
        HashMap<String, Object> params = RequestParams.buildCommentbankClassReportTaskListParams(baseId, yearId, tagTypeId, pageType, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    // 个人作业列表
    private void requestUserTasks() {
        // Same tag guard as in requestTeaTasks; this query is keyed by userId instead of the
        // class's baseId.
        if (pageType == TYPE_TAG && TextUtils.isEmpty(tagTypeId)) {
            recyclerView.setRefreshing(false);
            tagLayout.setVisibility(View.GONE);
            return;
        } else if (pageType == TYPE_TAG) {
            tagLayout.setVisibility(View.VISIBLE);
        }

        HashMap<String, Object> params = RequestParams.commentbankReportTaskListParams(userId, yearId, tagTypeId, pageType, pageNum, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    // 显示tag信息
    private void bindTagType(JSONObject tagObj) {
        // Stores the chosen tag's id for the next request and fills the header from the same
        // object; tagObj must not be null.
        this.tagTypeId = tagObj.optString("tagTypeId");

        ImageLoader.loadImage(tagIconImg, tagObj.optString("tagTypeIcon"));
        tagNameText.setText(tagObj.optString("tagTypeName"));
        starCountText.setText(tagObj.optString("starCount"));
        taskCountText.setText(tagObj.optString("taskCount"));
        try {
            // optDouble yields NaN when the field is missing or not numeric, and NaN fails both
            // comparisons, so it gets the third fill just like a low rate. For example, 80 takes
            // the first colour, 60 the second and 30 the third.
            double rate = tagObj.optDouble("completionRate");
            if (rate >= 75) {
                tagLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F5FCE8")).intoBackground();
            } else if (rate >= 50) {
                tagLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FEF8DD")).intoBackground();
            } else {
                tagLayout.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFF2E1")).intoBackground();
            }
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
        // The shown text is the raw field passed through normalizeNumber with a percent sign
        // appended, independent of the double parsed above.
        rateText.setText(CommonUtils.normalizeNumber(tagObj.optString("completionRate")) + "%");
    }

    // 显示选择器
    private void showTagPicker() {
        // options1 is the row index in items, and items is built in the same order as tagTypeList,
        // so it selects the matching tag object; the refresh then reloads page 1 for that tag.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            bindTagType(tagTypeList.optJSONObject(options1));
            recyclerView.startRefresh();
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> items = new ArrayList<>();
        if (tagTypeList != null) {
            for (int i = 0; i < tagTypeList.length(); i++) {
                items.add(tagTypeList.optJSONObject(i).optString("tagTypeName"));
            }
        }

        pvOptions.setPicker(items);
        pvOptions.show();
    }

    private void initView() {
        tagLayout = rootView.findViewById(R.id.tag_layout);
        tagIconImg = rootView.findViewById(R.id.tag_icon_img);
        tagNameText = rootView.findViewById(R.id.tag_name_tv);
        starCountText = rootView.findViewById(R.id.tag_star_tv);
        taskCountText = rootView.findViewById(R.id.tag_task_tv);
        rateText = rootView.findViewById(R.id.tag_rate_tv);
        // The completion-rate block is shown only when userLevel is 1.
        if (userLevel ==  1) {
            rootView.findViewById(R.id.tag_rate_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.tag_rate_layout).setVisibility(View.GONE);
        }

        // In TYPE_NONE mode the tag header stays hidden and gets no click listener. In tag mode
        // the first tag is preselected, so the first refresh in onCreate has a tagTypeId to send.
        if (pageType == TYPE_NONE) {
            tagLayout.setVisibility(View.GONE);
        } else {
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTagPicker();
                }
            });

            if (tagTypeList != null && tagTypeList.length() > 0) {
                bindTagType(tagTypeList.optJSONObject(0));
            }
        }
    }

    // 设置学年
    public void setYearData(String yearId, JSONArray tagTypeList) {
        // In tag mode the new year's tag list replaces the old one and its first entry becomes the
        // selected tag.
        this.yearId = yearId;
        if (pageType == TYPE_TAG) {
            this.tagTypeList = tagTypeList;
            if (tagTypeList != null && tagTypeList.length() > 0) {
                bindTagType(tagTypeList.optJSONObject(0));
            } else {
                // With no tags for the new year, the id is emptied so the request guard skips the
                // call. Both adapters are cleared here because no reply will come to replace their
                // rows.
                this.tagTypeId = "";

                // clear adapter
                if (teaAdapter != null) {
                    teaAdapter.clear();
                }
                if (userAdapter != null) {
                    userAdapter.clear();
                }
            }

            // load new data
            if (recyclerView != null) {
                // The null check skips the refresh when initRecyclerView has not yet run.
                recyclerView.startRefresh();
            }
        } else {
            // load new data
            if (recyclerView != null) {
                recyclerView.startRefresh();
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object response) {
        super.onResult2(type, response);
        // Loading indicators are stopped for every reply, including errors and unrelated task
        // types.
        loadingDialog.dismiss();
        recyclerView.setRefreshing(false);

        if (response != null) {
            // An Error reply is shown in a dialog and leaves the list unchanged.
            if (response instanceof Error) {
                String msg = ((Error) response).getMessage();
                showMsgDialog(msg, null, null);
            } else {
                JSONObject responseObj = (response instanceof JSONObject) ? (JSONObject) response : null;
                if (responseObj != null) {
                    switch (type) {
                        case TaskType_Commentbank_Stat_Class_Report_Task_List:
                        case TaskType_Commentbank_Stat_User_Report_Task_List: {
                            JSONArray dataArray = responseObj.optJSONArray("records");
                            List<JSONObject> tasks = new ArrayList<JSONObject>();

                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    try {
                                        // Entries that are not JSON objects are skipped silently.
                                        // Each kept record is marked with pageType 1 and isUser
                                        // true, and not_top_padding is set on index 0 of each
                                        // page's array, so the first row of every loaded page
                                        // carries it.
                                        JSONObject object = dataArray.getJSONObject(i);
                                        object.put("pageType", 1);
                                        object.put("isUser", true);
                                        if (i == 0) {
                                            object.put("not_top_padding", true);
                                        }
                                        tasks.add(object);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // The adapter that receives the rows follows isUser, matching the one
                            // initRecyclerView created; page 1 replaces the rows and any later
                            // page appends.
                            if (isUser) {
                                if (pageNum == 1) {
                                    userAdapter.clear();
                                }
                                userAdapter.addAll(tasks);
                            } else {
                                if (pageNum == 1) {
                                    teaAdapter.clear();
                                }
                                teaAdapter.addAll(tasks);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_overview_task_list, null);
        // The order matters: readArguments sets pageType and tagTypeList that initView uses;
        // initView preselects the tag whose id the refresh sends; initRecyclerView assigns
        // recyclerView before startRefresh uses it.
        readArguments();
        initView();
        initRecyclerView();

        // load data
        recyclerView.startRefresh();
    }
}
