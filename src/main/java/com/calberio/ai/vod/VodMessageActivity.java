package com.calberio.ai.vod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.vod.fragment.VodMessageFragment;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class VodMessageActivity extends BaseActivity {

    private TextView toolbarTitle;
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private List<String> tabTitles;
    private ArrayList<Fragment> fragments;
    /**
     * Pages and titles are read from the parallel fragments and tabTitles lists by index.
     */
    public class VodMessagePagerAdapter extends FragmentPagerAdapter{

        public VodMessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
    private void initView(){
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.vod_msg_title);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.vod_msg_unread));
        tabTitles.add(getString(R.string.vod_msg_read));
        fragments = new ArrayList<>();
        // 2: unread messages, 1: read messages
        fragments.add(VodMessageFragment.newInstance(2));
        fragments.add(VodMessageFragment.newInstance(1));
        VodMessagePagerAdapter homeCateAdapter = new VodMessagePagerAdapter(getSupportFragmentManager());
        // The adapter is set after both lists are filled, because getCount and getPageTitle read
        // them.
        viewPager.setAdapter(homeCateAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setContentView must come before initView, which looks up the toolbar, tab layout and
        // pager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_message);
        setTopPaddingHeight(getColor(R.color.vod_bg));
        initView();
    }
}
