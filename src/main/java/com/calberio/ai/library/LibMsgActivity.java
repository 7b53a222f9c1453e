/*
 * Hosts a message screen with seven tabs, each a LibraryMsgFragment built with its tab index from
 * 0 to 6. Tab titles come from the lib_tab_msg string array. The fragments are created once in
 * initView and kept in a list that TabPagerAdapter serves by position, and the tab layout is bound
 * to the pager so that its titles come from getPageTitle.
 */
package com.calberio.ai.library;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.library.fragment.LibraryMsgFragment;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class LibMsgActivity extends BaseActivity {

    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;

    String[] tabTitles;
    private List<String> titleList;
    private void initView() {

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (XTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
        tabTitles = getResources().getStringArray(R.array.lib_tab_msg);
        titleList = new ArrayList<>();
        // Both titleList and fragments are indexed by the same position, so the string array needs
        // at least seven entries or getPageTitle throws for the later tabs.
        for (int i = 0; i < tabTitles.length; i++) {
            titleList.add(tabTitles[i]);
        }

        fragments = new ArrayList<>();

        // Each fragment's argument equals its tab position, so the order of these calls fixes
        // which tab shows which fragment.
        fragments.add(LibraryMsgFragment.newInstance(0));
        fragments.add(LibraryMsgFragment.newInstance(1));
        fragments.add(LibraryMsgFragment.newInstance(2));
        fragments.add(LibraryMsgFragment.newInstance(3));
        fragments.add(LibraryMsgFragment.newInstance(4));
        fragments.add(LibraryMsgFragment.newInstance(5));
        fragments.add(LibraryMsgFragment.newInstance(6));

        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // Binds the tabs to the pager; the adapter must be set first so the tab titles can be read
        // from it.
        tabLayout.setupWithViewPager(viewPager);

        // Every callback is empty, so page changes trigger nothing beyond the pager's own
        // behaviour.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 此方法在页面滚动时多次调用
            }

            @Override
            public void onPageSelected(int position) {
                // 此方法在页面被选中时调用
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * An inner class that reads the activity's fragments and titleList, so both must be filled
     * before the adapter is attached.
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
            // Delegates to FragmentPagerAdapter, which detaches the fragment rather than removing
            // it.
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        /**
         * This overload takes a View rather than a ViewGroup; it adds the fragment's existing view
         * to the pager itself and returns the same fragment instance from the list.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_msg);
        // initView needs the layout from setContentView to find its tab and pager views.
        initView();
    }
}
