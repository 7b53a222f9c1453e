/*
 * Shows the assets message screen: a title with a back button that finishes the activity, and a
 * five-page tab pager of AssetsMessageFragment pages. initTabs reads the string array
 * assets_tab_message and takes entries 0, 1, 3, 4 and 5 as titles, creating a fragment with the
 * same number for each, so entry 2 gets no tab. The inner adapter serves those prebuilt fragments
 * and titles by position from the activity's lists, which onCreate fills before attaching it.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.fragment.AssetsMessageFragment;
import com.utils.widget.ScrollViewPager;

import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AssetsMessageActivity extends BaseActivity {
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private List<String> titles;
    private ArrayList<Fragment> fragments;

    private void initView(){
        TextView title_tv = findViewById(R.id.title_tv);
        title_tv.setText(R.string.assets_message_notice);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * The array must hold at least six entries, since index 5 is read; a shorter array throws
     * ArrayIndexOutOfBoundsException in initTabs.
     */
    private String[] tabArray;
    private void initTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        tabArray = getResources().getStringArray(R.array.assets_tab_message);

        //设置Tab标题
        titles = new ArrayList<>();
        titles.add(tabArray[0]);
        titles.add(tabArray[1]);
        // Index 2 is skipped here and in the fragment list below, keeping each title paired with
        // the fragment built from the same array index.
        titles.add(tabArray[3]);
        titles.add(tabArray[4]);
        titles.add(tabArray[5]);

        //构建适配器
        fragments = new ArrayList<Fragment>();

        // Tab position and fragment argument differ from the third tab on: position 2 gets 3,
        // position 3 gets 4 and position 4 gets 5.
        fragments.add(AssetsMessageFragment.newInstance(0));
        fragments.add(AssetsMessageFragment.newInstance(1));
        fragments.add(AssetsMessageFragment.newInstance(3));
        fragments.add(AssetsMessageFragment.newInstance(4));
        fragments.add(AssetsMessageFragment.newInstance(5));

        MessagePagerAdapter adapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Runs after setAdapter so the tabs are built from the five pages and their titles.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
    /**
     * Returns the same fragment instances and titles by position, so its count is
     * fragments.size(), five here.
     */
    public class MessagePagerAdapter extends FragmentPagerAdapter {

        public MessagePagerAdapter(FragmentManager fm) {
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
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);

        }

    }
    private void initStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);

        ((LinearLayout) findViewById(R.id.top_layout)).setPadding(0, ScreenUtils.getStatusBarHeight(context),0,0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_message);

        initView();
        initTabs();
    }
}
