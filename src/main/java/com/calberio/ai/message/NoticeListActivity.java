package com.calberio.ai.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.attendance.StudentProfileActivity;
import com.calberio.ai.widget.CustomReplyTimeView;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.TabBarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListActivity extends BaseActivity {

    private TabBarView tabBar;
    private String[] tabNames;
    private ListView leftListView;
    private ListView rightListView;

    private BaseAdapter leftAdapter;
    private BaseAdapter rightAdapter;
    private JSONArray leftData;
    private JSONArray rightData;
    private int dataType;
    private int replyCount;
    private int unreadCount;
    private ArrayList<String> selectedUserIds;
    private boolean replied;
    private JSONObject sourceJson;

    /**
     * Maps the send_teacher, send_parent and send_student flags of the last parsed response to an
     * entry of identify_select_names. All three set gives 0, parent only 1, student only 2,
     * teacher only 3. Any other mix, or no response yet, gives an empty string and the label is
     * hidden.
     */
    public String getIdentifyName() {
        if (sourceJson == null) return "";
        int senTeacher = sourceJson.optInt("send_teacher");
        int senParent = sourceJson.optInt("send_parent");
        int senStudent = sourceJson.optInt("send_student");
        int postion = -1;
        if (senTeacher == 1 && senParent == 1 && senStudent == 1) {
            //全选
            postion = 0;
        }
        if (senTeacher == 1 && senParent != 1 && senStudent != 1) {
            //仅老师
            postion = 3;
        }
        if (senTeacher != 1 && senParent == 1 && senStudent != 1) {
            //仅家长
            postion = 1;
        }
        if (senTeacher != 1 && senParent != 1 && senStudent == 1) {
            //仅学生
            postion = 2;
        }
        String tag = "";
        if (postion != -1) {
            String[] identitys = getResources().getStringArray(R.array.identify_select_names);
            tag = identitys[postion];
        }
        return tag;

    }


    /**
     * An inner class, so it can read and change the activity's rightData. Every check helper here
     * works on the right list's rows, whichever list the holder was bound for.
     */
    class ListItemHolder extends BaseCellHolder {


        public static final int TYPE_GROUP = 0;
        public static final int TYPE_CLASS = 1;
        public static final int TYPE_USER = 2;
        private int viewType;

        public ListItemHolder(Context context, int id) {
            super(context, id);
        }

        public void setUsersCheckedByClass(int class_id, boolean b) {
            if (selectedUserIds == null) selectedUserIds = new ArrayList<>();
            if (rightData == null || rightData.length() == 0) return;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject item = rightData.optJSONObject(i);
                int classid = item.optInt("class_id");
                if (classid == class_id && item.optInt("type") == TYPE_USER) {
                    try {
                        item.put("check", b);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Checks or unchecks every user row and class row in the group. Class rows also pass
         * through setUsersCheckedByClass, which matches on class_id across the whole list.
         */
        public void setGroupChecked(int currentGroupId, boolean b) {
            if (selectedUserIds == null) selectedUserIds = new ArrayList<>();
            if (rightData == null || rightData.length() == 0) return;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject item = rightData.optJSONObject(i);
                if (item != null && item.optInt("groupid") == currentGroupId && item.optInt("type") == TYPE_USER) {
                    try {
                        item.put("check", b);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (item != null && item.optInt("groupid") == currentGroupId && item.optInt("type") == TYPE_CLASS) {
                    setUsersCheckedByClass(item.optInt("class_id"), b);
                    try {
                        item.put("check", b);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        }


        public int getViewType() {
            return viewType;
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        /**
         * A group row is checked exactly when all its user rows are. A group with no users counts
         * as fully checked, since 0 equals 0. If several group rows match, the last one is used.
         * Returns false when no group row exists.
         */
        public boolean syncGroupCheckState(int group_id) {
            boolean allChecked = false;
            if (rightData == null || rightData.length() == 0) return allChecked;
            int total_user_num = 0;
            int total_checked_num = 0;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject child = rightData.optJSONObject(i);
                if (child != null && child.optInt("groupid") == group_id && child.optInt("type") == TYPE_USER) {

                    total_user_num++;
                    if (child.optBoolean("check")) {
                        total_checked_num++;
                    }
                }
            }

            JSONObject groupNode = null;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject jsonObject = rightData.optJSONObject(i);
                if (jsonObject == null || jsonObject.optInt("type") != TYPE_GROUP
                        || jsonObject.optInt("groupid") != group_id) {
                    continue;
                }
                groupNode = jsonObject;
            }

            if (groupNode == null) return false;

            if (total_checked_num == total_user_num) {
                try {
                    groupNode.put("check", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (total_checked_num != total_user_num) {
                try {
                    groupNode.put("check", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            if (total_checked_num == rightData.length()) {
                allChecked = true;
            } else {
                allChecked = false;
            }

            return allChecked;
        }

        /**
         * Same rule as for groups, keyed on class_id: the class row is checked only when every
         * user row with that class_id is checked. Nothing changes if there is no class row.
         */
        public void syncClassCheckState(int classId) {
            if (rightData == null || rightData.length() == 0) return;
            int total_user_num = 0;
            int total_checked_num = 0;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject child = rightData.optJSONObject(i);
                if (child != null && child.optInt("class_id") == classId && child.optInt("type") == TYPE_USER) {

                    total_user_num++;
                    if (child.optBoolean("check")) {
                        total_checked_num++;
                    }
                }
            }

            JSONObject classItem = null;
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject jsonObject = rightData.optJSONObject(i);
                if (jsonObject == null || jsonObject.optInt("type") != TYPE_CLASS
                        || jsonObject.optInt("class_id") != classId) {
                    continue;
                }
                classItem = jsonObject;
            }
            if (classItem != null) {
                if (total_checked_num == total_user_num) {
                    try {
                        classItem.put("check", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (total_checked_num != total_user_num) {
                    try {
                        classItem.put("check", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        public void bindItem(JSONObject data, boolean canSelect) {
            if (data == null)
                return;
            if (viewType == ListItemHolder.TYPE_GROUP) {
                itemView.setOnClickListener(null);
                TextView title = (TextView) itemView.findViewById(R.id.category_title);
                title.setText(data.optString("name"));
                if (canSelect) {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
                    View check = itemView.findViewById(R.id.check);
                    check.setBackgroundResource(data.optBoolean("check") ? R.drawable.form_check_on : R.drawable.form_check_off);
                } else {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.GONE);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Left-list rows are bound with canSelect false, so tapping their group
                        // row does nothing.
                        if (!canSelect) return;
                        try {
                            data.put("check", !data.optBoolean("check"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reads the flag back after toggling, so the children follow the group's
                        // new state.
                        setGroupChecked(data.optInt("groupid"), data.optBoolean("check"));
                        rightAdapter.notifyDataSetChanged();
                    }
                });
                TextView identify_tv = (TextView) itemView.findViewById(R.id.identify_tv);
                identify_tv.setBackground(DrawableUtils.createRoundRectDrawable(context, 3, Color.parseColor("#E6F7FF"), Color.parseColor("#91D5FF"), 3));
                String identName = getIdentifyName();
                if (!TextUtils.isEmpty(identName)) {
                    identify_tv.setText(identName);
                    identify_tv.setVisibility(View.VISIBLE);
                } else {
                    identify_tv.setVisibility(View.GONE);
                }

            } else if (viewType == ListItemHolder.TYPE_CLASS) {
                itemView.setOnClickListener(null);
                TextView title = (TextView) itemView.findViewById(R.id.category_title);
                title.setText(data.optString("name"));
                if (canSelect) {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
                    View check = itemView.findViewById(R.id.check);
                    check.setBackgroundResource(data.optBoolean("check") ? R.drawable.form_check_on : R.drawable.form_check_off);
                } else {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.GONE);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!canSelect) return;
                        try {
                            data.put("check", !data.optBoolean("check"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // After a class changes, its group is recomputed: ticking the last
                        // unchecked class in a group makes the group checked.
                        setUsersCheckedByClass(data.optInt("class_id"), data.optBoolean("check"));
                        syncGroupCheckState(data.optInt("groupid"));
                        rightAdapter.notifyDataSetChanged();

                    }
                });

                itemView.findViewById(R.id.identify_tv).setVisibility(View.GONE);

            } else if (viewType == ListItemHolder.TYPE_USER) {

                if (canSelect) {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.VISIBLE);
                    View check = itemView.findViewById(R.id.check);
                    check.setBackgroundResource(data.optBoolean("check") ? R.drawable.form_check_on : R.drawable.form_check_off);
                } else {
                    itemView.findViewById(R.id.check_layout).setVisibility(View.GONE);
                }
                TextView amount_tv = (TextView) itemView.findViewById(R.id.amount_tv);
                // has_pay 1 colours the amount green and 2 colours it red. Other values set no
                // colour. A non-empty amount such as "12.5" shows as "$12.5".
                if (data.optInt("has_pay") == 1) {
                    amount_tv.setTextColor(Color.GREEN);
                }
                if (data.optInt("has_pay") == 2) {
                    amount_tv.setTextColor(Color.RED);
                }
                if (!TextUtils.isEmpty(data.optString("amount"))) {
                    amount_tv.setText("$" + data.optString("amount"));
                } else {
                    amount_tv.setText("");
                }
                TextView replyBtn = (TextView) itemView.findViewById(R.id.reply_btn);
                // The reply button appears only on right-list rows (isReply true), and only when
                // dataType is 1 and the screen was opened with isReplied.
                if (data.optBoolean("isReply") && dataType == 1 && getIntent().getBooleanExtra("isReplied", false)) {
                    replyBtn.setVisibility(View.VISIBLE);
                    replyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, NoticeReplyActivity.class);
                            intent.putExtra("user_name", data.optString("user_name"));
                            intent.putExtra("student_id", data.optString("user_id"));
                            intent.putExtra("notice_student_id", data.optString("notice_student_id"));
                            // Request code 1005 is handled in onActivityResult, which reloads both
                            // lists on RESULT_OK.
                            startActivityForResult(intent, 1005);
                        }
                    });
                } else {
                    replyBtn.setVisibility(View.GONE);
                }

                TextView username = (TextView) itemView.findViewById(R.id.user_name);
                username.setText(data.optString("user_name"));
                TextView classno = (TextView) itemView.findViewById(R.id.class_no);
                classno.setText(data.optString("classno"));
                LinearLayout timeView = (LinearLayout) itemView.findViewById(R.id.time_view);
                JSONArray times = data.optJSONArray("types");
                if (times != null && times.length() > 0) {
                    // Cleared in both branches because the row may be recycled and still hold the
                    // previous user's reply time view.
                    timeView.removeAllViews();
                    CustomReplyTimeView replyTimeView = new CustomReplyTimeView(context);
                    replyTimeView.setData(data);
                    timeView.addView(replyTimeView);
                } else {
                    timeView.removeAllViews();
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without selection, a tap only leads somewhere when userType is 1. If any
                        // entry in "types" has type 1, the tap opens the reply screen in reply
                        // mode and otherwise does nothing. The student profile is reached only
                        // when no entry has type 1.
                        if (!canSelect) {
                            if (NoticeListActivity.this.userType == 1 && times != null && times.length() > 0) {
                                for (int i = 0; i < times.length(); i++) {
                                    JSONObject item = times.optJSONObject(i);
                                    if (item != null && item.optInt("type") == 1) {
                                        try {
                                            // "name" is filled from user_name before either screen
                                            // opens. The whole row is passed on as JSON to the
                                            // profile screen.
                                            data.put("name", data.optString("user_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (dataType == 1 && getIntent().getBooleanExtra("isReplied", false)) {
                                            Intent intent = new Intent(context, NoticeReplyActivity.class);
                                            intent.putExtra("user_name", data.optString("user_name"));
                                            intent.putExtra("student_id", data.optString("user_id"));
                                            intent.putExtra("notice_student_id", data.optString("notice_student_id"));
                                            startActivityForResult(intent, 1005);
                                            return;
                                        }

                                        return;
                                    }
                                }
                                try {
                                    data.put("name", data.optString("user_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (dataType == 1 && getIntent().getBooleanExtra("isReplied", false)) {
                                    Intent intent = new Intent(context, NoticeReplyActivity.class);
                                    intent.putExtra("user_name", data.optString("user_name"));
                                    intent.putExtra("student_id", data.optString("user_id"));
                                    intent.putExtra("notice_student_id", data.optString("notice_student_id"));
                                    startActivityForResult(intent, 1005);
                                    return;
                                }

                                Intent intent = StudentProfileActivity.createIntent(context, data.toString(), data.optString("user_id"), 0);
                                startActivity(intent);
                            }
                            return;
                        }
                        try {
                            data.put("check", !data.optBoolean("check"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Both parent rows are recomputed after a single user toggles. The whole
                        // list is redrawn because their check icons may change too.
                        syncGroupCheckState(data.optInt("groupid"));
                        syncClassCheckState(data.optInt("class_id"));
                        rightAdapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    protected void initLeftList() {
        leftListView = (ListView) findViewById(R.id.leftListView);
        leftAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                if (leftData == null) {
                    return 0;
                }
                return leftData.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject data = leftData.optJSONObject(position);
                if (data == null) return convertView;

                int viewType = data.optInt("type");
                if (viewType == ListItemHolder.TYPE_GROUP) {
                    // A recycled view is reused only if its holder has the same row type. Group
                    // and class rows share a layout but keep separate types, so they are never
                    // mixed.
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_GROUP) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_category).getItemView();
                    }

                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_GROUP);

                } else if (viewType == ListItemHolder.TYPE_CLASS) {
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_CLASS) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_category).getItemView();
                    }

                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_CLASS);

                } else if (viewType == ListItemHolder.TYPE_USER) {
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_USER) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_content).getItemView();
                    }
                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_USER);
                }
                ((ListItemHolder) convertView.getTag()).bindItem(data, false);
                return convertView;
            }


        };

        leftListView.setAdapter(leftAdapter);
    }


    protected void initRightList() {
        rightListView = (ListView) findViewById(R.id.rightListView);
        rightAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                if (rightData == null) {
                    return 0;
                }
                return rightData.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject data = rightData.optJSONObject(position);
                if (data == null) return convertView;

                int viewType = data.optInt("type");
                if (viewType == ListItemHolder.TYPE_GROUP) {
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_GROUP) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_category).getItemView();
                    }

                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_GROUP);

                } else if (viewType == ListItemHolder.TYPE_CLASS) {
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_CLASS) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_category).getItemView();
                    }

                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_CLASS);

                } else if (viewType == ListItemHolder.TYPE_USER) {
                    if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != ListItemHolder.TYPE_USER) {
                        convertView = new ListItemHolder(NoticeListActivity.this, R.layout.item_notice_reply_content).getItemView();
                    }
                    ((ListItemHolder) convertView.getTag()).setViewType(ListItemHolder.TYPE_USER);
                }
                ((ListItemHolder) convertView.getTag()).bindItem(data, replied);
                return convertView;

            }


        };

        rightListView.setAdapter(rightAdapter);
    }


    protected void initTabs() {

        findViewById(R.id.navbar_tabbar).setVisibility(View.VISIBLE);
        // Only dataType 1 opened with isReplied uses the reply tab names. Types 2 and 3, and
        // dataType 1 without isReplied, use the check names.
        switch (dataType) {
            case 1:
                if (getIntent().getBooleanExtra("isReplied", false)) {
                    tabNames = getResources().getStringArray(R.array.notice_tabbar_reply);
                } else {
                    tabNames = getResources().getStringArray(R.array.notice_tabbar_check);
                }
                break;
            case 2:
                tabNames = getResources().getStringArray(R.array.notice_tabbar_check);
                break;
            case 3:
                tabNames = getResources().getStringArray(R.array.notice_tabbar_check);
                break;
        }


        replyCount = getIntent().getIntExtra("replyNum", 0);
        // Starting counts before any response arrives: 30 sent and 12 replied show 12 on the first
        // tab and 18 on the second. buildSchoolItems later replaces both.
        unreadCount = getIntent().getIntExtra("sendNum", 0) - replyCount;
        tabBar = (TabBarView) findViewById(R.id.navbar_tabbar);
        tabBar.setBackgroundResource(R.drawable.navbar_tab_blue_select);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onTabStateChanged(View v, boolean isExpand) {

            }

            @Override
            public View getNormalView(int index, View convertView) {
                if (convertView == null) {
                    convertView = new TextView(NoticeListActivity.this);
                }
                TextView tab = (TextView) convertView;
                tab.setBackgroundColor(Color.rgb(0, 192, 203));

                tab.setBackgroundColor(Color.TRANSPARENT);
                tab.setTextColor(Color.parseColor("#4A90E2"));
                tab.setGravity(Gravity.CENTER);
                tab.setTextSize(13.5f);
                // Tab 0 always shows replyCount and any other tab shows unreadCount.
                // updateTabTitle uses the same rule.
                if (index == 0) {
                    tab.setText(tabNames[index] + "(" + replyCount + ")");
                } else {
                    tab.setText(tabNames[index] + "(" + unreadCount + ")");
                }
                return tab;
            }

            @Override
            public View getSelectedView(int index, View convertView) {
                if (convertView == null) {
                    convertView = new TextView(NoticeListActivity.this);
                }

                TextView tab = (TextView) convertView;
                tab.setBackgroundColor(Color.TRANSPARENT);
                tab.setTextColor(Color.WHITE);
                tab.setGravity(Gravity.CENTER);
                tab.setTextSize(13.5f);
                if (index == 0) {
                    tab.setBackgroundResource(R.drawable.bg_tabbar_pink_left);
                    tab.setText(tabNames[index] + "(" + replyCount + ")");
                } else {
                    tab.setBackgroundResource(R.drawable.bg_tabbar_pink_right);
                    tab.setText(tabNames[index] + "(" + unreadCount + ")");
                }
                return tab;
            }

            @Override
            public int getCount() {
                return tabNames.length;
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    leftListView.setVisibility(View.VISIBLE);
                    rightListView.setVisibility(View.GONE);
                    findViewById(R.id.navbar_top_right_text).setVisibility(View.GONE);
                } else {
                    // The top-right send button is shown only on the second tab, and only in reply
                    // mode.
                    if (replied) {
                        findViewById(R.id.navbar_top_right_text).setVisibility(View.VISIBLE);
                    }
                    leftListView.setVisibility(View.GONE);
                    rightListView.setVisibility(View.VISIBLE);
                    // The second list is fetched once, on the first visit to its tab. Later visits
                    // reuse rightData until onActivityResult reloads it.
                    if (rightData == null) {
                        // Loading dialog id 1000 is removed at the start of onResult2, on success
                        // or error.
                        showLoading(DIALOG_LOADING);
                        RequestParams.getInstance(NoticeListActivity.this).startTask(RequestParams.buildAgendaScUserListNoReplyParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 2), NoticeListActivity.this);
                    }
                }
            }
        });

        // The list views must exist before this, since the selection listener shows and hides
        // them.
        tabBar.selectTab(0);
    }

    public void updateTabTitle(int index) {
        // Assumes the tab views are the tab bar's direct children, in tab order.
        TextView tv = (TextView) tabBar.getChildAt(index);
        tv.setText(tabNames[index] + "(" + (index == 0 ? replyCount : unreadCount) + ")");
    }

    @Override
    public void onResult2(TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            // Only the two list tasks named here offer a retry dialog, which reloads the list of
            // the tab being shown. Other errors pass their message to openNoticeLink.
            if (taskType == TaskType.TaskType_AgendaUserList || taskType == TaskType.TaskType_AgendaUserListNoReply) {
                new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.load_fail)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading(DIALOG_LOADING);
                        if (tabBar.getCurrentPosition() == 0) {
                            RequestParams.getInstance(NoticeListActivity.this).startTask(RequestParams.buildAgendaUserListParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 1), NoticeListActivity.this);
                        } else {
                            RequestParams.getInstance(NoticeListActivity.this).startTask(RequestParams.buildAgendaUserListNoReplyParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 2), NoticeListActivity.this);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

            } else {
                Error error = (Error) obj;
                openNoticeLink(error.getMessage());
            }
            return;
        }
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType) {
            case TaskType_AgendaScUserList:
                if (json != null) {
                    // The response's counts are applied inside buildSchoolItems, which refreshes
                    // both titles again.
                    updateTabTitle(0);
                    leftData = buildSchoolItems(json, true);
                    leftAdapter.notifyDataSetChanged();
                }
                break;

            case TaskType_AgendaScUserListNoReply:
                if (json != null) {
                    updateTabTitle(1);
                    rightData = buildSchoolItems(json, false);
                    rightAdapter.notifyDataSetChanged();
                }
                break;
        }


    }

    /**
     * Flattens the "groups" → "school_class_groups" → "users" tree into one list of rows in
     * display order: a group row, then for each class its class row followed by that class's user
     * rows. Group and class rows are new objects. User rows are the response's own objects,
     * changed in place, so later "check" toggles also show up in the response held in sourceJson.
     */
    private JSONArray buildSchoolItems(JSONObject data, boolean isReply) {
        // Set before the null check, so a null response clears sourceJson and getIdentifyName then
        // returns an empty tag.
        sourceJson = data;
        JSONArray array = new JSONArray();
        if (data == null)
            return array;
        JSONArray schools = data.optJSONArray("groups");
        if (schools != null && schools.length() > 0) {
            int total = 0;
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.optJSONObject(i);
                if (school == null) continue;
                JSONObject object = new JSONObject();
                try {
                    object.put("type", ListItemHolder.TYPE_GROUP);
                    object.put("name", school.optString("name"));
                    // groupid is the group's index in "groups", not a server id. Every class and
                    // user row of that group gets the same index, and the check helpers join rows
                    // on it.
                    object.put("groupid", i);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray classes = school.optJSONArray("school_class_groups");
                if (classes == null || classes.length() <= 0) {
                    try {
                        object.put("name", school.optString("name") + "(0)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                int num = 0;
                for (int j = 0; j < classes.length(); j++) {

                    JSONObject cls = classes.optJSONObject(j);
                    JSONObject clsObj = new JSONObject();
                    try {
                        clsObj.put("type", ListItemHolder.TYPE_CLASS);
                        clsObj.put("name", cls.optString("name"));
                        clsObj.put("groupid", i);
                        // The id is stored as a string, and user rows keep the server's class_id.
                        // The check helpers read both with optInt, which parses numeric strings,
                        // so "12" and 12 match.
                        clsObj.put("class_id", cls.optString("id"));
                        clsObj.put("sort_id", "sort_id");
                        array.put(clsObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray users = cls.optJSONArray("users");
                    if (users == null || users.length() <= 0) {


                        try {
                            clsObj.put("name", cls.optString("name") + "(0)");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // A class label shows its own user count, so a class with 4 users becomes
                    // "name(4)". A class with no users gets "(0)" and no user rows.
                    num = users.length();
                    total = total + users.length();

                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);

                        // The flag is the reverse of the argument. Rows built for the left list
                        // get isReply false and rows for the right list get true, which is what
                        // lets bindItem show the reply button only on right-hand rows.
                        if (isReply) {

                            try {
                                user.put("isReply", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                user.put("isReply", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            user.put("type", ListItemHolder.TYPE_USER);
                            user.put("groupid", i);
                            array.put(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        clsObj.put("name", cls.optString("name") + "(" + num + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (isReply) {
                    replyCount = total;
                } else {
                    unreadCount = total;
                }
                try {
                    object.put("name", school.optString("name") + "(" + total + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // Whatever the loop counted, the tab counts end up as the response's read_num and
        // un_read_num, and a missing key gives 0. Both titles are refreshed because one response
        // sets both counts.
        replyCount = data.optInt("read_num");
        unreadCount = data.optInt("un_read_num");
        updateTabTitle(0);
        updateTabTitle(1);

        return array;
    }


    /**
     * Each group label counts the users' "types" entries rather than the users: two users with 2
     * and 1 entries give "(3)". The tab counts are taken from these totals only outside reply
     * mode.
     */
    private JSONArray buildGroupItems(JSONObject data, boolean isReply) {
        JSONArray array = new JSONArray();
        if (data == null) return array;
        JSONArray schools = data.optJSONArray("groups");

        if (schools != null) {
            int total = 0;
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.optJSONObject(i);
                if (school == null) continue;
                JSONObject object = new JSONObject();
                try {
                    object.put("type", ListItemHolder.TYPE_GROUP);
                    object.put("name", school.optString("name"));
                    object.put("groupid", i);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray users = school.optJSONArray("users");
                if (users != null && users.length() > 0) {
                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);
                        if (user == null) continue;
                        JSONArray types = user.optJSONArray("types");
                        if (types != null && types.length() > 0) {
                            total = total + types.length();
                        }
                    }

                    try {
                        object.put("name", school.optString("name") + "(" + total + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);
                        try {
                            user.put("type", ListItemHolder.TYPE_USER);
                            user.put("groupid", i);
                            array.put(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        object.put("name", school.optString("name") + "(0)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (dataType != 1 || !getIntent().getBooleanExtra("isReplied", false)) {
                    if (isReply) {
                        replyCount = total;
                    } else {
                        unreadCount = total;
                    }
                }
            }

        }
        return array;
    }


    /**
     * Produces the same group rows, user rows and labels as buildGroupItems. Only group and user
     * rows come out.
     */
    private JSONArray buildGroupItemsWithClasses(JSONObject data, boolean isReply) {
        JSONArray array = new JSONArray();
        if (data == null) return array;
        JSONArray schools = data.optJSONArray("groups");

        if (schools != null) {
            int total = 0;
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.optJSONObject(i);
                if (school == null) continue;
                JSONObject object = new JSONObject();
                try {
                    object.put("type", ListItemHolder.TYPE_GROUP);
                    object.put("name", school.optString("name"));
                    object.put("groupid", i);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray users = school.optJSONArray("users");
                if (users != null && users.length() > 0) {
                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);
                        if (user == null) continue;
                        JSONArray types = user.optJSONArray("types");
                        if (types != null && types.length() > 0) {
                            total = total + types.length();
                        }
                    }

                    try {
                        object.put("name", school.optString("name") + "(" + total + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // the class list is never filled, so no class entries come out of this loop
                    JSONArray classes = new JSONArray();
                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);
                        String classId = user.optString("class_id");
                        String classNo = user.optString("classno");
                        for (int c = 0; c < classes.length(); c++) {
                            if (!classes.optJSONObject(c).optString("class_id").equals(classId)) {
                                JSONObject cls = new JSONObject();
                                try {
                                    cls.put("class_id", classId);
                                    cls.put("classno", classNo);
                                    cls.put("groupid", i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.optJSONObject(u);
                        try {
                            user.put("type", ListItemHolder.TYPE_USER);
                            user.put("groupid", i);
                            array.put(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        object.put("name", school.optString("name") + "(0)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (dataType != 1 || !getIntent().getBooleanExtra("isReplied", false)) {
                    if (isReply) {
                        replyCount = total;
                    } else {
                        unreadCount = total;
                    }
                }
            }

        }
        return array;
    }


    protected void initView() {
        TextView text_view = (TextView) findViewById(R.id.navbar_top_right_text);
        // The top-right text gets its label only for dataType 1. Its visibility is set per tab in
        // initTabs.
        if (dataType == 1) {
            text_view.setText(getString(R.string.notice_send_notic));
            text_view.setTextColor(Color.parseColor("#4A90E2"));
        }
        // Both lists are set up before initTabs, whose listener shows, hides and loads them.
        initLeftList();
        initRightList();
        initTabs();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a reply is sent, both lists are reloaded and the view returns to the first tab.
        // rightData is replaced when the second response arrives.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            tabBar.selectTab(0);
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(RequestParams.buildAgendaScUserListParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 1), this);
            RequestParams.getInstance(this).startTask(RequestParams.buildAgendaScUserListNoReplyParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 2), this);
        }

    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    /**
     * Reads dataType and replied before initView, because the tab names, the top-right label and
     * which rows can be selected all depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_reply_list);
        dataType = getIntent().getIntExtra("dataType", 0);
        if (dataType == 1 && getIntent().getBooleanExtra("isReplied", false)) {
            replied = true;
        }
        initView();
        // load data
        showLoading(DIALOG_LOADING);
        // Only the left list is loaded here. The right list waits until its tab is first shown.
        RequestParams.getInstance(this).startTask(RequestParams.buildAgendaScUserListParams(dataType, "" + getIntent().getIntExtra("dataId", 0), 1), this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestParams.getInstance(this).setChannel(null);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    /**
     * Opens AddNewMessageActivity with the user_ids of the user rows checked in the right list.
     * With none checked, a toast is shown and nothing opens.
     */
    public void onRightTextClick(View v) {

        int groupsId = getIntent().getIntExtra("groups_id", 0);


        if (selectedUserIds == null) {
            selectedUserIds = new ArrayList<>();
        } else {
            // Rebuilt on every click, so earlier selections don't carry over.
            selectedUserIds.clear();
        }
        if (rightData != null && rightData.length() > 0) {
            for (int i = 0; i < rightData.length(); i++) {
                JSONObject object = rightData.optJSONObject(i);
                if (object.optBoolean("check") && object.optInt("type") == ListItemHolder.TYPE_USER) {
                    selectedUserIds.add((object.optString("user_id")));
                }
            }
        }
        if (selectedUserIds == null || selectedUserIds.size() == 0) {
            Toast.makeText(this, getString(R.string.notice_select_user), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddNewMessageActivity.class);

        intent.putExtra("groups_id", groupsId);
        intent.putExtra("userIds", selectedUserIds);
        intent.putExtra("sendRemind", true);
        intent.putExtra("dataId", getIntent().getIntExtra("dataId", 0));
        startActivity(intent);

    }


}
