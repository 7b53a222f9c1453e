/*
 * Student attendance home screen holding a single AttendanceStudentListFragment of PAGE_TYPE_2 in
 * a ViewPager with swiping turned off. onCreate builds the pager before the tab bar. The pager's
 * page-change listener and the tab bar's selection listener keep the two in step, each moving the
 * other to the same position. The tab bar takes its titles from a string-array resource, selects
 * tab 0 and is then hidden, so the page shows with no tabs.
 */
package com.calberio.ai.attendance.student;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

public class AtteStuIndexActivity extends BaseActivity {
    /**
     * Assigned in setupTabBar; the pager's page-change listener reads it.
     */
    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    /**
     * Pages in order; the adapter returns these same instances rather than creating new ones.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atte_stu_index);
        setTopPaddingHeight(Color.parseColor("#E6FAFB"));
        initView();
        setupViewPager();
        setupTabBar();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();
        // Only one page is added, so the pager's count is 1.
        fragments.add(AttendanceStudentListFragment.newInstance(AttendanceStudentListFragment.PAGE_TYPE_2));
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // 禁止左右滑动
        viewPager.setScrollble(false);
        // This listener reads tabBar, which stays null until setupTabBar runs right after this
        // method in onCreate.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupTabBar() {
        // One tab for each entry in the array; getCount returns its length and createTabView
        // indexes it by position.
        String[] subjects = getResources().getStringArray(R.array.attendance_stu_tab_index);
        tabBar = findViewById(R.id.tabBarView);
        //设置Tab的标题和内容数据。
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public void onTabStateChanged(View view, boolean isChecked) {

            }

            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            // convertView is reused when it is given and inflated otherwise. Selected tabs show
            // the underline and the label in the accent color. Unselected tabs set the line to
            // INVISIBLE, which keeps its layout space, so the label stays in place when the
            // selection moves.
            public View createTabView(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(AtteStuIndexActivity.this, R.layout.tabcell_daily_main, null);
                }
                TextView nameView = ((TextView)ViewHolderUtil.findView(convertView, R.id.tv_name));
                nameView.setText(subjects[position]);
                View lineView = ViewHolderUtil.findView(convertView, R.id.view_line);
                if (selected) {
                    lineView.setVisibility(View.VISIBLE);
                    lineView.setBackgroundColor(Color.parseColor("#03C2CA"));
                    nameView.setTextColor(Color.parseColor("#03C2CA"));
                } else {
                    lineView.setVisibility(View.INVISIBLE);
                    lineView.setBackgroundColor(Color.parseColor("#262626"));
                    nameView.setTextColor(Color.parseColor("#262626"));
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return subjects.length;
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Selecting a tab moves the pager, whose listener then calls selectTab with the
                // same position.
                viewPager.setCurrentItem(position);
            }
        });
        // Tab 0 is selected before the bar is hidden, so its state matches the pager's first page.
        tabBar.selectTab(0);
        // 隐藏标签栏
        tabBar.setVisibility(View.GONE);
    }

    /**
     * Serves the prebuilt fragments from the list, with an empty title for each page.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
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

        /**
         * Adds the fragment's current view to the pager container and returns the fragment itself
         * as the page's key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
