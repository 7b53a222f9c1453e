/*
 * Shows a paged list of comments for one year, filterable by a class or group picked from a list
 * loaded from the server. Each page request is built from yearId, pageNum and the current filter,
 * and onResult2 routes the comment-page, class-list and delete replies by task type.
 * Pull-to-refresh resets pageNum to 1 so that reply clears the adapter, and load-more raises
 * pageNum before its request. Each row's edit menu opens the student history, the edit screen, or
 * a confirmed delete that refreshes the list. An update event also triggers a refresh.
 */
package com.calberio.ai.commentbank.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.CommentBankAddActivity;
import com.calberio.ai.commentbank.adapter.CommentListAdapter;
import com.calberio.ai.commentbank.student.CommentBankStuDetailActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class CommentHistoryFragment extends BaseFragment {
    private YCRefreshView recyclerView;
    private CommentListAdapter adapter;
    /**
     * Set from the "yearId" argument in onCreate or later by setYearId.
     */
    private String yearId;

    private TextView filterClassView;

    /**
     * Picker options: index 0 is the "all classes" entry, then classes in grade order, then
     * groups. It stays null until the first class-list reply arrives.
     */
    private JSONArray classList;

    /**
     * After a pick, at most one of classId and groupId is non-blank. A blank value means that
     * filter is not sent.
     */
    private String classId;
    private String groupId;

    /**
     * One-based page number. It is raised before a load-more request and lowered again if that
     * page fails.
     */
    private int pageNum = 1;
    private int pageSize = 20;

    private void readArguments() {
        try {
            if (getArguments() != null) {
                yearId = getArguments().getString("yearId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecyclerView() {
        recyclerView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommentListAdapter(activity);
        recyclerView.setAdapterWithProgress(adapter);

        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to page 1, so the reply clears the adapter before adding rows.
                pageNum = 1;

                loadComments();
            }
        });

        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Advanced before sending. If the reply is not a JSONObject, onResult2 lowers it
                // again.
                pageNum++;

                loadComments();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {

                // Only taps on the edit icon act; taps elsewhere on a row are ignored.
                if (view.getId() == R.id.edit_img) {
                    JSONObject comment = adapter.getAllData().get(i);

                    showEditMenu(comment);
                }
            }
        });
        adapter.setNoMore(R.layout.view_nomore);

        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    private void showEditMenu(JSONObject comment) {

        CommonBottomMenuDialog editMenu = new CommonBottomMenuDialog(getContext(), R.layout.dialog_commentbank_list_edit);

        // optBoolean yields false when a flag is missing, so that menu entry is hidden.
        boolean editFlag = comment.optBoolean("editFlag");
        boolean deleteFlag = comment.optBoolean("deleteFlag");

        // The history entry is shown for every comment, whatever the flags say.
        editMenu.getDialog().findViewById(R.id.user_history).setVisibility(View.VISIBLE);

        if (!editFlag) {
            editMenu.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
        }

        if (!deleteFlag) {
            editMenu.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }

        editMenu.setItemSelectListener(itemId -> {
            switch (itemId) {
                case R.id.user_history:
                    Intent intent1 = new Intent(activity, CommentBankStuDetailActivity.class);
                    JSONObject user1 = comment.optJSONObject("user");
                    if (user1 != null) {
                        intent1.putExtra("studentObj", user1.toString());
                    }
                    startActivity(intent1);
                    break;

                case R.id.dialog_edit:
                    Intent intent = new Intent(activity, CommentBankAddActivity.class);
                    intent.putExtra("pageType", CommentBankAddActivity.PAGE_TYPE_SUBJECT);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("data", comment.toString());
                    JSONObject user = comment.optJSONObject("user");
                    if (user != null) {
                        intent.putExtra("studentObj", user.toString());
                    }
                    startActivity(intent);
                    break;

                case R.id.dialog_delete:
                    showMsgDialog(getString(R.string.commentbank_tip9), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            // The id is read only after the user confirms in the message dialog.
                            String id = comment.optString("id");
                            requestDeleteComment(id);
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                    break;
            }
            // The menu closes after any choice; the delete confirmation is a separate dialog shown
            // by showMsgDialog.
            editMenu.dismiss();

        });

        editMenu.show();
    }

    private void loadClassList() {
        HashMap<String, Object> loadClassParams = RequestParams.commentbankClassListParams(yearId);
        RequestParams.getInstance(activity).startTask(loadClassParams, CommentHistoryFragment.this);
    }

    private void showClassPicker() {
        // options1 indexes classList in the same order optionsItems is built below, so the picked
        // name and item match.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, (options1, option2, options3, v) -> {
            JSONObject item = classList.optJSONObject(options1);
            if (item != null) {
                // type 3 marks a group rather than a class
                if (item.optInt("type") == 3) {
                    groupId = classList.optJSONObject(options1).optString("id");
                    classId = "";
                } else {
                    classId = classList.optJSONObject(options1).optString("id");
                    groupId = "";
                }
            }
            // The picked name becomes the filter label, for example "all classes" for index 0.
            filterClassView.setText(classList.optJSONObject(options1).optString("name"));
            // Starts a refresh so the list reloads from page 1 with the new filter.
            recyclerView.startRefresh();
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> optionsItems = new ArrayList<>();
        // Before the class list has arrived, the picker opens with no options.
        if (classList != null) {
            for (int i = 0; i < classList.length(); i++) {
                optionsItems.add(classList.optJSONObject(i).optString("name"));
            }
        }
        pvOptions.setPicker(optionsItems);
        pvOptions.show();
    }

    private void initView() {
        filterClassView = (TextView) rootView.findViewById(R.id.filter_class_tv);
        filterClassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClassPicker();
            }
        });
    }

    /**
     * yearId travels in the fragment arguments and is read back by readArguments in onCreate.
     */
    public static CommentHistoryFragment newInstance(String yearId) {
        CommentHistoryFragment fragment = new CommentHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yearId", yearId);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The class filter is reset, and both the comment list and the class filter list are
     * requested again for the new year.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;
        classId = "";
        groupId = "";

        // Views exist only after onCreate; before that only the fields change.
        if (recyclerView != null) {
            filterClassView.setText(getString(R.string.cb_all_class));
            recyclerView.startRefresh();
            loadClassList();
        }
    }

    private void requestDeleteComment(String id) {
        // Dismissed in onResult2 when any reply arrives.
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.deleteCommentParams(id);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadComments() {
        // Each filter is added only when it is non-blank, so the "all classes" choice sends
        // neither. params_listType is always 3.
        HashMap<String, Object> params = RequestParams.buildUserCommentListParams(yearId, "", pageNum, pageSize);
        if (!CommonUtils.isBlank(classId)) {
            params.put("params_schoolClassId", classId);
        }
        if (!CommonUtils.isBlank(groupId)) {
            params.put("params_groudsId", groupId);
        }
        params.put("params_listType", 3);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object response) {
        super.onResult2(taskType, response);

        // Every reply, including null and error replies, ends the loading dialog and spinner.
        loadingDialog.dismiss();
        recyclerView.setRefreshing(false);

        // A comment page that did not arrive is requested again on the next load-more.
        if (taskType == ApiTask.TaskType.TaskType_Commentbank_User_Comment_List
                && !(response instanceof JSONObject) && pageNum > 1) {
            // For example, if page 3 fails, pageNum drops back to 2 and the next load-more asks
            // for page 3 again.
            pageNum--;
        }

        if (response == null) {
            return;
        }

        if (response instanceof Error) {
            showMsgDialog(((Error) response).getMessage(), null, null);
            return;
        }

        JSONObject responseJson = null;
        if (response instanceof JSONObject) {
            responseJson = (JSONObject) response;
        }
        if (responseJson == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Commentbank_User_Comment_List:
                // A missing records array yields an empty page, which still clears the adapter on
                // page 1.
                JSONArray records = responseJson.optJSONArray("records");
                List<JSONObject> dataList = new ArrayList<>();

                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject item = records.optJSONObject(i);
                        try {
                            // Every record is tagged hasEdit=true in place before it reaches the
                            // adapter. A JSONException here is rethrown unchecked.
                            item.put("hasEdit", true);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        dataList.add(item);
                    }
                }

                // Only page 1 clears the adapter first; later pages go to setData without
                // clearing.
                if (pageNum == 1) {
                    adapter.clear();
                }

                adapter.setData(dataList);
                break;
            case TaskType_Commentbank_Class_List:
                try {
                    // Rebuilt from scratch on each reply. The "all" entry has an empty id and no
                    // type, so optInt gives 0 and picking it sets classId and groupId both to "".
                    classList = new JSONArray();
                    JSONObject all = new JSONObject();
                    all.put("name", getString(R.string.cb_all_class));
                    all.put("id", "");
                    all.put("shortName", getString(R.string.cb_all_class));
                    classList.put(all);

                    JSONArray grades = responseJson.optJSONArray("gradeList");
                    if (grades != null) {
                        for (int i = 0; i < grades.length(); i++) {
                            JSONObject grade = grades.optJSONObject(i);
                            if (grade != null) {
                                JSONArray classs = grade.optJSONArray("class_list");
                                if (classs != null) {
                                    for (int j = 0; j < classs.length(); j++) {
                                        classList.put(classs.optJSONObject(j));
                                    }
                                }
                            }
                        }
                    }

                    // Groups come after all classes, so their picker indexes follow the last
                    // class.
                    JSONArray groups = responseJson.optJSONArray("groupsList");
                    if (groups != null) {
                        for (int i = 0; i < groups.length(); i++) {
                            classList.put(groups.optJSONObject(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case TaskType_Commentbank_Delete_Comment:
                // A completed delete reloads the list from page 1 so the removed comment
                // disappears.
                recyclerView.startRefresh();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_commentbank_history, null);

        // Arguments are read before any request, so the first loads use the passed yearId.
        readArguments();

        initView();
        initRecyclerView();

        // The first comment page and the class filter list are both requested at creation.
        recyclerView.startRefresh();

        loadClassList();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        switch (msg.type) {
            case Event_Commentbank_List_Update:
                if (recyclerView != null) {
                    // Skipped while the view does not exist yet.
                    recyclerView.startRefresh();
                }
                break;
        }
    }
}
