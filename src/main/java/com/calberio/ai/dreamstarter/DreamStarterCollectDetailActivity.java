/*
 * Shows a collection's detail as a title plus a tab bar tied to four fragment pages: dynamic
 * posts, a PageFragment made with 3, pictures and videos. The title comes from the cached lesson
 * info. Tabs set the pager's page and page changes select the tab; because a tab index is used
 * directly as a page index, the collect tab names must be in the same order as the pages.
 * setupViewPager runs after setupTabBar, and the first tab is selected only once both exist.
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
import com.calberio.ai.dreamstarter.fragment.CollectVideoFragment;
import com.calberio.ai.dreamstarter.fragment.DreamStarterCollectDynamicFragment;
import com.calberio.ai.dreamstarter.fragment.DreamStarterCollectPicFragment;
import com.calberio.ai.dreamstarter.fragment.PageFragment;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class DreamStarterCollectDetailActivity extends BaseActivity {

    private TabBarView tabBar;              // 顶部标签视图
    private ScrollViewPager viewPager;      // 主视图分页
    /**
     * Filled in setupViewPager and read live by CollectPagerAdapter for both the count and the
     * items.
     */
    private ArrayList<Fragment> fragments;  // 分页视图数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_collect_detail);

        initView();

        setupTabBar();

        setupViewPager();

        // Selecting only after both setups means any listener this reaches finds tabBar and
        // viewPager assigned.
        tabBar.selectTab(0);
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();

        // 动态
        fragments.add(new DreamStarterCollectDynamicFragment());

        // Second page; its position in this list decides which tab shows it.
        fragments.add(PageFragment.newInstance(3));

        // 圖片
        fragments.add(new DreamStarterCollectPicFragment());

        // 影片
        fragments.add(new CollectVideoFragment());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new CollectPagerAdapter(this.getSupportFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors the pager's current page back onto the tab bar.
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupTabBar() {
        String[] tabNames = getResources().getStringArray(R.array.dreamstarter_collect_tabs);
        // A final copy for the anonymous adapter. Unlike the class detail tabs, no entries are
        // dropped here.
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
                // Uses the recycled cell or inflates a new one. Text, underline size, visibility
                // and colors are all set again below.
                View view = convertView != null ? convertView : View.inflate(context, R.layout.tabcell_daily_main, null);
                TextView tv_name = (TextView) ViewHolderUtil.get(view, R.id.tv_name);
                tv_name.setText(finalTabs[position]);
                View view_line = ViewHolderUtil.get(view, R.id.view_line);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(context, 3f));
                // The same 15 dp inset applies to every tab, whatever the tab count.
                viewParams.leftMargin = DensityUtils.dip2px(context, 15f);
                viewParams.rightMargin = DensityUtils.dip2px(context, 15f);
                view_line.setLayoutParams(viewParams);
                view_line.setBackgroundResource(R.color.common_orange);
                // The selected tab gets a visible underline and the highlight color. Other tabs
                // keep an INVISIBLE underline, so their labels do not shift.
                if (is_on) {
                    view_line.setVisibility(View.VISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#00B3F5"));
                    tv_name.setTextColor(Color.parseColor("#00B3F5"));
                } else {
                    view_line.setVisibility(View.INVISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#282828"));
                    tv_name.setTextColor(Color.parseColor("#282828"));
                }
                return view;
            }

            @Override
            public int getCount() {
                // The tab count comes from the string array, independently of the four pages.
                return finalTabs.length;
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The tab index goes straight to the pager as the page index.
                viewPager.setCurrentItem(position);
            }
        });
    }

    private void initView() {
        // 标题
        TextView tv_title = findViewById(R.id.title_tv);
        // Reads the same cached lesson info as the class detail screen, but only its name is used
        // here.
        JSONObject detailInfo = LessonCache.getLessonInfo();
        tv_title.setText(detailInfo.optString("name"));
    }

    /**
     * Returns the pre-built page instances by position rather than creating new ones.
     */
    public class CollectPagerAdapter extends FragmentPagerAdapter {

        public CollectPagerAdapter(FragmentManager fm) {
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
            // The tab bar shows the titles instead.
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

    }
}
