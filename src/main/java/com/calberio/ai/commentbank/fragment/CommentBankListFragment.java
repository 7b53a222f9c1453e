/*
 * Shows a paged list of comments for one school year and student, in one of three modes set by the
 * pageType argument: tag toggles, no filter, or type and status pickers. onCreate reads the
 * arguments, builds the views and starts a refresh. The refresh and load-more listeners set page
 * and call loadComments, which builds the request from the current mode's selection and starts a
 * task with this fragment as the callback. onResult2 handles every task result: list pages fill
 * the adapter, a delete reloads page 1, and a class list is stored with an added all-classes
 * entry. Tag clicks, picker choices, a year change and a list-update event all restart the
 * refresh.
 */
package com.calberio.ai.commentbank.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.CommentBankAddActivity;
import com.calberio.ai.commentbank.adapter.CommentListAdapter;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class CommentBankListFragment extends BaseFragment {

    /**
     * Row of four toggle tags, visible only in PAGE_TYPE_TAGS mode.
     */
    private LinearLayout tagLayout;
    /**
     * Tag state objects with "id", "name" and "isCheck". Each is also the tag of its TextView, so
     * a click changes the same object that loadComments reads.
     */
    private JSONArray tagArray;
    private YCRefreshView refreshView;
    private CommentListAdapter adapter;
    /**
     * 1-based page number. A refresh resets it to 1, load-more increments it, and a failed list
     * load for a page above 1 decrements it so the same page is requested again.
     */
    private int page = 1;
    private  int pageSize = 20;
    /**
     * One of the PAGE_TYPE_* constants. It is also sent to the server as params_listType.
     */
    private  int pageType = 0;


    /**
     * Filled only by a class-list result. An entry with an empty id, meaning all classes, is put
     * in front of it.
     */
    private JSONArray classOptions;
    /**
     * Fixed picker entries built in initFilterOptions. The first entry has an empty id for "all",
     * and the others hold numeric ids.
     */
    private JSONArray typeOptions;
    private JSONArray statusOptions;

    /**
     * Id chosen in the class picker. It stays null until a choice is made.
     */
    private String classId;
    /**
     * Type and status ids from the pickers. They are null until the first pick, and the picker's
     * "all" entry sets them to an empty string.
     */
    private String  typeId;
    private String statusId;

    //选择器：班级、类型、状态
    private TextView typeText,statusText;
    //筛选器布局
    private LinearLayout filterLayout;

    private String yearId;//学年id
    private String studentId;//学生id

    public static final int PAGE_TYPE_TAGS = 0;
    public static final int PAGE_TYPE_PLAIN = 1;
    public static final int PAGE_TYPE_FILTER = 2;


    /**
     * The student id is stored under the "userId" key, and initFilterOptions reads it back under
     * that same key.
     */
    public static CommentBankListFragment newInstance(int pageType,String yearId, String studentId) {
        CommentBankListFragment instance = new CommentBankListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("yearId", yearId);
        bundle.putString("userId", studentId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The calls below must run in this order. initFilterOptions reads pageType, which initView
        // uses to pick visible layouts. initView finds tagLayout, which initTagViews fills.
        // initRecyclerView assigns refreshView before startRefresh uses it.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_commentbank_list_stu, null);
        initFilterOptions();
        initView();
        initTagViews();
        initRecyclerView();
        refreshView.startRefresh();
    }

    //筛选的数据
    private void initFilterOptions(){
        // Any exception here is only printed. pageType then stays at its default of 0, the tag
        // mode, and the year and student ids stay null.
        try {
            typeOptions = new JSONArray();
            JSONObject jopc = new JSONObject();
            jopc.put("name", getString(R.string.cb_all_type));
            jopc.put("id", "");

            JSONObject jopc1 = new JSONObject();
            jopc1.put("name", getString(R.string.cb_friend));
            jopc1.put("id", 2);

            JSONObject jopc2 = new JSONObject();
            jopc2.put("name", getString(R.string.cb_self));
            jopc2.put("id", 4);

            // Each picker shows these entries in insertion order, so the picker's selected index
            // maps straight back to an entry.
            typeOptions.put(jopc);
            typeOptions.put(jopc1);
            typeOptions.put(jopc2);

            statusOptions = new JSONArray();
            JSONObject statusJopc = new JSONObject();
            statusJopc.put("name", getString(R.string.cb_all_status));
            statusJopc.put("id", "");

            JSONObject statusJopc1 = new JSONObject();
            statusJopc1.put("name", getString(R.string.cb_wait_approval));
            statusJopc1.put("id", 2);

            JSONObject statusJopc2 = new JSONObject();
            statusJopc2.put("name", getString(R.string.cb_not_pass));
            statusJopc2.put("id", 3);

            statusOptions.put(statusJopc);
            statusOptions.put(statusJopc1);
            statusOptions.put(statusJopc2);


            // getArguments() holds a Bundle only when the fragment was made through newInstance.
            pageType = getArguments().getInt("pageType");
            yearId = getArguments().getString("yearId");
            studentId = getArguments().getString("userId");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType eventType = msg.type ;
        switch (eventType){
            // Another screen posting a list-update event reloads the list, but only once the view
            // exists.
            case Event_Commentbank_List_Update:
                if (refreshView != null) {
                    refreshView.startRefresh();
                }
                break;
        }
    }

    private void initView(){
        tagLayout = rootView.findViewById(R.id.tag_layout);
        filterLayout = rootView.findViewById(R.id.filter_layout);
        typeText = rootView.findViewById(R.id.filter1_tv);
        statusText = rootView.findViewById(R.id.filter2_tv);

        // Tag mode shows only the tag row. Plain mode hides both bars and the status picker.
        // Filter mode shows the picker bar with "all" labels and wires each label to its picker.
        // Any other pageType leaves the layout's own visibility unchanged.
        if(pageType == PAGE_TYPE_TAGS) {
            tagLayout.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.GONE);
        }else if(pageType == PAGE_TYPE_PLAIN) {
            tagLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }else if(pageType == PAGE_TYPE_FILTER) {
            filterLayout.setVisibility(View.VISIBLE);
            typeText.setText(R.string.cb_all_type);
            statusText.setText(R.string.cb_all_status);

            typeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypePickerView();
                }
            });
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatusPickerView();
                }
            });
        }


    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        refreshView.setLayoutManager(layoutManager);

        adapter = new CommentListAdapter(activity);
        // The adapter is created here, after initTagViews, so the tag click handlers reach it only
        // through refreshView at click time.
        refreshView.setAdapterWithProgress(adapter);

        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull or startRefresh always goes back to page 1, so onResult2 clears the
                // adapter before adding rows.
                page = 1;
               loadComments();
            }
        });
        adapter.setMore(R.layout.view_more,new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for the next page. onResult2 rolls page back by one if that
                // request fails.
                page++;
                loadComments();

            }
        });

        adapter.setNoMore(R.layout.view_nomore);
        refreshView.setEmptyView(R.layout.layout_no_data);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only taps on the row's edit icon open the action menu, and the other clicks in a
                // row are ignored.
                if (view.getId() == R.id.edit_img){
                    showActionDialog(adapter.getAllData().get(position));
                }
            }
        });
    }

    private void initTagViews() {
        tagLayout.removeAllViews();
        tagArray = new JSONArray();
        // The loop runs for i = 1..4 and builds four tags, all checked at first. The display order
        // differs from the id order: ids 1, 3, 2 and 4 go to the teacher, parent, friend and self
        // names.
        for (int i = 1; i < 5; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("isCheck", true);
                String name = "";
                switch (i) {
                    case 1:
                        object.put("id", 1);
                        name = getString(R.string.cb_teacher);
                        break;
                    case 2:
                        object.put("id", 3);
                        name = getString(R.string.cb_parent);
                        break;
                    case 3:
                        object.put("id", 2);
                        name = getString(R.string.cb_friend);
                        break;
                    case 4:
                        object.put("id", 4);
                        name = getString(R.string.cb_self);
                        break;
                }
                object.put("name", name);
                tagArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < tagArray.length(); i++) {
            JSONObject object = tagArray.optJSONObject(i);
            TextView tagText = new TextView(activity);
            tagText.setTag(object);
            tagText.setText(object.optString("name"));
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            int padding = DensityUtils.dp2px(activity, 8);
            tagText.setPadding(padding, padding, padding, padding);
            tagText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            // Index 3 is the last tag, so it gets no right margin. The others keep a 4dp gap, and
            // weight 1 shares the row width equally.
            if (i == 3) {
                params.rightMargin = 0;
            } else {
                params.rightMargin = DensityUtils.dp2px(activity, 4);
            }
            tagText.setLayoutParams(params);
            // The two branches give the checked and unchecked styles. The click handler below
            // repeats the same styles when it toggles a tag.
            if (object.optBoolean("isCheck")) {
                tagText.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#1C84EC"), 50));
                tagText.setTextColor(Color.WHITE);
            } else {
                tagText.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#1D000000"), 50));
                tagText.setTextColor(Color.parseColor("#646464"));
            }
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    JSONObject object = (JSONObject) v.getTag();
                    try {
                        // The handler flips the shared state object and restyles the view. It then
                        // refreshes, so loadComments rebuilds the tag filter from the new flags.
                        object.put("isCheck", !object.optBoolean("isCheck"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if (object.optBoolean("isCheck")) {
                        textView.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#1C84EC"), 50));
                        textView.setTextColor(Color.WHITE);
                    } else {
                        textView.setBackground(DrawableUtils.createRoundDrawable(activity, Color.parseColor("#1D000000"), 50));
                        textView.setTextColor(Color.parseColor("#646464"));
                    }
                    refreshView.startRefresh();
                }
            });
            tagLayout.addView(tagText);
        }
    }

    private void showActionDialog(final JSONObject object) {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, R.layout.dialog_commentbank_list_edit);
        // The record's editFlag and deleteFlag hide the menu entries the user may not use. A
        // missing flag reads as false, which hides that entry.
        boolean editFlag = object.optBoolean("editFlag");
        boolean deleteFlag = object.optBoolean("deleteFlag");
        if (!editFlag) {
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
        }
        if (!deleteFlag) {
            dialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }
        dialog.setItemSelectListener(id -> {
            switch (id) {
                case R.id.dialog_edit://编辑
                    Intent intent = new Intent(activity, CommentBankAddActivity.class);
                    intent.putExtra("isEdit",true);
                    intent.putExtra("data",object.toString());
                    // userLevel picks the editor mode: level 1 opens the subject editor and level
                    // 3 the personal one. Level 2 opens the personal editor only when the record's
                    // user.id matches the logged-in user id as a string, and otherwise the comment
                    // editor. Any other level adds no pageType extra.
                    if (userLevel == 1) {
                        intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_SUBJECT);
                    }
                    if (userLevel == 3) {
                        intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_PERSONAL);
                    }
                    if (userLevel == 2) {
                        String userId = RequestParams.getInstance(activity).getLoginUserId() + "";
                        JSONObject userObject = object.optJSONObject("user");
                        String objectId = userObject != null ? userObject.optString("id") : "";
                        if (userId.equals(objectId)) {
                            intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_PERSONAL);
                        } else {
                            intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_COMMENT);
                        }
                    }
                    JSONObject studentObj = object.optJSONObject("user");
                    if (studentObj != null) {
                        intent.putExtra("studentObj",studentObj.toString());
                    }
                    startActivity(intent);
                    break;
                case R.id.dialog_delete://删除
                    // Deletion waits for confirmation. The confirm listener calls deleteComment
                    // with the record's id, and the cancel listener does nothing.
                    showMsgDialog(getString(R.string.commentbank_tip9), new DeleteClickListener(this,object),new CancelClickListener(this));
                    break;
            }
            // The menu closes after any item click, including one that opens the confirm dialog.
            dialog.dismiss();
        });
        dialog.show();
    }

    void deleteComment(String commentId) {
        // The loading dialog shown here is dismissed in onResult2, which every task result passes
        // through.
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.deleteCommentParams(commentId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * The result of this request fills classOptions in onResult2.
     */
    private void loadClassList(){
        HashMap<String, Object> params = RequestParams.commentbankStudentClassListParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    //获取列表数据
    private void loadComments(){
        HashMap<String,Object> params = RequestParams.buildUserCommentListParams(yearId,studentId,page,pageSize);
        params.put("params_listType",pageType);
        // For every user level except 1, params_userId is overwritten with an empty string.
        if (userLevel != 1) {
            params.put("params_userId","");
        }
        // Checked tag ids are joined with commas and the trailing comma is cut. With all four
        // checked, flags goes from "1,3,2,4," to "1,3,2,4". With none checked, flags stays empty
        // and params_praiseTypeStr is not sent.
        if (pageType == PAGE_TYPE_TAGS) {//按照标签筛选
            String flags = "";
            for (int i = 0; i < tagArray.length(); i++) {
                if (tagArray.optJSONObject(i).optBoolean("isCheck")) {
                    flags +=  tagArray.optJSONObject(i).optString("id") + ",";
                }
            }
            if (!TextUtils.isEmpty(flags)) {
                flags = flags.substring(0,flags.length() - 1);
            }
            if(!CommonUtils.isBlank(flags)) {//评论标签类型组合	多选时,隔开
                params.put("params_praiseTypeStr", flags);
            }

        }
        // Filter mode sends the picker selections as they stand, including null before any pick or
        // an empty string for "all".
        if(pageType == PAGE_TYPE_FILTER){//设置筛选器
            params.put("params_praiseTypeStr", typeId);
            params.put("params_status", statusId);
        }


        RequestParams.getInstance(activity).startTask(params,this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The spinner and the loading dialog are cleared before any result check, so they close on
        // success, error and null alike.
        refreshView.setRefreshing(false);
        loadingDialog.dismiss();
        // This rollback runs before the null and Error returns below, so any failed list load
        // undoes the increment from load-more.
        if (taskType == ApiTask.TaskType.TaskType_Commentbank_User_Comment_List && !(result instanceof JSONObject) && page > 1) {
            page--;
        }
        if (result == null) {
            return;
        }
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject resObj = null;
        if (result instanceof JSONObject) {
            resObj = (JSONObject) result;
        }
        if (resObj == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Commentbank_User_Comment_List:
                JSONArray records = resObj.optJSONArray("records");
                List<JSONObject> items = new ArrayList<>();
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject object = records.optJSONObject(i);
                        // Before a record reaches the adapter, filter mode marks it with
                        // isNoPublish, and tag mode marks it with isZsMe for users whose level is
                        // not 1.
                        if(pageType == PAGE_TYPE_FILTER) {
                            try {
                                object.put("isNoPublish",true);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        if(pageType == PAGE_TYPE_TAGS) {
                            try {
                                if(userLevel != 1){
                                    object.put("isZsMe",true);
                                }

                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        items.add(object);
                    }
                }
                // Page 1 replaces the list and later pages append. An empty records array on page
                // 1 leaves the adapter empty.
                if (page == 1) {
                    adapter.clear();
                }
                adapter.addAll(items);
                break;
            case TaskType_Commentbank_Delete_Comment:
                // After a delete, the list reloads from page 1 so the removed row goes away.
                page = 1;
                loadComments();
                break;
            case TaskType_Commentbank_Student_ClassList:
                classOptions = resObj.optJSONArray("data");
                JSONObject jop = new JSONObject();
                try {
                    jop.put("name", getString(R.string.cb_all_class));
                    jop.put("id", "");
                    jop.put("shortName",getString(R.string.cb_all_class));
                    // A new array is built so the synthetic "all classes" entry with an empty id
                    // comes first, ahead of the server's classes.
                    JSONArray withAll = new JSONArray();
                    withAll.put(jop);
                    for (int i = 0; i < classOptions.length(); i++) {
                        withAll.put(classOptions.opt(i));
                    }
                    classOptions = withAll;
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                break;
        }
    }

    /**
     * This changes the school year and reloads, but the refresh starts only once onCreate has
     * built refreshView.
     */
    public void setYearId(String yearId) {
        this.yearId = yearId;
        if (refreshView != null) {
            refreshView.startRefresh();
        }
    }



    /**
     * This builds the class picker from classOptions and puts the chosen class name in the type
     * label.
     */
    private void showClassPicker() {
        //条件选择器
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            classId = classOptions.optJSONObject(options1).optString("id");
            typeText.setText(classOptions.optJSONObject(options1).optString("name"));
            refreshView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(classOptions != null) {
            for (int i = 0; i < classOptions.length(); i++) {
                list.add(classOptions.optJSONObject(i).optString("name"));
            }
        }
        // A single-level picker is used, so only options1 matters in the callback. It is the index
        // into the list built in this method.
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    private void showTypePickerView() {
        //条件选择器
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            typeId = typeOptions.optJSONObject(options1).optString("id");
            typeText.setText(typeOptions.optJSONObject(options1).optString("name"));
            refreshView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(typeOptions != null) {
            for (int i = 0; i < typeOptions.length(); i++) {
                list.add(typeOptions.optJSONObject(i).optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    private void showStatusPickerView() {
        //条件选择器
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            statusId = statusOptions.optJSONObject(options1).optString("id");
            statusText.setText(statusOptions.optJSONObject(options1).optString("name"));
            refreshView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> list = new ArrayList<>();
        if(statusOptions != null) {
            for (int i = 0; i < statusOptions.length(); i++) {
                list.add(statusOptions.optJSONObject(i).optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }
}
