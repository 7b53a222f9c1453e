/*
 * Shows one lesson's detail screen: a header built from the cached lesson and group JSON, and a
 * tab bar kept in step with a set of fragment pages. loadData must run first in onCreate, because
 * the header, the tab bar and the pager all read the detailInfo it fills. The tab bar and the
 * pager drive each other: a tab tap sets the pager's current item, and a page change selects the
 * matching tab. The optional web page and the full tab list both depend on the same isShow test,
 * so the tab count and the page count change together.
 */
package com.calberio.ai.dreamstarter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity2;
import com.calberio.ai.dreamstarter.fragment.DreamStarterClassFragment;
import com.calberio.ai.dreamstarter.fragment.PageFragment;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class DreamStarterClassDetailActivity extends BaseActivity {

    private JSONObject detailInfo;         // 详情数据
    private JSONObject groupInfo;          // 班组数据

    private TabBarView tabBar;              // 顶部标签视图
    private ScrollViewPager viewPager;      // 主视图分页
    /**
     * Built once in setupViewPager and read live by DetailPagerAdapter. A tab position is used
     * directly as an index into this list, so its order must match the order of the tab names.
     */
    private ArrayList<Fragment> fragments;  // 分页视图数据

    /**
     * Second entry of fragments, created by PageFragment.newInstance with 2, and also kept here as
     * a field.
     */
    private PageFragment statusFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_class_detail);

        // Must come first: initView, setupTabBar and setupViewPager all dereference detailInfo,
        // and initView also reads groupInfo.
        loadData();

        initView();

        setupTabBar();

        setupViewPager();

        // Runs after both setup methods, so any listener this selection reaches already finds
        // tabBar and viewPager assigned.
        tabBar.selectTab(0);
    }

    private void loadData() {
        // 本地缓存中获取数据
        detailInfo = LessonCache.getLessonInfo();
        groupInfo = LessonCache.getUserInfo();
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();

        fragments.add(new DreamStarterClassFragment());

        statusFragment = PageFragment.newInstance(2);
        fragments.add(statusFragment);

        // 按 isShow 追加网页分页
        if (detailInfo.optInt("isShow") == 1) {
            // A third page exists only when isShow equals 1: a web fragment given the lesson's
            // url, with its nav bar hidden. Any other value leaves two pages, including a missing
            // key, which optInt reads as 0.
            WebViewActivity2 webFragment = new WebViewActivity2();
            webFragment.setUrl(detailInfo.optString("url"));
            webFragment.setShowNavbar(false);
            fragments.add(webFragment);
        }

        viewPager = findViewById(R.id.view_pager);
        // The adapter reads the fragments list live, so the list must be complete before this
        // call.
        viewPager.setAdapter(new DetailPagerAdapter(this.getSupportFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with the page; the tab bar's own listener calls
                // setCurrentItem in the other direction.
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupTabBar() {
        String[] tabs = getResources().getStringArray(R.array.dreamstarter_detail_tabs);
        String[] tabNames;
        // Mirrors the isShow test in setupViewPager. Without isShow only the first two names are
        // kept, so the string array must hold at least two entries.
        if (detailInfo.optInt("isShow") == 1) {
            tabNames = tabs;
        } else {
            tabNames = new String[]{tabs[0], tabs[1]};
        }
        // A final copy is needed because the anonymous adapter below captures it.
        final String[] finalTabs = tabNames;

        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View convertView) {
                return getTabView(position, convertView, false);
            }

            @Override
            public void onTabStateChanged(View view, boolean isSelected) {

            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return getTabView(position, convertView, true);
            }

            public View getTabView(int position, View convertView, boolean is_on) {
                // Reuses convertView when the tab bar passes one, otherwise inflates a fresh cell.
                // Text, underline size, visibility and colors are all set again below, so a
                // recycled cell never keeps its old state.
                View view = convertView != null ? convertView : View.inflate(context, R.layout.tabcell_daily_main, null);
                TextView tv_name = (TextView) ViewHolderUtil.get(view, R.id.tv_name);
                tv_name.setText(finalTabs[position]);
                View view_line = ViewHolderUtil.get(view, R.id.view_line);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 3f));
                // The 3 dp underline spans the cell, inset 40 dp on each side when only two tabs
                // share the width and 15 dp otherwise, so the line stays short in the wider cells.
                if (finalTabs.length == 2) {
                    viewParams.leftMargin = DensityUtils.dip2px(context, 40f);
                    viewParams.rightMargin = DensityUtils.dip2px(context, 40f);
                } else {
                    viewParams.leftMargin = DensityUtils.dip2px(context, 15f);
                    viewParams.rightMargin = DensityUtils.dip2px(context, 15f);
                }
                view_line.setLayoutParams(viewParams);

                if (is_on) {
                    view_line.setVisibility(View.VISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#00B3F5"));
                    tv_name.setTextColor(Color.parseColor("#00B3F5"));
                } else {
                    // INVISIBLE rather than GONE keeps the underline's space, so the label sits at
                    // the same height whether or not its tab is selected.
                    view_line.setVisibility(View.INVISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#282828"));
                    tv_name.setTextColor(Color.parseColor("#282828"));
                }
                return view;
            }

            @Override
            public int getCount() {
                // The tab count comes from the names array, while the page count comes from
                // fragments; the two are set up separately.
                return finalTabs.length;
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The tab index is used directly as the page index.
                viewPager.setCurrentItem(position);
            }
        });
    }

    private void initView() {
        // 标题
        TextView tv_title = findViewById(R.id.title_tv);
        tv_title.setText(detailInfo.optString("name"));
        TextView tv_groups_name = findViewById(R.id.subtitle_tv);
        tv_groups_name.setVisibility(View.VISIBLE);
        LinearLayout statusLayout = findViewById(R.id.status_layout);
        statusLayout.setVisibility(View.VISIBLE);
        // Joins the group name and the lesson's userNames with a separator. optString yields an
        // empty string for a missing key, so a missing part leaves just the separator.
        tv_groups_name.setText(groupInfo.optString("groupsName") + " ．" + detailInfo.optString("userNames"));

        // 状态
        TextView statusTextView = findViewById(R.id.status_tv);
        View statusView = findViewById(R.id.status_view);
        statusLayout.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#FAFAFA"), 20));
        // optInt gives 0 for a missing or non-numeric value, which matches no case below, so the
        // status text and indicator keep whatever the layout defines.
        int status = detailInfo.optInt("activityStatus");

        switch (status) {
            case 1:         // 开始
                statusTextView.setText(R.string.ds_started);
                statusView.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#7EB900"), 5));
                break;
            case 2:         // 未开始
                statusTextView.setText(R.string.ds_unstart);
                statusView.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEDED"), 5));
                break;
            case 3:         // 结束
                statusTextView.setText(R.string.ds_ended);
                statusView.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEDED"), 5));
                break;
        }
    }

    /**
     * Serves the pre-built fragments list by position, returning the same instances every time
     * rather than creating new ones.
     */
    public class DetailPagerAdapter extends FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown by the tab bar, so the pager supplies none.
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

    }
}
