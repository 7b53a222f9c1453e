/*
 * Shows the user's groups in tabbed lists, one list per entry of the tab title resource. Choosing
 * a tab whose section is still empty calls loadGroups, which sends a group-list request tagged
 * with that tab's index. onResultWithTag then uses splitGroups to divide the reply into a teacher
 * section (index 0) and a student section (index 1), each regrouped by group_type. refreshAdapters
 * then hands every section to its tab's adapter. The sections, listViews and adapters lists run in
 * parallel by tab position and are built in initTabContents, which must run before any load. Event
 * bus messages either reload tab 0 or replace one group object in place.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.StaticGridView;
import com.utilslibrary.widget.TabBarView;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupClassFragment extends BaseFragment {

    /**
     * Loaded from R.array.group_class_tabs; its length sets how many lists, adapters and sections
     * are built, and splitGroups writes positions 0 and 1, so it needs at least two entries.
     */
    private String[] tabTitles;
    private TabBarView tabBar;
    /**
     * Values taken by tabIndex and setTabIndex: TAB_FIRST selects tab position 0, and any other
     * nonzero value selects position 1.
     */
    public final static int TAB_FIRST = 1;
    public final static int TAB_SECOND = 2;

    /**
     * Parallel lists indexed by tab position; each sections entry starts as null and later holds
     * the {title, array} output of groupByType.
     */
    private ArrayList<JSONArray> sections;
    private ArrayList<FullListView> listViews;
    private ArrayList<GroupSectionAdapter> adapters;

    private TextView emptyView;

    /**
     * 0 leaves the tab bar usable; any other value hides the bar and fixes the screen on one tab
     * in initTabBar.
     */
    private int tabIndex;
    private boolean showBack;

    /**
     * Looks up ids only inside rootView, so it works only after onCreate has inflated it.
     */
    private View findViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Returns null for null or empty input; otherwise returns a new array of the objects whose
     * group_type equals type, ignoring case.
     */
    private JSONArray filterByGroupType(String type, JSONArray groups) {
        if (groups == null || groups.length() == 0)
            return null;
        JSONArray arr = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject js = groups.optJSONObject(i);
            if (js != null && js.optString("group_type").equalsIgnoreCase(type)) {
                arr.put(js);
            }
        }
        return arr;
    }

    /**
     * Builds one {title, array} object per distinct group_type, in order of first appearance. For
     * example, groups typed A, B, A give [{title:A, array:[g1,g3]}, {title:B, array:[g2]}]. Null
     * or empty input is returned unchanged.
     */
    private JSONArray groupByType(JSONArray groups) {
        if (groups == null || groups.length() == 0)
            return groups;

        ArrayList<String> grpTypes = new ArrayList<String>();
        JSONArray typeArr = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject js = groups.optJSONObject(i);
            if (js != null && !grpTypes.contains(js.optString("group_type"))) {
                grpTypes.add(js.optString("group_type"));
            }
        }
        for (int i = 0; i < grpTypes.size(); i++) {
            JSONObject js = new JSONObject();
            try {
                js.put("title", grpTypes.get(i));
                js.put("array", filterByGroupType(grpTypes.get(i), groups));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            typeArr.put(js);
        }
        return typeArr;
    }

    /**
     * Shows the spinner on that tab's list and passes the tab index as "tag_". The index comes
     * back as the id argument of onResultWithTag, which uses it to pick the list whose spinner it
     * hides.
     */
    private void loadGroups(int tabIndex) {
        listViews.get(tabIndex).showLoading();
        HashMap<String, Object> map = RequestParams.buildGroupsListParams();
        map.put("tag_", tabIndex);
        map.put("params_type", "1");
        RequestParams.getInstance(activity).startTask(map, this);
    }

    /**
     * Pushes every section into its adapter and hides loading on every list, not just the tab that
     * made the request, since splitGroups fills both sections from one reply.
     */
    private void refreshAdapters() {
        if (adapters != null && adapters.size() > 0) {
            for (int i = 0; i < adapters.size(); i++) {
                adapters.get(i).setItems(sections.get(i));
                adapters.get(i).notifyDataSetChanged();
                listViews.get(i).hideLoading();
            }
        }

    }

    /**
     * Teacher section: teach == 1 or type == 2. Student section: any other type except 1. Type 1
     * goes to students only when the user type is 1 and the host is not MainActivity; otherwise it
     * is dropped. Null or empty input leaves both sections as they were.
     */
    private void splitGroups(JSONArray groupList) {
        if (groupList == null || groupList.length() == 0)
            return;

        JSONArray teachArr = new JSONArray();
        JSONArray studyArr = new JSONArray();
        for (int i = 0; i < groupList.length(); i++) {
            JSONObject js = groupList.optJSONObject(i);
            if ((js != null && js.optInt("teach") == 1) || (js != null && js.optInt("type") == 2)) { // 老师自建的群
                teachArr.put(js);
            } else if (js.optInt("type") != 1) {  // 学生自建群
                studyArr.put(js);
            } else if ((RequestParams.getInstance(activity).getUserType() == 1) && !(activity instanceof MainActivity)) {
                studyArr.put(js);
            }
        }
        // Replaces both sections at once, so one reply overwrites the earlier data of both tabs.
        sections.set(0, groupByType(teachArr));
        sections.set(1, groupByType(studyArr));
    }

    /**
     * Checks only the visible list and shows emptyView when that list's adapter has null or zero
     * items.
     */
    private void updateEmptyView() {
        if (adapters == null || adapters.size() == 0) {
            return;
        }
        for (int i = 0; i < adapters.size(); i++) {
            if (listViews.get(i).getVisibility() == View.VISIBLE) {
                if (adapters.get(i).getItems() == null || adapters.get(i).getItems().length() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Titles are read before initTabContents because the tab count comes from them. The item
     * listener is set before selectTab(0), so the first selection finds an empty section and
     * starts the first load.
     */
    protected void initTabBar() {
        // setShowBack must be called before onCreate to take effect here. The main screen's tab
        // sets it to hide the back button that the layout shows, as a tab has no screen to go back to.
        if (showBack)
            findViewById(R.id.btn_back).setVisibility(View.GONE);
        tabTitles = this.getResources().getStringArray(R.array.group_class_tabs);
        initTabContents();
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            // Reuses reuseView when given, sets the underline's side margins to 20dp, and marks
            // the selected tab with blue text and a visible underline.
            private View createTabView(View v, int position, boolean isSelected) {
                if (v == null) {
                    v = View.inflate(activity, R.layout.item_tab_line, null);
                }
                ViewGroup vg = (ViewGroup) v;
                TextView tv = (TextView) vg.findViewById(R.id.text_name);
                tv.setText(tabTitles[position]);

                View lineView = v.findViewById(R.id.line);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
                rlp.rightMargin = DensityUtils.dip2px(activity, 20);
                rlp.leftMargin = DensityUtils.dip2px(activity, 20);
                lineView.setLayoutParams(rlp);

                if (isSelected) {
                    ((TextView) vg.findViewById(R.id.text_name)).setTextColor(Color.argb(255, 74, 144, 226));
                    vg.findViewById(R.id.line).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) vg.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
                    vg.findViewById(R.id.line).setVisibility(View.GONE);
                }
                return v;
            }

            @Override
            public void onTabStateChanged(View preTab, boolean isNext) {

            }

            @Override
            public int getCount() {
                if (tabTitles == null)
                    return 0;
                else
                    return tabTitles.length;
            }

            @Override
            public View getNormalView(int position, View reuseView) {
                return createTabView(reuseView, position, false);
            }

            @Override
            public View getSelectedView(int position, View reuseView) {
                return createTabView(reuseView, position, true);
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Shows only the chosen list. It requests data only when that tab's section is
                // null or empty, so switching back to a filled tab does not reload it.
                for (int i = 0; i < tabTitles.length; i++) {
                    if (i == position) {
                        listViews.get(i).setVisibility(View.VISIBLE);
                    } else {
                        listViews.get(i).setVisibility(View.GONE);
                    }
                }
                adapters.get(position).notifyDataSetChanged();
                JSONArray tempArray = sections.get(position);
                if (tempArray == null || tempArray.length() == 0) {
                    loadGroups(position);
                }
            }
        });

        tabBar.selectTab(0);

        // With a fixed tabIndex the bar is hidden and the tab is chosen directly. For example,
        // tabIndex 2 leads to selectTab(1), which shows and loads the student list.
        if (tabIndex != 0) {
            tabBar.setVisibility(View.INVISIBLE);
            tabBar.selectTab(tabIndex == TAB_FIRST ? 0 : 1);
        }
    }

    /**
     * 设置 返回按钮的显示
     */
    public void setBackVisibility(int type) {
        if (findViewById(R.id.btn_back) != null) {
            findViewById(R.id.btn_back).setVisibility(type);
        }
    }

    /**
     * Before onCreate this only stores the index for initTabBar. After onCreate it selects the tab
     * at once but leaves the bar's visibility unchanged.
     */
    public void setTabIndex(int index) {
        this.tabIndex = index;
        if (tabBar == null)
            return;
        if (index == TAB_FIRST) {
            tabBar.selectTab(0);
        } else {
            tabBar.selectTab(1);
        }
    }

    public void setShowBack(Boolean showBack) {
        this.showBack = showBack;
    }

    /**
     * Gives each tab a hidden FullListView with its own adapter and a null section.
     * Pull-to-refresh reloads only that tab, through the captured index.
     */
    protected void initTabContents() {
        FrameLayout containerView = (FrameLayout) findViewById(R.id.contenvView);
        sections = new ArrayList<JSONArray>();
        listViews = new ArrayList<FullListView>();
        adapters = new ArrayList<GroupClassFragment.GroupSectionAdapter>();
        for (int i = 0; i < tabTitles.length; i++) {
            final FullListView listView = new FullListView(activity);
            listView.setVisibility(View.GONE);
            GroupSectionAdapter adapter = new GroupSectionAdapter();
            listView.setAdapter(adapter);
            adapters.add(adapter);
            sections.add(null);

            listViews.add(listView);
            final int index = i;
            listView.setOnListener(new FullListView.OnListListener() {
                @Override
                public void onRefresh() {
                    loadGroups(index);
                }

                @Override
                public void onLoadMore() {

                }

                @Override
                public void onScroll(int first) {

                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });

            containerView.addView(listView);
        }
    }

    /**
     * The id argument is the tab index sent as "tag_" in loadGroups, and it defaults to 0 when it
     * is not an Integer. The spinner is hidden before the null and error checks, so it stops on
     * every outcome.
     */
    @Override
    public void onResultWithTag(ApiTask.TaskType type, Object obj, Object id) {
        super.onResult2(type, obj);
        if (activity == null)
            return;
        int listIndex = 0;
        if (id instanceof Integer)
            listIndex = (Integer) id;
        listViews.get(listIndex).hideLoading();
        if (obj == null)
            return;
        if (obj instanceof Error) {
            showMsgDialog(((Error) obj).getMessage(), null, null);
            return;
        }

        JSONObject js = (obj instanceof JSONObject) ? (JSONObject) obj : null;
        switch (type) {
            case TaskType_GroupsList:
                if (js != null && js.has("list")) {
                    JSONArray groupList = js.optJSONArray("list");
                    // A missing or empty list keeps the earlier sections but still updates the
                    // empty view.
                    if (groupList != null && groupList.length() > 0) {
                        splitGroups(groupList);
                        refreshAdapters();
                    }
                    updateEmptyView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // emptyView is assigned after initTabBar; it is read only in updateEmptyView, which runs
        // from the result callback.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_admin_group, null);
        initTabBar();
        emptyView = (TextView) rootView.findViewById(R.id.null_tv);
    }

    /**
     * A logo update reloads tab 0, and refreshAdapters then refreshes both tabs from that reply. A
     * data update finds the group by id in every section and swaps in the new object.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        EventType eventType = event.type;
        switch (eventType) {
            case Event_UpdateGroup_Logo:
                loadGroups(0);
                break;
            case Event_Update_Group_Data:
                JSONObject msgObj = (JSONObject) event.data;
                if (sections == null || sections.size() == 0) {
                    break;
                }
                for (int i = 0; i < sections.size(); i++) {
                    JSONArray array = sections.get(i);
                    if (array == null || array.length() == 0) {
                        continue;
                    }
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject js = array.optJSONObject(j);
                        JSONArray items = null;
                        if (js != null) {
                            items = js.optJSONArray("array");
                        }
                        if (items != null && items.length() > 0) {
                            for (int k = 0; k < items.length(); k++) {
                                JSONObject jo = items.optJSONObject(k);
                                if (jo != null && jo.optString("id").equalsIgnoreCase(msgObj.optString("id"))) {
                                    try {
                                        // Replaces the object inside the same JSONArray the grid
                                        // adapter holds, so the refresh shows the new data. The
                                        // break exits only the inner loop, so a match in another
                                        // type section is also replaced.
                                        items.put(k, msgObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    refreshAdapters();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One row per {title, array} section object; each row shows a titled StaticGridView of group
     * cells.
     */
    class GroupSectionAdapter extends BaseListAdapter {
        JSONArray items;

        /**
         * Only stores the array; callers call notifyDataSetChanged themselves.
         */
        private void setItems(JSONArray items) {
            this.items = items;
        }

        public JSONArray getItems() {
            return items;
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionViewHolder holder;
            View v = convertView;
            if (v == null) {
                holder = new SectionViewHolder();
                v = View.inflate(activity, R.layout.listcell_grid_in_list, null);
                holder.title = (TextView) v.findViewById(R.id.list_title);
                holder.grid = (StaticGridView) v.findViewById(R.id.gridView);
                holder.adapter = new GroupItemAdapter();
                holder.grid.setAdapter(holder.adapter);

                v.setTag(holder);
            } else {
                holder = (SectionViewHolder) v.getTag();
            }

            // The holder's grid adapter is reused across bindings. A null section object clears
            // the grid, but the title keeps its previous text.
            JSONObject js = items.optJSONObject(position);
            if (js != null) {
                holder.title.setText(js.optString("title"));
                holder.grid.setAdapter(holder.adapter);
                holder.adapter.setItems(js.optJSONArray("array"));
                holder.adapter.notifyDataSetChanged();
            } else {
                holder.adapter.setItems(null);
                holder.adapter.notifyDataSetChanged();
            }
            return v;
        }

        class SectionViewHolder {
            TextView title;
            StaticGridView grid;
            GroupItemAdapter adapter;
        }

        /**
         * One cell per group object, showing its logo, name, last message time, role badge and
         * unread count.
         */
        class GroupItemAdapter extends BaseListAdapter {

            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                if (items == null)
                    return 0;
                return items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = View.inflate(activity, R.layout.item_im, null);
                }
                final JSONObject js = items.optJSONObject(position);
                if (js != null) {
                    ImageLoader2.loadImage(js.optString("logo"), (ImageView) v.findViewById(R.id.image), 2); // 群组头像
                    // Chinese locale shows name_zh with a relative time. Other locales show
                    // name_en, or name_zh when name_en is empty, with a reformatted date.
                    if (RequestParams.isChineseLocale(activity)) {
                        ((TextView) v.findViewById(R.id.title)).setText(js.optString("name_zh"));
                        ((TextView) v.findViewById(R.id.time)).setText(CommonUtils.formatRelativeTime(activity, js.optString("msg_lasttime")));
                    } else {
                        String nameEn = js.optString("name_en");
                        String nameZh = js.optString("name_zh");
                        String show;
                        if (nameEn.equalsIgnoreCase("")) {
                            show = nameZh;
                        } else {
                            show = nameEn;
                        }
                        ((TextView) v.findViewById(R.id.title)).setText(show);
                        ((TextView) v.findViewById(R.id.time)).setText(DialogUtils.formatDate(js.optString("msg_lasttime"), "yyyy-MM-dd HH:ss", "MMM dd HH:ss aa"));
                    }

                    TextView roleView = (TextView) v.findViewById(R.id.text_role_type);
                    TextView msgNumText = (TextView) v.findViewById(R.id.msg);
                    roleView.setVisibility(View.INVISIBLE);
                    // The badge is reset to invisible on every binding, so a reused cell shows it
                    // only for role_type 1 or 2.
                    if (js.optInt("role_type") == 1 || js.optInt("role_type") == 2) {
                        Drawable drawable = DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#478de5"), 10);
                        roleView.setBackground(drawable);
                        roleView.setVisibility(View.VISIBLE);
                    }

                    int msgNum = js.optInt("msg_num");
                    if (msgNum > 0) {
                        msgNumText.setVisibility(View.VISIBLE);
                        // The count is capped for display: 150 shows "99+", and 7 shows "7".
                        msgNumText.setText(msgNum > 99 ? "99+" : msgNum + "");
                    } else {
                        msgNumText.setVisibility(View.INVISIBLE);
                    }

                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // When the fragment argument isGroup is true, the tap opens group
                            // info. Otherwise it opens the chat screen (activityType 3) with the
                            // group id and the JSON captured at this binding.
                            if (getArguments() != null && getArguments().getBoolean("isGroup")) {
                                Intent intent = new Intent(activity, GroupInfoActivity.class);
                                intent.putExtra("js", js.toString());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, AddFragActivity.class);
                                intent.putExtra("activityType", 3);
                                intent.putExtra("isNotice", false);
                                intent.putExtra("isFromGroupInfo", true);
                                intent.putExtra("title", js.optString("name"));
                                intent.putExtra("groupsId", js.optInt("id"));
                                intent.putExtra("js", js.toString());
                                startActivity(intent);
                            }

                        }
                    });

                }

                return v;
            }
        }
    }

}
