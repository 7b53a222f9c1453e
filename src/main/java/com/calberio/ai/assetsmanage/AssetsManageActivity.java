/*
 * Shows the assets management screen: a title bar with a back button and a menu button, and a
 * two-page tab pager whose pages are AssetsManageFragment instances created with arguments 1 and
 * 2. onCreate sets the layout, then wires the title bar and builds the tabs. The inner adapter
 * reads the activity's titles and fragments lists, so both are filled before it is attached. The
 * menu button opens a bottom dialog whose cycle entry is shown only while AssetsStockFlags.flag is
 * true, and each entry starts another activity. onResume sets the shared AssetsStockFlags.count to
 * 1 each time the screen comes to the front.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.fragment.AssetsManageFragment;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.library.CycleManageActivity;
import com.utils.widget.ScrollViewPager;

import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AssetsManageActivity extends BaseActivity implements View.OnClickListener {
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private List<String> titles;
    /**
     * Index i here pairs with index i of titles, and both lists hold two entries, so the adapter's
     * count and titles stay in step.
     */
    private ArrayList<Fragment> fragments;
    private void initView(){
        TextView title_tv = findViewById(R.id.title_tv);
        title_tv.setText(R.string.assets_manage);

        findViewById(R.id.back_btn).setOnClickListener(this);
        // The menu_scan button is made visible and reused here to open the bottom menu built in
        // showMenuDialog.
        findViewById(R.id.menu_scan).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_scan).setOnClickListener(this);
    }
    private void initTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        //设置Tab标题
        titles = new ArrayList<>();
        titles.add(getString(R.string.assets_gdzc));
        titles.add(getString(R.string.assets_xhp));

        //构建适配器
        fragments = new ArrayList<Fragment>();

        // Argument 1 goes with the first title and 2 with the second, so page 0 shows the
        // assets_gdzc title and page 1 the assets_xhp title.
        fragments.add(AssetsManageFragment.newInstance(1));
        fragments.add(AssetsManageFragment.newInstance(2));

        //设置TabLayout模式
        tabLayout.setxTabDisplayNum(titles.size());

        ManagePagerAdapter adapter = new ManagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Called after setAdapter so the tabs are built from the adapter's pages and getPageTitle
        // values.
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
     * Serves the prebuilt fragments by position instead of creating new ones, reading the outer
     * activity's lists, so getCount and getPageTitle follow whatever those lists hold.
     */
    public class ManagePagerAdapter extends FragmentPagerAdapter {

        public ManagePagerAdapter(FragmentManager fm) {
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

        findViewById(R.id.top_layout).setPadding(0, ScreenUtils.getStatusBarHeight(context),0,0);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_manage);

        initView();
        initTabs();
    }
    private void showMenuDialog(){
        CommonBottomMenuDialog commonBottomMenuDialog = new CommonBottomMenuDialog(context,
                R.layout.dialog_asset_memu);
        // When the flag is false the cycle entry is set to GONE, so it takes no space in the menu
        // and cannot be selected.
        if(!AssetsStockFlags.flag) {
            commonBottomMenuDialog.getDialog().findViewById(R.id.dialog_cycle).setVisibility(View.GONE);
        }
        // The dialog is dismissed after the switch for every selection, including ids that match
        // neither case.
        commonBottomMenuDialog.setItemSelectListener((id)-> {
            switch (id){
                case R.id.dialog_cycle:
                    Intent intent = new Intent(this, CycleManageActivity.class);
                    // The target activity receives pageType set to its cycle count list constant
                    // and isAsset set to true.
                    intent.putExtra("pageType", CycleManageActivity.TYPE_CYCLE_COUNT_LIST);
                    intent.putExtra("isAsset",true);
                    startActivity(intent);
                    break;
                case R.id.dialog_manage:
                    startActivity(new Intent(this, AssetsBorrowReturnActivity.class));
                    break;
            }
            commonBottomMenuDialog.dismiss();
        });
        commonBottomMenuDialog.show();
    }

    @Override
    protected void onResume() {
        // Set to 1 on every resume, including returns from the activities started by the menu.
        AssetsStockFlags.count = 1;
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_scan:
                showMenuDialog();
                break;
        }
    }
}
