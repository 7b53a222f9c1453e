/*
 * Shows one or two QR code pages, switched by a tab bar above a pager that cannot be swiped. For
 * user type 3, a tab for the child is added, titled with a localised name and backed by a fragment
 * built from getUserId with type 2. The personal tab and fragment are dropped only when user type
 * is 3 and the "isLib" extra is true. Tab titles and fragments are built under the same
 * conditions, so tab index and page index match. onCreate must load the user before building tabs
 * and create the pager before the tab bar selects its first tab.
 */
package com.calberio.ai.attendance;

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
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.utils.DensityUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountQrCodeActivity extends BaseActivity implements View.OnClickListener{

    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;


    /**
     * Set in initView and read in setupTabBar to title the child tab, so initView must run first.
     */
    private JSONObject userInfo;



    /**
     * Relies on viewPager already existing, because the selection listener and the selectTab(0)
     * call below both drive it.
     */
    private void setupTabBar() {
        this.tabBar = (TabBarView)this.findViewById(R.id.tabBarView);
        final ArrayList<String> tabTitles = new ArrayList<String>();

        // Must match the condition in setupViewPager; otherwise a tab would open the wrong
        // fragment. For example, user type 3 with isLib true gives only the child tab at index 0.
        if (!(userType ==3 && getIntent().getBooleanExtra("isLib", false))){
            tabTitles.add(getString(R.string.atte_checkin_personal));//個人
        }
        if (this.userType == 3) {
            String firstName;
            // Chinese locales always use name_zh; other locales use name_en and fall back to
            // name_zh only when name_en is empty.
            if (RequestParams.isChineseLocale(context)) {
                firstName = userInfo.optString("name_zh");
            } else {
                if (userInfo.optString("name_en").equalsIgnoreCase("")) {
                    firstName = userInfo.optString("name_zh");
                } else {
                    firstName = userInfo.optString("name_en");
                }
            }
            //孩子
            tabTitles.add(getString(R.string.atte_child) + "：" + firstName);
        }

        // Each tab reuses one cell layout; normal and selected views differ only in underline
        // visibility and colour.
        this.tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public void onTabStateChanged(View tabBarCellView, boolean isSelected) {
            }

            @Override
            public View getNormalView(int position, View contentView) {
                return getTabView(position, contentView, false);
            }

            @Override
            public View getSelectedView(int position, View contentView) {
                return getTabView(position, contentView, true);
            }

            // Inflates a cell only when none is passed in, then restyles it on every call so a
            // reused cell shows the right state.
            public View getTabView(int position, View contentView, boolean selected) {
                if (contentView == null) {
                    contentView = View.inflate(context, R.layout.tabcell_daily_main, null);
                }

                TextView textView_name = (TextView) ViewHolderUtil.get(contentView, R.id.tv_name);
                textView_name.setText(tabTitles.get(position));

                View line = ViewHolderUtil.get(contentView, R.id.view_line);
                // Gives the underline a fixed size of 100dp by 1.5dp, converted to pixels for the
                // current screen density.
                line.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dp2px(context,100.0f),DensityUtils.dp2px(context,1.5f)));
                if(selected){
                    line.setVisibility(View.VISIBLE);
                    line.setBackgroundColor(Color.parseColor("#03C2CA"));
                    textView_name.setTextColor(Color.parseColor("#03C2CA"));
                }else{
                    line.setVisibility(View.INVISIBLE);
                    line.setBackgroundColor(Color.parseColor("#262626"));
                    textView_name.setTextColor(Color.parseColor("#262626"));
                }
                return contentView;
            }
        });

        // Since swiping is off, tapping a tab is the only way the page changes.
        this.tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                AccountQrCodeActivity.this.viewPager.setCurrentItem(position);
            }
        });
        // Selects the first tab, which is the personal tab unless it was left out.
        this.tabBar.selectTab(0);
    }


    private void initView(){
        this.findViewById(R.id.back_btn).setOnClickListener(this);

        // Loads the current user from the shared RequestParams instance; setupTabBar uses it to
        // name the child tab.
        userInfo = RequestParams.getInstance(context).getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                this.finish();
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_qr_code);

        // The order matters: initView supplies userInfo, and setupViewPager creates the pager that
        // setupTabBar's first tab selection moves.
        this.initView();
        this.setupViewPager();
        this.setupTabBar();
    }

    /**
     * Builds each fragment once up front; the pager adapter hands back these same instances rather
     * than creating new ones.
     */
    private void setupViewPager() {
        this.fragments = new ArrayList<Fragment>();

        if (!(userType ==3 && getIntent().getBooleanExtra("isLib", false))){

            // The personal page is keyed by the login user id together with the activity's own
            // user type.
            this.fragments.add(QrCodeFragment.newInstance(""+RequestParams.getInstance(this).getLoginUserId(), userType));
        }
        if (this.userType == 3) {
            // The child page uses getUserId with a fixed type of 2, not the login id.
            this.fragments.add(QrCodeFragment.newInstance(""+RequestParams.getInstance(this).getUserId(), 2));

        }


        this.viewPager = (ScrollViewPager)this.findViewById(R.id.view_pager);
        this.viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // Turns off swiping so the tab bar is the only way to move between pages.
        this.viewPager.setScrollble(false);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in line with the pager if its page changes by other
                // means.
                AccountQrCodeActivity.this.tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves the prebuilt fragments list, so getCount and getItem follow the list's size and
     * order.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return AccountQrCodeActivity.this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager; a given position always maps to the
            // same fragment.
            return AccountQrCodeActivity.this.fragments.get(position);
        }

        /**
         * The View-based overload attaches the fragment's current root view straight to the pager
         * and returns the fragment itself as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty because the tab bar shows the titles instead of the pager.
            return "";
        }
    }

}
