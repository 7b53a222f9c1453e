/*
 * Hosts the full community message screen: ten CommunityNewMessageFragment pages, each made with
 * its own page type, shown in a ViewPager whose swiping is turned off, with a TabBarView above it
 * as the only way to change page. Choosing a tab moves the pager, and a page change moves the tab
 * back, so the two stay in step. Tab labels come from a string array and pages come from the
 * fragment list, so both lengths must match for each tab to have its own page. The back button
 * finishes the activity.
 */
package com.calberio.ai.community.message;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;

import java.util.ArrayList;

public class CommunityNewMessageAllActivity extends BaseActivity implements View.OnClickListener {
    private ScrollViewPager viewPager;
    private TabBarView tabBarView;
    private TabBarView.TabAdapter tabAdapter;
    /**
     * Built once in initData. The pager adapter hands out these same instances by index, so their
     * order here is the page order.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Loaded from resources in initData. Its length sets the tab count and tabTitles[i] labels tab
     * i, so it should have one entry per fragment.
     */
    private String[] tabTitles;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_new_message_all);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        // initNavBar and initView run first because initData builds the tab bar and pager, whose
        // listener and adapter both use the viewPager found in initView.
        initNavBar();
        initView();
        initData();
    }

    private void initView(){
        loadingLight = true;
        viewPager = (ScrollViewPager) findViewById(R.id.pager);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    private void initNavBar() {
        messageId = getIntent().getStringExtra("id");
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.community_message);
    }

    private void initData(){
        tabTitles = getResources().getStringArray(R.array.sponsor_tab_arr);
        fragments = new ArrayList<>();
        // The order of these adds fixes the tab-to-page mapping: tab 0 shows the grouped list and
        // each later tab shows one category page in the order listed.
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_GROUPED));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_1));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_2));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_3));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_4));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_5));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_6));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_7));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_8));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_CATEGORY_10));

        // The tab bar is set up before the pager; initPager then sets the adapter, page 0 and the
        // page listener that feeds back into the tab bar.
        initTabBar();
        initPager();
    }

    /**
     * 初始化TabBar
     */
    private void initTabBar(){
        tabBarView = (TabBarView)findViewById(R.id.tabBarView);
        tabAdapter = new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int i, View view) {
                // Reuses the view the tab bar passes in when there is one; otherwise inflates the
                // shared tab layout with no parent.
                if(view == null){
                    view = LayoutInflater.from(CommunityNewMessageAllActivity.this).inflate(R.layout.item_community_merchants_tab,null);
                }
                TextView textView = (TextView)view.findViewById(R.id.tv_name);
                ImageView imageView = (ImageView)view.findViewById(R.id.tab_img);
                View lineView = view.findViewById(R.id.tab_line);
                // Normal and selected tab views differ only in this underline. INVISIBLE keeps its
                // layout space, so the text does not shift when selection changes.
                lineView.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                textView.setText(tabTitles[i]);
                return view;
            }

            @Override
            public View getSelectedView(int i, View view) {
                if(view == null){
                    view = LayoutInflater.from(CommunityNewMessageAllActivity.this).inflate(R.layout.item_community_merchants_tab,null);
                }
                TextView textView = (TextView)view.findViewById(R.id.tv_name);
                ImageView imageView = (ImageView)view.findViewById(R.id.tab_img);
                View lineView = view.findViewById(R.id.tab_line);
                lineView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                textView.setText(tabTitles[i]);
                return view;
            }

            @Override
            public void onTabStateChanged(View view, boolean b) {
            }

            @Override
            public int getCount() {
                // The tab count comes from the titles, separately from fragments.size() used by
                // the pager.
                return tabTitles.length;
            }
        };

        tabBarView.setAdapter(tabAdapter);
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                // A tab tap is the way pages change, since swiping is turned off in initPager.
                viewPager.setCurrentItem(i);
            }
        });
        // Starts on tab 0 to match page 0, which initPager sets.
        tabBarView.selectTab(0);
    }

    private void initPager(){
        viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        // With scrolling off, the user cannot swipe between pages; only setCurrentItem from a tab
        // tap moves the pager.
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the highlighted tab in line with the page shown when the pager changes
                // page.
                tabBarView.selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Serves the prebuilt fragments by position. getItem returns stored instances rather than new
     * ones, so every page keeps the fragment created in initData.
     */
    public class MessagePagerAdapter extends FragmentStatePagerAdapter {

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are empty because the labels are drawn by TabBarView.
            return "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(position > fragments.size())
            super.destroyItem(container, position, object);
        }
    }
}
