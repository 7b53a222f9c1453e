/*
 * Lists comments for one class or group, filtered by school year and by four type chips (teacher,
 * parent, friend, self), with pull-to-refresh and paging. onCreate reads the intent, builds the
 * year switcher and the chips, sets up the list and starts a refresh. Refresh resets pageIndex to
 * 1 and load-more increments it. loadComments sends the current yearId, the class or group id and
 * the checked type ids, and onResult2 replaces the list on page 1 or appends later pages. Each
 * row's menu leads to editing, the student's history, or a confirmed delete whose result triggers
 * another refresh.
 */
package com.calberio.ai.commentbank;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.adapter.CommentListAdapter;
import com.calberio.ai.commentbank.student.CommentBankStuDetailActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class CommentBankClassHistoryActivity extends BaseActivity {
    private YCRefreshView recyclerView;
    private CommentListAdapter commentAdapter;
    private JSONObject data;
    /**
     * parseIntent sets only one of classId and groupsId, chosen by the data object's type. yearId
     * follows the selected year.
     */
    private String classId, yearId, groupsId;
    private TextView yearTv;
    //选择目标
    private JSONArray tagArray;
    private LinearLayout tagLayout;
    /**
     * pageIndex is 1-based: refresh resets it to 1 and load-more advances it. pageSize stays at 20
     * rows per request.
     */
    private int pageIndex = 1, pageSize = 20;
    private JSONArray yearList;
    private TextView nextTv, lastTv;
    private JSONObject currentYear;
    /**
     * Index into yearList of the year shown; it starts from the yearPosition intent extra.
     */
    private int yearPosition;

    /**
     * Static bridge that lets DeleteConfirmListener, in the same package, reach the private
     * deleteComment.
     */
    static void callDeleteComment(CommentBankClassHistoryActivity activity, String commentId) {
        activity.deleteComment(commentId);
    }

    /**
     * 解析参数
     */
    private void parseIntent() {
        try {
            // Years come from CommentBankCache rather than the intent and may be null; refreshYear
            // and the later-year button check for it.
            yearList = CommentBankCache.yearList;
            yearPosition = getIntent().getIntExtra("yearPosition", 0);
            data = new JSONObject(getIntent().getStringExtra("data"));
            // Type 3 marks a group, so its id goes to groupsId; any other type is treated as a
            // class id.
            if (data.optInt("type") == 3) {
                groupsId = data.optString("id");
            } else {
                classId = data.optString("id");
            }
        } catch (JSONException e) {
            // A data extra that is not valid JSON stops the activity here instead of continuing
            // without data.
            throw new RuntimeException(e);
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        commentAdapter = new CommentListAdapter(context);
        recyclerView.setAdapterWithProgress(commentAdapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from the first page, which onResult2 uses to
                // decide when to clear old rows.
                pageIndex = 1;
                loadComments();
            }
        });
        commentAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                pageIndex++;
                loadComments();
            }
        });
        commentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only taps on a row's edit icon open the menu; other row taps do nothing.
                if (view.getId() == R.id.edit_img) {
                    showItemMenu(commentAdapter.getAllData().get(position));
                }
            }

        });

        commentAdapter.setNoMore(R.layout.view_nomore);
        recyclerView.setEmptyView(R.layout.layout_no_data);
    }

    /**
     * 选择情况
     */
    private void initTagLayout() {
        tagLayout = findViewById(R.id.tag_layout);
        tagLayout.removeAllViews();
        tagArray = new JSONArray();
        // Chips are shown in the order teacher, parent, friend, self but carry ids 1, 3, 2, 4. The
        // id, not the position, is what loadComments sends.
        for (int i = 1; i < 5; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Every chip starts checked, so the first load asks for all four types.
                jsonObject.put("isCheck", true);
                String name = "";
                switch (i) {
                    case 1:
                        jsonObject.put("id", 1);
                        name = getString(R.string.cb_teacher);
                        break;
                    case 2:
                        jsonObject.put("id", 3);
                        name = getString(R.string.cb_parent);
                        break;
                    case 3:
                        jsonObject.put("id", 2);
                        name = getString(R.string.cb_friend);
                        break;
                    case 4:
                        jsonObject.put("id", 4);
                        name = getString(R.string.cb_self);
                        break;
                }
                jsonObject.put("name", name);
                tagArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < tagArray.length(); i++) {
            JSONObject jsonObject = tagArray.optJSONObject(i);
            TextView textView = new TextView(context);
            textView.setTag(jsonObject);
            textView.setText(jsonObject.optString("name"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            int padding = DensityUtils.dpToPx(context, 8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            // Index 3 is the last of the four chips, so it gets no right margin and the row ends
            // flush.
            if (i == 3) {
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.rightMargin = DensityUtils.dpToPx(context, 4);
            }
            textView.setLayoutParams(layoutParams);

            if (jsonObject.optBoolean("isCheck")) {
                textView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 50));
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1D000000"), 50));
                textView.setTextColor(Color.parseColor("#646464"));
            }

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tempView = (TextView) v;
                    // The tag is the same object stored in tagArray, so flipping isCheck here
                    // changes the filter that loadComments reads next.
                    JSONObject tempObj = (JSONObject) v.getTag();
                    try {
                        tempObj.put("isCheck", !tempObj.optBoolean("isCheck"));
                    } catch (JSONException e) {
                        Logger.debug(e.getMessage());
                    }
                    if (tempObj.optBoolean("isCheck")) {
                        tempView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 50));
                        tempView.setTextColor(Color.WHITE);
                    } else {
                        tempView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1D000000"), 50));
                        tempView.setTextColor(Color.parseColor("#646464"));
                    }
                    // Reloads the list so the changed type filter takes effect.
                    recyclerView.startRefresh();
                }
            });

            tagLayout.addView(textView);
        }
    }

    /**
     * Dispatches a row-menu choice. Delete asks for confirmation first, edit opens
     * CommentBankAddActivity in subject mode with the row and its user, and history opens the
     * student detail page.
     */
    private void onMenuItemSelected(JSONObject tempObj, CommonBottomMenuDialog menuDialog, int itemId) {
        if (itemId == R.id.dialog_delete) {
            showMessageDialog(getString(R.string.commentbank_tip9), new DeleteConfirmListener(this, tempObj), new CancelConfirmListener(this));
        } else if (itemId == R.id.dialog_edit) {
            Intent intent = new Intent(context, CommentBankAddActivity.class);
            intent.putExtra("pageType", CommentBankAddActivity.PAGE_TYPE_SUBJECT);
            intent.putExtra("isEdit", true);
            intent.putExtra("data", tempObj.toString());
            JSONObject userObj = tempObj.optJSONObject("user");
            // A row without a user object still opens the editor, only without the studentObj
            // extra.
            if (userObj != null) {
                intent.putExtra("studentObj", userObj.toString());
            }
            startActivity(intent);
        } else if (itemId == R.id.user_history) {
            Intent intent = new Intent(context, CommentBankStuDetailActivity.class);
            JSONObject userObj = tempObj.optJSONObject("user");
            if (userObj != null) {
                intent.putExtra("studentObj", userObj.toString());
            }
            startActivity(intent);
        }
        // Reached for every item id, including ones not handled above, so the menu always closes.
        menuDialog.dismiss();
    }

    private void deleteComment(String commentId) {
        // onResult2 removes the loading dialog, and a successful delete then refreshes the list.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(context).startTask(RequestParams.buildDeleteCommentParams(commentId), this);
    }

    private void showItemMenu(JSONObject tempObj) {
        CommonBottomMenuDialog menuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_commentbank_list_edit);
        // optBoolean gives false for a missing flag, so a row without editFlag or deleteFlag hides
        // that option. History is always offered.
        boolean editFlag = tempObj.optBoolean("editFlag");
        boolean deleteFlag = tempObj.optBoolean("deleteFlag");
        menuDialog.getDialog().findViewById(R.id.user_history).setVisibility(View.VISIBLE);
        if (!editFlag) {
            menuDialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
        }
        if (!deleteFlag) {
            menuDialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }
        menuDialog.setItemSelectListener(itemId -> onMenuItemSelected(tempObj, menuDialog, itemId));
        menuDialog.show();
    }

    private void initView() {
        if (data != null) {
            ((TextView) findViewById(R.id.title_tv)).setText(data.optString("name"));
        }
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);
        nextTv.setOnClickListener(view -> {
            // nextTv moves to a lower index in yearList and stops at 0. lastTv moves to a higher
            // one and stops at the last entry.
            if (yearPosition == 0) {
                return;
            } else {
                yearPosition--;
            }
            // refreshYear(false) takes the year at the new index, updating yearId and the label
            // before reloading.
            refreshYear(false);
            recyclerView.startRefresh();
        });
        lastTv.setOnClickListener(view -> {
            if (yearList == null || yearPosition >= yearList.length() - 1) {
                return;
            } else {
                yearPosition++;
            }
            refreshYear(false);
            recyclerView.startRefresh();
            loadComments();
        });
    }

    private void loadComments() {
        // Filters are added only when present. Blank class or group ids are left out, and the type
        // string is sent only if at least one chip is checked.
        HashMap<String, Object> params = RequestParams.buildUserCommentListParams(yearId, "", pageIndex, pageSize);
        if (!CommonUtils.isBlank(classId)) {
            params.put("params_schoolClassId", classId);
        }
        if (!CommonUtils.isBlank(groupsId)) {
            params.put("params_groudsId", groupsId);
        }
        String targetType = "";
        // Joins checked chip ids with commas. With all checked this builds "1,3,2,4,", and the
        // trailing comma is cut off to give "1,3,2,4".
        for (int i = 0; i < tagArray.length(); i++) {
            if (tagArray.optJSONObject(i).optBoolean("isCheck")) {
                targetType = targetType + tagArray.optJSONObject(i).optString("id") + ",";
            }
        }
        if (!TextUtils.isEmpty(targetType)) {
            targetType = targetType.substring(0, targetType.length() - 1);
        }
        // With every chip unchecked the string stays empty and no type filter is sent.
        if (!CommonUtils.isBlank(targetType)) {
            params.put("params_praiseTypeStr", targetType);
        }
        RequestParams.getInstance(context).startTask(params, CommentBankClassHistoryActivity.this);
    }

    /**
     * 刷新学年选择
     */
    private void refreshYear(boolean needInit) {
        // With a null yearList, currentYear and yearId stay as they were.
        if (yearList != null) {
            if (needInit) {
                // Picks the entry whose hasCurrentYear is 1. The loop does not stop, so if several
                // are flagged the last one wins.
                for (int i = 0; i < yearList.length(); i++) {
                    if (yearList.optJSONObject(i).optInt("hasCurrentYear") == 1) {
                        currentYear = yearList.optJSONObject(i);
                        yearPosition = i;
                    }
                }
                // Falls back to the first year only while currentYear is still unset.
                if (currentYear == null) {
                    currentYear = yearList.optJSONObject(0);
                    yearPosition = 0;
                }
            } else {
                // An index outside yearList gives null from optJSONObject, which leaves yearId and
                // the label unchanged.
                currentYear = yearList.optJSONObject(yearPosition);
            }
        }
        if (currentYear != null) {
            yearId = currentYear.optString("id");
            yearTv.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_class_history);
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));
        // Order matters: initView needs data for the title, tagArray must exist before any
        // loadComments, and refreshYear must set yearId and the label before the first refresh
        // starts.
        parseIntent();
        initView();
        initTagLayout();
        initRecyclerView();
        // false keeps the yearPosition passed in the intent instead of searching for the flagged
        // current year.
        refreshYear(false);
        recyclerView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType msgType = msg.type;
        switch (msgType) {
            case Event_Commentbank_List_Update:
                // The null check covers an event arriving before initRecyclerView has run.
                if (recyclerView != null) {
                    recyclerView.startRefresh();
                }
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType task, final Object result) {
        super.onResult2(task, result);

        // Stops the refresh indicator for every result, including errors.
        recyclerView.setRefreshing(false);
        JSONObject jsonResult = null;
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(), null, null);
                // A comment page that did not arrive is requested again on the next load-more.
                if (task == ApiTask.TaskType.TaskType_Commentbank_User_Comment_List && pageIndex > 1) {
                    pageIndex--;
                }
                return;
            }
            if (result instanceof JSONObject) jsonResult = (JSONObject) result;

            if (jsonResult != null) {
                switch (task) {
                    case TaskType_Commentbank_User_Comment_List:
                        JSONArray jsonArray = jsonResult.optJSONArray("records");
                        List<JSONObject> newDatas = new ArrayList<>();
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject tempObj = jsonArray.optJSONObject(i);
                                try {
                                    // Every record gets hasEdit and isShowSource set to true
                                    // before it reaches the adapter.
                                    tempObj.put("hasEdit", true);
                                    tempObj.put("isShowSource", true);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                newDatas.add(tempObj);
                            }
                        }
                        // Page 1 replaces the list; later pages append to it.
                        if (pageIndex == 1) {
                            commentAdapter.clear();
                        }
                        commentAdapter.addAll(newDatas);
                        break;
                    case TaskType_Commentbank_Delete_Comment:
                        // After a delete the list is reloaded so the removed row disappears.
                        recyclerView.startRefresh();
                        break;
                }
            }
        }
    }
}
