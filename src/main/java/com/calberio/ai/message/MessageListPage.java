package com.calberio.ai.message;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.widget.MessageCellView;
import com.calberio.ai.widget.MsgStuCell;
import com.calberio.ai.widget.TeacherNoticeCell;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.TabBarView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the message inbox pages (ImMessageFragment, NoticeListFragment2). It lays out a title
 * bar with the page's tabs (tabLabels, else barTitles), a header above the list
 * (createHeaderView), and a pull-to-refresh list of the rows in messages; it hands the list's
 * refresh, load-more, tab and visible-range events to the page.
 */
public class MessageListPage extends BaseFragment {

    protected FullListView listView;
    protected JSONArray messages;
    protected BaseAdapter adapter;
    protected View headerView;
    protected View rightButton;
    /** Labels of the title bar's tabs; barTitles is used when tabLabels is not set. */
    protected String[] tabLabels;
    protected String[] barTitles;
    /** Labels of a page's own tab row inside its list. */
    protected String[] tabTitles;
    /** True when AddFragActivity hosts the page; only then does it keep its back button. */
    protected boolean hasActivityType;
    /** The school the page shows; null for the user's own school. */
    protected JSONObject school;

    private TabBarView tabBar;
    private int tabPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_message_list_page, null);
        hasActivityType = activity.getIntent().hasExtra("activityType");
        rootView.findViewById(R.id.btn_back).setOnClickListener(v -> activity.finish());
        rightButton = rootView.findViewById(R.id.right_btn);

        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }

            @Override
            public void onLoadMore() {
                MessageListPage.this.onLoadMore(messages == null ? 0 : messages.length());
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onScroll(int firstVisibleItem) {
                notifyVisibleRange();
            }

            @Override
            public void onCountChanged(int totalItemCount) {
                notifyVisibleRange();
            }
        });

        headerView = createHeaderView();
        if (headerView != null) {
            ((ViewGroup) rootView.findViewById(R.id.header_container)).addView(headerView);
        }
        setupListAdapter();
        updateHeaderVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messages == null && listView.getCurrentState() == FullListView.STATE_NORMAL) {
            listView.startRefresh();
        }
    }

    /** The title bar, with its tabs built from tabLabels or barTitles; the first tab is selected. */
    public View createTabContainer() {
        final String[] labels = tabLabels != null ? tabLabels : barTitles;
        // Looked up in the title bar: a page's list header can hold a tab row of the same id,
        // and the list finds its header views first.
        tabBar = (TabBarView) rootView.findViewById(R.id.tab_container).findViewById(R.id.tabBarView);
        if (labels != null) {
            tabBar.setAdapter(new TabBarView.TabAdapter() {
                @Override
                public int getCount() {
                    return labels.length;
                }

                @Override
                public View getNormalView(int position, View convertView) {
                    return tabText(position, convertView, Color.GRAY);
                }

                @Override
                public View getSelectedView(int position, View convertView) {
                    return tabText(position, convertView, Color.BLACK);
                }

                @Override
                public void onTabStateChanged(View view, boolean selected) {
                }

                private View tabText(int position, View convertView, int color) {
                    TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
                    tv.setText(labels[position]);
                    tv.setTextColor(color);
                    tv.setPadding(24, 0, 24, 0);
                    return tv;
                }
            });
            tabBar.setOnItemSelectedListener(position -> onTabSelected(position));
            tabBar.selectTab(0, true);
        }
        return rootView.findViewById(R.id.tab_container);
    }

    /** The view shown above the list; none by default. */
    public View createHeaderView() {
        return null;
    }

    /** Rows of messages drawn by the message cells; pages may replace the adapter. */
    public void setupListAdapter() {
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages == null ? 0 : messages.length();
            }

            @Override
            public Object getItem(int position) {
                return messages.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Teachers get teacher cells, other users student cells, as in the notice lists.
                    MessageCellView cell = userLevel == 1
                            ? new TeacherNoticeCell(activity, null, MessageListPage.this, R.layout.listcell_msg_type1, null)
                            : new MsgStuCell(activity, null, MessageListPage.this, R.layout.listcell_msg_type1, null);
                    convertView = cell.createView();
                }
                ((MessageCellView) convertView.getTag()).bindItem(messages.optJSONObject(position),
                        position > 0 ? messages.optJSONObject(position - 1) : null, position, true, true);
                return convertView;
            }
        });
    }

    /** Reloads from the first page; the list stays in its refreshing state until the reply. */
    public void refreshList() {
        if (listView != null && listView.getCurrentState() != FullListView.STATE_REFRESHING) {
            listView.showRefreshing();
        }
    }

    /** Asks for the page after the count rows already shown. */
    public void onLoadMore(int count) {
    }

    /** A title bar tab was picked. */
    public void onTabSelected(int index) {
        if (index != tabPosition) {
            tabPosition = index;
            onTabPositionChanged(index);
        }
    }

    public void onTabPositionChanged(int newPosition) {
    }

    /** Rows first..last of messages are on screen. */
    public void onVisibleRangeChanged(int pos1, int pos2) {
    }

    /** The header shows only while the list has rows. */
    protected void updateHeaderVisibility() {
        if (headerView != null) {
            headerView.setVisibility(messages != null && messages.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the empty view in place of the rows (true) or hides it; showing it ends a refresh. */
    protected void onUserVisibleChanged(boolean noneVisible) {
        listView.setNoneViewVisibility(noneVisible ? View.VISIBLE : View.GONE);
        if (noneVisible) {
            listView.stopRefresh();
        }
    }

    private void notifyVisibleRange() {
        ListView lv = listView.getlisetView();
        int headers = lv.getHeaderViewsCount();
        int first = Math.max(0, lv.getFirstVisiblePosition() - headers);
        int last = lv.getLastVisiblePosition() - headers;
        if (messages != null && last >= 0) {
            onVisibleRangeChanged(first, Math.min(last, messages.length() - 1));
        }
    }
}
