/*
 * Runs the user selection screen. It loads a tree of groups, or a school list in linkSchool mode,
 * seeds the Selector singleton with it, and shows it in two lists that share that singleton's
 * state. The top tab bar switches between the left list and the right list. The left list holds
 * all groups, filtered by the search box and by the identity tab bar. The right list is rebuilt
 * from whatever holds a selection, with a footer of users picked through search. Leaving through
 * the confirm text or the back button packs the selection into the result Intent and finishes.
 */
package com.calberio.ai.message;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Select;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.bean.User;
import com.calberio.ai.widget.CustomFormCheckView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.StaticListView;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择用户界面
 * 注意：全局缓存上次选择用户
 * setResult：  result：User，Select
 */
public class SelectUserActivity extends BaseActivity {

    /**
     * Pressing this back button returns the same result as confirm, so the current selection is
     * delivered rather than cancelled.
     */
    @Override
    public void onBtnBackClick(View v) {
        onRightTextClick(v);
    }

    /**
     * 选中用户信息：需要   user数组   .
     */
    public void onRightTextClick(View v) {
        //选中的用户
        ArrayList<Select> lstSelect = Selector.getInstance().getSelecterList();

        // codes gets one entry per fully selected node. arrayList gets the ids of individually
        // picked users whose groups are not fully selected. The identity tab filters both.
        JSONArray codes = new JSONArray();
        ArrayList<String> arrayList = new ArrayList<String>();


        ArrayList<User> selectedUsers = Selector.getInstance().getUserList();
        final int type = getIntent().getIntExtra("type", 0);
        int userCount = 0;
        // position is the identity tab. 0 keeps every node and user, 1 or 2 keep user type 2, and
        // 3 keeps user type 1. The same mapping drives both loops and collectSelected.
        int position = identifyTabBar.getCurrentPosition();
        for (Select selectR : lstSelect) {
            // Users whose group is fully selected are removed from selectedUsers first, so they
            // are not listed again as separate ids next to that group.
            SelectUserActivity.this.removeSelectedUsers(selectR, selectedUsers);
            // groupMemberSelect sums selectNum over top-level nodes only, and stays 0 when the
            // type extra is 1. Example: on identity tab 3 with nodes of user type 1 and 2 holding
            // 4 and 6, the count is 4.
            if (type != 1 && selectR.selectNum > 0) {
                if (position == 0) {
                    userCount += selectR.selectNum;
                } else if (position == 1 || position == 2) {
                    if (selectR.userType == 2) {
                        userCount += selectR.selectNum;
                    }
                } else if (position == 3) {
                    if (selectR.userType == 1) {
                        userCount += selectR.selectNum;
                    }
                }
            }
        }


        for (User user : selectedUsers) {
            if (position == 0) {
                arrayList.add(user.userId + "");
            } else if (position == 1 || position == 2) {
                if (user.userType == 2) {
                    arrayList.add(user.userId + "");
                }
            } else if (position == 3) {
                if (user.userType == 1) {
                    arrayList.add(user.userId + "");
                }
            }
        }

        collectSelected(codes, arrayList, lstSelect, position);


        Intent i = new Intent();
        i.putExtra("codes", codes.toString());//保存选择的成员
        i.putStringArrayListExtra("userIds", arrayList);//保存选择的成员
        i.putExtra("groupMemberSelect", userCount);
        // Positions above 100 are reported as 0. This value matches the identifyIndex extra the
        // screen reads to pick its starting identity tab.
        if (identifyTabBar.getCurrentPosition() > 100) {
            i.putExtra("identifyIndex", 0);
        } else {
            i.putExtra("identifyIndex", identifyTabBar.getCurrentPosition());
        }


        // In linkSchool mode the ids of fully selected top-level entries are also returned. A node
        // with num 0 and selectNum 0 counts as fully selected here.
        if (linkSchool) {
            ArrayList<String> arr = new ArrayList<String>();
            for (Select s : lstSelect) {
                if (s.num == s.selectNum)
                    arr.add(s.id + "");
            }
            i.putExtra("schoolIds", arr);
        }

        System.out.println("====userIds>" + arrayList);
        System.out.println("====codes>" + codes);
        //codes:  arry of {type, id}
        //userIds: list
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Top tab bar: position 0 shows the left list, position 1 the right list.
     */
    private TabBarView touchTabBar;

    /**
     * Users picked through search, taken from Selector and shown in the right list's footer.
     */
    private JSONArray searchUsers;

    /**
     * Group id from the launching Intent. It is sent with the groups-layers request and passed to
     * the search screen.
     */
    private int groupsId;

    /**
     * Builds the top tab bar from select_user_tabbar_name. Selecting a tab swaps which list is
     * visible and recomputes that list's data. initView calls this after initLeftList and
     * initRightList, so the adapters the listener notifies already exist.
     */
    protected void initNavTabs() {
        findViewById(R.id.navbar_tabbar).setVisibility(View.VISIBLE);
        tabNames = getResources().getStringArray(R.array.select_user_tabbar_name);
        touchTabBar = (TabBarView) findViewById(R.id.navbar_tabbar);
        touchTabBar.setBackgroundResource(R.drawable.navbar_tab_blue_select);
        touchTabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public void onTabStateChanged(View itemview, boolean selected) {
            }

            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public View getNormalView(int position, View itemview) {
                TextView tv = itemview == null ? new TextView(SelectUserActivity.this) : (TextView) itemview;
                tv.setBackgroundColor(Color.rgb(0, 192, 203));
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.rgb(74, 144, 226));
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(15.0f);
                tv.setText(tabNames[position]);
                return tv;
            }

            @Override
            public View getSelectedView(int position, View itemview) {
                if (itemview == null) {
                    itemview = new TextView(SelectUserActivity.this);
                }
                TextView tv = (TextView) itemview;
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(15.0f);
                tv.setText(tabNames[position]);
                // Only the first two tabs get a shaped selected background, matching the two
                // positions the selection listener handles.
                if (position == 0) {
                    tv.setBackgroundResource(R.drawable.bg_tabbar_blue_left);
                } else if (position == 1) {
                    tv.setBackgroundResource(R.drawable.bg_tabbar_blue_right);
                }
                return itemview;
            }
        });
        final EditText searchText = (EditText) findViewById(R.id.search_text);
        touchTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0: {
                        leftListView.setVisibility(View.VISIBLE);
                        rightListView.setVisibility(View.GONE);
                        // The current search text is reapplied, so the left list matches the box
                        // after switching back.
                        leftDisplayData = filterCates(searchText.getText().toString().trim());
                        leftAdapter.notifyDataSetChanged();
                        // The identity tabs can be changed only while the left list is shown; case
                        // 1 disables them.
                        if (identifyTabBar != null) {
                            identifyTabBar.setSelectAble(true);
                        }

                    }
                    break;
                    case 1: {
                        rightListView.setVisibility(View.VISIBLE);
                        leftListView.setVisibility(View.GONE);
                        // The right list is rebuilt from Selector on every switch and shown
                        // unfiltered, even if the box holds text.
                        rightSourceData = buildSelectedCates();
                        rightDisplayData = filterRightCates(null);
                        String uType = "";
                        // leftDisplayData is recomputed here too. In linkSchool mode it uses the
                        // search text; otherwise it uses the identity tab's user type. Identity
                        // tab 0 gives an empty type, which getUsersByType matches only to entries
                        // whose user_type is missing or empty.
                        if (getIntent().getBooleanExtra("linkSchool", false)) {
                            String key = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                            leftDisplayData = filterCates(key);
                        } else {
                            int tabPosition = identifyTabBar.getCurrentPosition();

                            if (tabPosition == 1 || tabPosition == 2) {
                                uType = "" + 2;
                            } else if (tabPosition == 3) {
                                uType = "" + 1;
                            }
                            leftDisplayData = getUsersByType(uType);
                        }

                        rightAdapter.notifyDataSetChanged();
                        if (identifyTabBar != null) {
                            identifyTabBar.setSelectAble(false);
                        }

                    }
                    break;
                }
            }
        });
        touchTabBar.selectTab(0);
    }

    private EditText searchEdit;

    private String[] tabNames;
    BaseAdapter leftAdapter, rightAdapter;
    private ListView leftListView, rightListView;
    private BaseAdapter footAdapter;
    /**
     * Loaded top-level entries, each holding a "cates" array. All left-side filtering and
     * buildSelectedCates start from it.
     */
    private JSONArray identifyData;
    /**
     * What the left list shows: identifyData itself, a filtered copy, or null. LeftCategoryAdapter
     * reads it directly.
     */
    JSONArray leftDisplayData;
    /**
     * Categories trimmed to selected children by buildSelectedCates. rightDisplayData is this
     * array or a search-filtered copy of it, and RightCategoryAdapter reads it directly.
     */
    private JSONArray rightSourceData;
    JSONArray rightDisplayData;

    /**
     * Builds the footer for the right list. It holds a StaticListView of the entries in
     * searchUsers, each with a check box, and a title row on the first item that shows the total
     * count.
     */
    private View createFootView() {
        View footview = getLayoutInflater().inflate(R.layout.select_user_footview, null);
        StaticListView listView = (StaticListView) footview.findViewById(R.id.list_footview);
        footAdapter = new BaseListAdapter() {
            class FootViewHolder {
                CustomFormCheckView checkBox;
                TextView countText;
                LinearLayout container;
                CustomFormCheckView tabCheckBox;
            }

            @Override
            public int getCount() {

                return searchUsers == null ? 0 : searchUsers.length();

            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                FootViewHolder viewHolder = null;
                if (convertView == null) {
                    viewHolder = new FootViewHolder();
                    convertView = View.inflate(SelectUserActivity.this, R.layout.select_user_footview_item, null);
                    viewHolder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_right_text);
                    viewHolder.container = (LinearLayout) convertView.findViewById(R.id.ll_search_tab);
                    viewHolder.tabCheckBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck_tab);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (FootViewHolder) convertView.getTag();
                }
                final JSONObject item = searchUsers.optJSONObject(position);
                if (item != null) {
                    viewHolder.checkBox.setContent(SelectUserActivity.this, 0, item.optString("name"));
                    // Each footer row starts checked because searchUsers holds picked users.
                    viewHolder.checkBox.setCheck(true);
                    final FootViewHolder viewHolder1 = viewHolder;
                    viewHolder.checkBox.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {

                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onCheckChanged(boolean isCheck) {
                            // Unchecking removes the entry at this position from Selector's search
                            // list; checking puts the item back at that position. Either way the
                            // footer is redrawn afterwards.
                            if (!isCheck) {
                                viewHolder1.checkBox.setCheck(false);
                                Selector.getInstance().getSearchUser().remove(position);
                            } else {
                                viewHolder1.checkBox.setCheck(true);
                                try {
                                    Selector.getInstance().getSearchUser().put(position, item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            ((BaseListAdapter) footAdapter).notifyDataSetChanged();

                        }
                    });
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean b = viewHolder1.checkBox.isChecked();
                            viewHolder1.checkBox.setCheck(!b);
                        }
                    });
                    // Items whose is_free string is "1" show the free_version label in the right
                    // text; others hide it.
                    if (item.optString("is_free").equals("1")) {
                        viewHolder.countText.findViewById(R.id.tv_right_text).setVisibility(View.VISIBLE);
                        ((TextView) viewHolder.countText.findViewById(R.id.tv_right_text)).setText(R.string.free_version);
                    } else {
                        viewHolder.countText.findViewById(R.id.tv_right_text).setVisibility(View.GONE);
                    }


                }
                //首行显示标题与数量
                if (position == 0) {
                    viewHolder.container.setVisibility(View.VISIBLE);
                    viewHolder.tabCheckBox.setLeftIconVisibility(View.GONE);
                    viewHolder.tabCheckBox.setContent(
                            SelectUserActivity.this,
                            0,
                            getResources().getString(R.string.select_users)
                                    + "("
                                    + searchUsers.length() + ")");
                } else {
                    viewHolder.container.setVisibility(View.GONE);
                }

                return convertView;

            }

        };
        listView.setAdapter(footAdapter);

        return footview;
    }

    /**
     * Counts direct children with a nonzero selectNum; a null category gives 0. Example: children
     * at 0, 1 and 3 give 2. Grouped child rows use this for their count bars, and
     * buildSelectedCates uses it to decide which rows to keep.
     */
    public int countSelectedCates(Select category) {
        int value = 0;
        if (category != null && category.cates.size() > 0) {
            for (Select sl : category.cates) {
                if (sl != null && sl.selectNum != 0) {
                    value++;
                }
            }

        }
        return value;
    }

    /**
     * Returns null when nothing is loaded, and identifyData itself when the key is null or empty.
     * Otherwise it returns a new array with one copy per top-level entry, whose cates is cut to
     * the children whose name contains the key ignoring case. Top-level entries are kept even when
     * no child matches, and then show an empty nested list. Example: key "ab" keeps a child named
     * "Lab" but not "Lb".
     */
    protected JSONArray filterCates(String key) {
        if (identifyData == null || identifyData.length() == 0) {
            return null;
        }
        if (key == null || key.equalsIgnoreCase("")) {
            return identifyData;
        }
        JSONArray arry = new JSONArray();
        for (int i = 0; i < identifyData.length(); i++) {
            JSONObject object = identifyData.optJSONObject(i);
            if (object != null) {
                JSONArray cateArry = object.optJSONArray("cates");
                JSONArray searchData = new JSONArray();
                if (cateArry != null && cateArry.length() > 0) {
                    for (int j = 0; j < cateArry.length(); j++) {
                        JSONObject catObject = cateArry.optJSONObject(j);
                        if (catObject != null) {
                            String catName = catObject.optString("name");
                            // Comparing both the lower-cased and upper-cased forms makes the match
                            // ignore case.
                            if (catName.toLowerCase().contains(key.toLowerCase()) || catName.toUpperCase().contains(key.toUpperCase())) {
                                searchData.put(catObject);
                            }
                        }
                    }
                }
                try {
                    // The entry is copied through its JSON text, so replacing its cates leaves
                    // identifyData unchanged.
                    JSONObject cloneObject = new JSONObject(object.toString());
                    cloneObject.put("cates", searchData);
                    arry.put(cloneObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arry;
    }

    /**
     * Same filtering as filterCates, applied to rightSourceData. After a rebuild the right list
     * calls it with null, which returns rightSourceData itself.
     */
    protected JSONArray filterRightCates(String key) {
        if (rightSourceData == null || rightSourceData.length() == 0) {
            return null;
        }
        if (key == null || key.equalsIgnoreCase("")) {
            return rightSourceData;
        }
        JSONArray arry = new JSONArray();
        for (int i = 0; i < rightSourceData.length(); i++) {
            JSONObject object = rightSourceData.optJSONObject(i);
            if (object != null) {
                JSONArray cateArry = object.optJSONArray("cates");
                JSONArray searchData = new JSONArray();
                if (cateArry != null && cateArry.length() > 0) {
                    for (int j = 0; j < cateArry.length(); j++) {
                        JSONObject catObject = cateArry.optJSONObject(j);
                        if (catObject != null) {
                            String catName = catObject.optString("name");
                            if (catName.toLowerCase().contains(key.toLowerCase()) || catName.toUpperCase().contains(key.toUpperCase())) {
                                searchData.put(catObject);
                            }
                        }
                    }
                }
                try {
                    JSONObject cloneObject = new JSONObject(object.toString());
                    cloneObject.put("cates", searchData);
                    arry.put(cloneObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arry;
    }

    protected void initLeftList() {
        leftListView = (ListView) findViewById(R.id.leftListView);
        leftAdapter = new LeftCategoryAdapter(this);
        leftListView.setAdapter(leftAdapter);
    }

    /**
     * The footer is added before setAdapter; older Android versions accept ListView footers only
     * before the adapter is set.
     */
    protected void initRightList() {
        rightListView = (ListView) findViewById(R.id.rightListView);
        rightAdapter = new RightCategoryAdapter(this);
        rightListView.addFooterView(createFootView());
        rightListView.setAdapter(rightAdapter);
    }

    private TabBarView identifyTabBar;
    /**
     * Stays true until the identity listener's first call, so the tip popup is skipped for that
     * call and shown for later selections.
     */
    boolean firstTabPending = true;

    /**
     * Builds the identity tab bar from identify_select_names, identify_select_colors and
     * identify_select_tip, all indexed by tab position. The colors and tips arrays need at least
     * as many entries as the names array. Selecting a tab recomputes leftDisplayData and redraws
     * the left list.
     */
    private void initIdentifyTabs() {
        final String[] firstTabColor = getResources().getStringArray(R.array.identify_select_colors);
        final String[] firstTabData = getResources().getStringArray(R.array.identify_select_names);
        identifyTabBar = (TabBarView) findViewById(R.id.identify_tabbar);
        final int _8dp = DensityUtils.dip2px(SelectUserActivity.this, 8);
        identifyTabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public void onTabStateChanged(View itemview, boolean selected) {
            }

            @Override
            public int getCount() {
                return firstTabData == null ? 0 : firstTabData.length;
            }

            @Override
            public View getSelectedView(int position, View itemview) {
                if (itemview == null) {
                    itemview = View.inflate(SelectUserActivity.this, R.layout.item_identify_select, null);
                }

                TextView tv = (TextView) itemview.findViewById(R.id.text);
                tv.setText(firstTabData[position]);
                tv.setTextColor(Color.WHITE);

                // A selected tab takes its color from the colors array at the same position;
                // unselected tabs use fixed greys.
                tv.setBackground(DrawableUtils.createBackground(SelectUserActivity.this.context, Color.parseColor(firstTabColor[position]), _8dp));
                return itemview;
            }


            @Override
            public View getNormalView(int position, View itemview) {
                if (itemview == null) {
                    itemview = View.inflate(SelectUserActivity.this, R.layout.item_identify_select, null);
                }
                TextView tv = (TextView) itemview.findViewById(R.id.text);
                tv.setText(firstTabData[position]);
                tv.setTextColor(Color.parseColor("#CCCCCC"));
                tv.setBackground(DrawableUtils.createBackground(SelectUserActivity.this.context, Color.parseColor("#EDEDED"), _8dp));
                return itemview;
            }
        });


        final String[] firstTabTip = getResources().getStringArray(R.array.identify_select_tip);

        identifyTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(int position) {
                if (firstTabPending) {
                    firstTabPending = false;
                } else {
                    new TipPopup(SelectUserActivity.this).showPopup(identifyTabBar.getChildAt(position), firstTabTip[position]);
                }

                // Tab 0 filters by the search text. The other tabs pick top-level entries by
                // user_type: tabs 1 and 2 give "2", tab 3 gives "1". In linkSchool mode the other
                // tabs filter by the search text instead.
                if (position == 0) {
                    String key = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                    leftDisplayData = filterCates(key);
                } else {

                    if (getIntent().getBooleanExtra("linkSchool", false)) {
                        String key = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                        leftDisplayData = filterCates(key);
                    } else {
                        String uType = "";
                        if (position == 1) {
                            uType = "" + 2;
                        } else if (position == 2) {
                            uType = "" + 2;
                        } else if (position == 3) {
                            uType = "" + 1;
                        }
                        leftDisplayData = getUsersByType(uType);
                    }
                }
                leftAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the top-level entries whose user_type string equals type, ignoring case, or an empty
     * array when nothing is loaded. The entries are returned as is, not copied, and the search
     * text is not applied. Example: type "2" keeps entries with user_type 2 and drops those with
     * 1.
     */
    private JSONArray getUsersByType(String type) {

        JSONArray jsonArray = new JSONArray();
        if (identifyData == null || identifyData.length() == 0) {
            return jsonArray;
        }
        for (int i = 0; i < identifyData.length(); i++) {
            JSONObject object = identifyData.optJSONObject(i);
            if (object == null) {
                continue;
            }
            if (object.optString("user_type").equalsIgnoreCase(type)) {
                jsonArray.put(object);
            }

        }
        return jsonArray;
    }


    /**
     * Set only in onCreate from the "linkSchool" extra. It chooses the school request in loadData
     * and makes child rows toggle in place instead of opening drill-down screens.
     */
    boolean linkSchool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        // linkSchool is set before loadData, which picks the request by it, and before any row is
        // bound.
        if (getIntent().getBooleanExtra("linkSchool", false)) {
            linkSchool = true;
        }
        // searchUsers is taken from Selector before initView builds the footer adapter that reads
        // it.
        searchUsers = Selector.getInstance().getSearchUser();
        initView();
        // groupsId is read before loadData, which sends it with the groups-layers request.
        groupsId = getIntent().getIntExtra("groups_id", 0);
        loadData();
    }

    protected void initView() {
        final TextView tvRight = (TextView) findViewById(R.id.navbar_top_right_text);
        tvRight.setText(getString(R.string.confirm));
        tvRight.setTextColor(0xff4a90e2);

        // Both lists are created before the tab bars, because the tab listeners notify leftAdapter
        // and rightAdapter.
        initLeftList();
        initRightList();
        initNavTabs();
        final View identifyView = (LinearLayout) findViewById(R.id.view_identify);
        identifyView.setVisibility(View.VISIBLE);
        initIdentifyTabs();

        searchEdit = (EditText) findViewById(R.id.search_text);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit hides the search hint while the box has text and refilters whichever
                // list the top tab shows: the left list against identifyData, the right against
                // rightSourceData.
                String key = searchEdit.getText().toString();
                if (key.length() == 0) {
                    SelectUserActivity.this.findViewById(R.id.search_layout_text).setVisibility(View.VISIBLE);
                } else {
                    SelectUserActivity.this.findViewById(R.id.search_layout_text).setVisibility(View.GONE);
                }
                int position = touchTabBar.getCurrentPosition();
                if (position == 0) {
                    leftDisplayData = filterCates(key.trim());
                    leftAdapter.notifyDataSetChanged();
                } else {
                    rightDisplayData = filterRightCates(key.trim());
                    rightAdapter.notifyDataSetChanged();
                }
            }
        });
        View mView = findViewById(R.id.search_user_layout);
        mView.setVisibility(View.VISIBLE);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen opens only for non-blank text, with request code 10025. If it
                // returns result code 10026, onActivityResult clears the box and reloads
                // searchUsers.
                if (searchEdit.getText().toString().trim().equals("")) {
                    return;
                }
                Intent intent = new Intent(SelectUserActivity.this, SearchUserListActivity.class);
                intent.putExtra("searchName", searchEdit.getText().toString().trim());
                intent.putExtra("groups_id", groupsId);
                DialogUtils.hideSoftInput(SelectUserActivity.this);
                startActivityForResult(intent, 10025);
            }
        });

        // Calendar callers hide the identity bar. It is still built, and it is still selected
        // after loading.
        if (getIntent().getBooleanExtra("isCalendar", false)) {
            identifyView.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the loading dialog and starts one request with this activity as the callback;
     * onResult2 receives the result and removes the dialog. In linkSchool mode it requests the
     * school list, otherwise the groups layers for groupsId.
     */
    protected void loadData() {
        showLoading(DIALOG_LOADING);
        if (linkSchool) {
            RequestParams.getInstance(this).startTask(RequestParams.buildUserSchoolDeptsParams(), this);
            return;
        }
        RequestParams.getInstance(this).startTask(RequestParams.buildGroupsLayersParams("" + groupsId), this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        // A null result leaves the lists as they were, without a message.
        if (result == null) {
            return;
        }
        // Errors are shown in a message dialog, and no data is applied.
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }
        if (result instanceof Error) {
            if (taskType == ApiTask.TaskType.TaskType_GroupsLayers) {
                new AlertDialog.Builder(this).setCancelable(false)
                        .setMessage(getString(R.string.load_fail))
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadData();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();
                return;

            }
        }
        // A result that is not a JSONObject leaves object null, which both cases treat as no data.
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_GroupsLayers:
                if (object != null && object.has("cates")) {
                    identifyData = object.optJSONArray("cates");
                    if (identifyData != null && identifyData.length() > 0) {
                        Selector selector = Selector.getInstance();
                        // Selector is reseeded unless the caller passes clean as false and
                        // Selector already holds entries; in that case the earlier selection is
                        // kept.
                        if (getIntent().getBooleanExtra("clean", true) || selector.getSelecterList().size() == 0) {
                            selector.cleanSelect();
                            for (int i = 0; i < identifyData.length(); i++) {
                                JSONObject identify = identifyData.optJSONObject(i);
                                if (identify != null) {
                                    // A type extra of 1 uses the two-argument setSelecter; any
                                    // other type passes true as a third argument.
                                    if (getIntent().getIntExtra("type", 0) != 1) {
                                        selector.setSelecter(null, identify.optJSONArray("cates"), true);
                                    } else {
                                        selector.setSelecter(null, identify.optJSONArray("cates"));
                                    }
                                }
                            }
                        }
                    }
                    // The left list is computed from the current search text. The identity tab is
                    // then set from the identifyIndex extra, which onRightTextClick also returns.
                    leftDisplayData = filterCates(((EditText) findViewById(R.id.search_text)).getText().toString().trim());
                    identifyTabBar.selectTab(getIntent().getIntExtra("identifyIndex", 0));
                    leftAdapter.notifyDataSetChanged();
                }
                break;
            case TaskType_UserSchoolDepts:
                if (object != null) {
                    // The school list is wrapped in one top-level entry named all_school, so the
                    // left list shows a single group whose children are the schools.
                    identifyData = new JSONArray();
                    JSONObject allSchools = new JSONObject();
                    try {
                        allSchools.put("cates", object.optJSONArray("schools"));
                        allSchools.put("name", getString(R.string.all_school));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    identifyData.put(allSchools);
                    // Here only the clean extra decides reseeding; with clean false the existing
                    // Selector state is kept even when it is empty.
                    if (getIntent().getBooleanExtra("clean", true)) {
                        Selector.getInstance().cleanSelect();

                        if (identifyData != null && identifyData.length() > 0) {
                            for (int i = 0; i < identifyData.length(); i++) {
                                JSONObject identify = identifyData.optJSONObject(i);
                                if (identify != null) {
                                    Selector.getInstance().setSelecter(null, identify.optJSONArray("cates"));
                                }
                            }
                        }
                    }
                    leftDisplayData = filterCates(((EditText) findViewById(R.id.search_text)).getText().toString().trim());
                    leftAdapter.notifyDataSetChanged();
                    identifyTabBar.selectTab(getIntent().getIntExtra("identifyIndex", 0));
                }
                break;

            default:
                break;
        }

    }

    /**
     * Walks the Select tree depth first. It removes from users each user whose groupId and
     * userType match a node with selectNum equal to num; the two conditions together accept any
     * such node, including one where both are 0. Example: node id 7, user type 2, with 5 of 5
     * selected removes every user with groupId 7 and userType 2.
     */
    private void removeSelectedUsers(Select cate, ArrayList<User> users) {
        if ((cate.selectNum == cate.num && cate.num > 0) || (cate.selectNum == cate.num && cate.num == 0)) {
            for (Iterator<User> iter = users.iterator(); iter.hasNext(); ) {
                User user = iter.next();
                if (user.groupId == cate.id && cate.userType == user.userType) {
                    iter.remove();
                }
            }
        }

        if (cate.cates != null && cate.cates.size() > 0) {
            for (Select sub : cate.cates) {
                removeSelectedUsers(sub, users);
            }

        }
    }

    /**
     * Scans for an entry whose id equals id; a null or empty array gives false. buildSelectedCates
     * uses it to keep duplicates out of each rebuilt cates list.
     */
    private boolean containsId(JSONArray arry, int id) {
        if (arry != null && arry.length() > 0) {
            for (int i = 0; i < arry.length(); i++) {
                JSONObject object = arry.optJSONObject(i);
                if (object != null) {
                    if (object.optInt("id") == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Builds the right list's source. It makes a copy of each top-level entry and keeps only the
     * children that match an entry of Selector's list by id and user_type and that hold a
     * selection. Each child is added at most once. Top-level entries stay even when none of their
     * children are kept.
     */
    protected JSONArray buildSelectedCates() {
        JSONArray array = new JSONArray();
        ArrayList<Select> lstSelect = Selector.getInstance().getSelecterList();
        if (identifyData != null && identifyData.length() > 0) {
            for (int i = 0; i < identifyData.length(); i++) {
                JSONObject object = identifyData.optJSONObject(i);
                if (object != null) {
                    JSONArray oArray = object.optJSONArray("cates");
                    JSONArray tArray = new JSONArray();
                    if (oArray != null && oArray.length() > 0) {
                        for (int j = 0; j < oArray.length(); j++) {
                            JSONObject tObject = oArray.optJSONObject(j);
                            if (tObject != null) {
                                for (Select cate : lstSelect) {
                                    if (cate.id == tObject.optInt("id")
                                            && cate.userType == tObject.optInt("user_type")
                                            && !containsId(tArray, cate.id)) {
                                        // A child is kept if its own selectNum is nonzero or any
                                        // sub-node's is. Example: selectNum 0 with one sub-node at
                                        // 2 is kept; 0 with every sub-node at 0 is dropped.
                                        if (countSelectedCates(cate) != 0 || cate.selectNum != 0) {
                                            tArray.put(tObject);
                                        }

                                    }
                                }
                            }
                        }
                    }
                    try {
                        JSONObject object2 = new JSONObject(object.toString());
                        object2.put("cates", tArray);
                        array.put(object2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return array;
    }

    /**
     * Adds a code, with type and id written as strings, for each node whose selectNum equals num;
     * otherwise it recurses into the node's children. A fully selected group is therefore sent as
     * one code instead of its members. Position 0 takes every node, 3 only user type 1, and 1 and
     * 2 every type except 1; the filter is applied again at each level. Other positions add
     * nothing. Example: on position 0, a group at 4 of 4 gives one code, while at 2 of 4 its
     * children are checked one by one.
     */
    public void collectSelected(JSONArray codes, ArrayList<String> arrayList, ArrayList<Select> lstSelect, int position) {
        switch (position) {
            case 0: {
                for (Select selectR : lstSelect) {
                    if (selectR.selectNum == selectR.num) {
                        JSONObject codeJson = new JSONObject();
                        try {
                            codeJson.put("type", "" + selectR.type);
                            codeJson.put("id", "" + selectR.id);
                            codes.put(codeJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (selectR.cates.size() > 0) {
                        collectSelected(codes, arrayList, selectR.cates, position);
                    }
                }
            }
            break;
            case 3: {
                for (Select selectR : lstSelect) {
                    if (selectR.userType != 1) {
                        continue;
                    } else if (selectR.selectNum == selectR.num) {
                        JSONObject codeJson = new JSONObject();
                        try {
                            codeJson.put("type", "" + selectR.type);
                            codeJson.put("id", "" + selectR.id);
                            codes.put(codeJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (selectR.cates.size() > 0) {
                        collectSelected(codes, arrayList, selectR.cates, position);
                    }
                }
                break;
            }
            case 1:
            case 2: {
                for (Select selectR : lstSelect) {
                    if (selectR.userType == 1) {
                        continue;
                    } else if (selectR.selectNum == selectR.num) {
                        JSONObject codeJson = new JSONObject();
                        try {
                            codeJson.put("type", "" + selectR.type);
                            codeJson.put("id", "" + selectR.id);
                            codes.put(codeJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (selectR.cates.size() > 0) {
                        collectSelected(codes, arrayList, selectR.cates, position);
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows a tip string in a bubble under an identity tab and dismisses it after a delay.
     */
    class TipPopup {


        public TipPopup(Context mcontext) {
            this.context = mcontext;
        }

        Context context;
        PopupWindow popup;

        private void showPopup(View v, String tip) {
            TextView tv = new TextView(context);
            tv.setTextSize(12);
            tv.setText(tip);
            tv.setTextColor(Color.BLACK);
            tv.setBackgroundResource(R.drawable.bubble_im);
            tv.setPadding(DensityUtils.dip2px(context, 10), DensityUtils.dip2px(context, 15), DensityUtils.dip2px(context, 10), DensityUtils.dip2px(context, 10));
            int w = DensityUtils.dip2px(context, 100);
            popup = new PopupWindow(tv, w, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            // The x offset centers the 100dp popup under the anchor. Example: a 60px anchor and a
            // 200px popup give 30 minus 100, which is -70.
            popup.showAsDropDown(v, -w / 2 + v.getWidth() / 2, 0);
            // A Handler on the current thread dismisses the popup after 2000 ms. The popup is
            // focusable and outside-touchable, so a touch outside can close it earlier.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    popup.dismiss();
                }
            }, 2000);
        }

    }


    /**
     * Request code 1010 comes from the drill-down screens the click listeners open. On RESULT_OK
     * the left list is redrawn and the right list's data is rebuilt from Selector. Code 10025 with
     * result 10026 comes from the search screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1010) {
            if (leftAdapter != null) {
                Selector.getInstance().getSelecterList();
                leftAdapter.notifyDataSetChanged();
            }
            if (rightAdapter != null) {
                rightSourceData = buildSelectedCates();
                rightDisplayData = filterRightCates(null);
                rightAdapter.notifyDataSetChanged();
            }
        }
        if (requestCode == 10025 && resultCode == 10026) {
            // Clearing the box also runs the text watcher, which shows the hint again and
            // refilters the visible list with an empty key.
            searchEdit.setText("");
            searchUsers = Selector.getInstance().getSearchUser();
            footAdapter.notifyDataSetChanged();
        }
    }
}
