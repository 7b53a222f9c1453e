/*
 * Hosts a two-page pager of borrowing records and favorite books under a custom tab bar. initView
 * wires the tab bar first and then the pages. Tab taps move the pager and page changes select the
 * matching tab, so both stay on the same index. The tab titles come from a string array whose
 * order must match the fragments list.
 */
package com.calberio.ai.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

public class LibraryRecordFragment extends BaseFragment {
    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    /**
     * Index 0 is BorrowRecordFragment and index 1 is LibraryCollectFragment; the adapter hands out
     * these same instances instead of creating new ones.
     */
    private ArrayList<Fragment> fragments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_record, null);
        initView();
    }
    private void initPages(){
        fragments = new ArrayList<Fragment>();

        fragments.add(new BorrowRecordFragment());
        fragments.add(new LibraryCollectFragment());

        // The child fragment manager ties the pages' lifecycle to this fragment.
        viewPager.setAdapter(new RecordPagerAdapter(getChildFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1,
                                       int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab bar in step with the page the pager shows.
                tabBar.selectTab(arg0);
            }

        });
    }
    /**
     * Serves pages from the prebuilt fragments list, so its count equals that list's size; titles
     * are empty because the tab bar draws its own from the string array.
     */
    public class RecordPagerAdapter extends FragmentPagerAdapter {
        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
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
            return "";
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(fragments.get(arg1).getView());
            return fragments.get(arg1);
        }
    }
    /**
     * The tab count follows the title array, each tab view is inflated once and reused through
     * convertView, and selection changes only the indicator line and the colors.
     */
    private void initTabs(){
        //Fragment tabs
        final String[] titles = activity.getResources().getStringArray(R.array.lib_tab_mine_record);
        tabBar.setAdapter(new TabBarView.TabAdapter(){

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            @Override
            public void onTabStateChanged(View tab, boolean selected) {
            }

            public View createTabView(int position, View convertView, boolean selected) {

                View view = convertView;
                if (view == null) {
                    view = View.inflate(activity, R.layout.tabcell_daily_main, null);

                }

                TextView txt_name = (TextView) ViewHolderUtil.get(view,
                        R.id.tv_name);
                txt_name.setText(titles[position]);

                View lyt_indicator = ViewHolderUtil.get(view,
                        R.id.view_line);
                // Selected tabs show the indicator line and use one accent color for both line and
                // text; unselected tabs hide the line and return to the normal text color.
                if (selected) {
                    lyt_indicator.setVisibility(View.VISIBLE);
                    lyt_indicator.setBackgroundColor(Color.parseColor("#7EB900"));
                    txt_name.setTextColor(Color.parseColor("#7EB900"));
                } else {
                    lyt_indicator.setVisibility(View.INVISIBLE);
                    lyt_indicator.setBackgroundColor(Color.parseColor("#00000000"));
                    txt_name.setTextColor(Color.parseColor("#262626"));
                }

                return view;
            }

        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(int position) {
                // A tab tap moves the pager, which then reports back through onPageSelected.
                viewPager.setCurrentItem(position);
            }

        });

        // Starts on the first tab, the borrowing records page.
        tabBar.selectTab(0);

    }
    /**
     * Tabs are set up before the pages, so the first selectTab(0) runs before the pager has its
     * adapter; the pager begins at page 0 anyway, so both still agree.
     */
    private void initView(){
        viewPager = (ScrollViewPager) rootView.findViewById(R.id.view_pager);
        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);

        initTabs();
        initPages();


    }
}
