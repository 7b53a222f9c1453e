/*
 * Builds a screen with a back button, a title, a collect button, a tab bar and a pager of four
 * DreamStarterClassFragment pages built with arguments 0 to 3. The tab bar and the pager drive
 * each other. Picking a tab sets the pager's current item, and a page change selects the matching
 * tab. The collect button opens DreamStarterCollectListActivity, and the back button finishes the
 * host activity.
 */
package com.calberio.ai.dreamstarter.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.dreamstarter.DreamStarterCollectListActivity;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.utils.DensityUtils;

import java.util.ArrayList;

/**
 * Hosts four DreamStarterClassFragment pages behind a tab bar. Tab index i and page index i are assumed to
 * refer to the same item.
 */
public class DreamStarterFragment extends BaseFragment implements View.OnClickListener{
    private ScrollViewPager viewPager;

    private TabBarView tabBarView;

    private ArrayList<Fragment> fragments;

    private TextView titleView;

    /**
     * When true, initView hides the back button.
     */
    private boolean backHidden;

    private ImageView recordButton;
    private ImageView collectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_dreamstarter, null);

        initView();

        initTabs();

        initPager();

        // Selects the first tab once the pager exists, since the tab listener calls
        // viewPager.setCurrentItem.
        tabBarView.selectTab(0);
    }

    private void initPager() {
        fragments = new ArrayList<>();
        // The pages are created once and kept in fragments. The pager adapter hands back these
        // same objects rather than making new ones.
        fragments.add(DreamStarterClassFragment.newInstance(0));
        fragments.add(DreamStarterClassFragment.newInstance(1));
        fragments.add(DreamStarterClassFragment.newInstance(2));
        fragments.add(DreamStarterClassFragment.newInstance(3));

        viewPager = rootView.findViewById(R.id.view_pager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new DreamStarterPagerAdapter(getChildFragmentManager()));
        viewPager.setScrollble(false);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBarView.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initTabs() {
        // The adapter below captures titles, and tab i shows titles[i].
        String[] titles = getResources().getStringArray(R.array.dreamstarter_names);

        tabBarView = rootView.findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter(){
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public void onTabStateChanged(View view, boolean b) {

            }

            @Override
            public View getNormalView(int i, View view) {
                return createTabView(i, view, false);
            }

            @Override
            public View getSelectedView(int i, View view) {
                return createTabView(i, view, true);
            }

            // Serves both the normal and the selected views. It reuses convertView when one is
            // given, then resets the text, the indicator size and the colors in every case, so a
            // reused view carries nothing from before.
            public View createTabView(int position, View convertView, boolean isSelected) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.tabcell_daily_main, null);
                }
                TextView tvTitle = (TextView) ViewHolderUtil.get(convertView, R.id.tv_name);
                tvTitle.setText(titles[position]);

                View indicator = ViewHolderUtil.get(convertView, R.id.view_line);
                // The indicator is a bar 3dp high with 15dp margins on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity, 3.0F));
                params.leftMargin = DensityUtils.dip2px(activity, 15.0F);
                params.rightMargin = DensityUtils.dip2px(activity, 15.0F);

                indicator.setLayoutParams(params);
                indicator.setBackgroundResource(R.color.common_orange);


                if (isSelected) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setBackgroundColor(Color.parseColor("#00B3F5"));
                    tvTitle.setTextColor(Color.parseColor("#00B3F5"));
                } else {
                    // INVISIBLE rather than GONE keeps the bar's 3dp of height, so the tab text
                    // does not shift when the selection changes.
                    indicator.setVisibility(View.INVISIBLE);
                    indicator.setBackgroundColor(Color.parseColor("#282828"));
                    tvTitle.setTextColor(Color.parseColor("#282828"));
                }
                return convertView;
            }
        });

        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                viewPager.setCurrentItem(i);
            }
        });
    }

    private void initView() {
        if (backHidden) {
            rootView.findViewById(R.id.back_btn).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.back_btn).setOnClickListener(this);
        titleView = rootView.findViewById(R.id.title_tv);
        recordButton = rootView.findViewById(R.id.record_btn);
        collectButton = rootView.findViewById(R.id.collect_btn);

        titleView.setText(R.string.ds_activity_record);
        collectButton.setVisibility(View.VISIBLE);

        recordButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.collect_btn:
                startActivity(new Intent(activity, DreamStarterCollectListActivity.class));
                break;
        }
    }


    /**
     * Takes effect only if called before onCreate, because initView reads backHidden just once.
     */
    public void setFromMain(Boolean hidden) {
        this.backHidden = hidden;
    }

    /**
     * Serves the prebuilt pages by position, and its count is fragments.size(), which is four
     * here.
     */
    public class DreamStarterPagerAdapter extends FragmentPagerAdapter {
        public DreamStarterPagerAdapter(FragmentManager fm) {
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
            // Returns an empty title because the tab bar draws the labels.
            return "";
        }

        /**
         * Overrides the View-based overload. It casts the container to ViewPager, adds the
         * fragment's existing view and returns the fragment itself as the page's key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
