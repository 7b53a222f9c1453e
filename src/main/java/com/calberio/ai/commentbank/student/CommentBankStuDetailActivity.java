/*
 * Shows one student's comment-bank records as swipeable list pages for a selected school year,
 * under a collapsing header with the student's avatar and name. onCreate parses the student from
 * the intent, then initView builds the header and the year switcher, which picks the initial year.
 * Next, initPages creates one CommentBankListFragment per page and initTabs builds the matching
 * tab bar; userType decides whether there are one, two or three pages. The tab bar and the
 * ViewPager move each other through their listeners. The year arrows push the new year id into the
 * pages through refreshFragments.
 */
package com.calberio.ai.commentbank.student;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.fragment.CommentBankListFragment;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.view.ShapeTextView;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentBankStuDetailActivity extends BaseActivity {

    private TextView yearTv;
    private TextView lastTv;
    private TextView nextTv;
    /**
     * Position of yearObj inside the cached yearList; the year arrows change it.
     */
    private int yearIndex;

    private JSONObject yearObj;
    private JSONArray yearList;

    /**
     * Always a JSONObject after parseStudent; it is empty when the intent extra could not be
     * parsed.
     */
    private JSONObject studentObj;

    private TabBarView tabBarView;
    private ArrayList<Fragment> fragments;
    private ScrollViewPager viewPager;
    private TextView titleTv;
    private TextView nameTv;
    private ImageView headImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_stu_detail);
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));
        // initView must run before initPages, because initPages reads getYearId, and the year is
        // chosen by updateYear(true) at the end of initView.
        parseStudent();
        initView();
        initPages();
        initTabs();
    }

    private void parseStudent() {
        yearList = CommentBankCache.yearList;
        try {
            studentObj = new JSONObject(getIntent().getStringExtra("studentObj"));
        } catch (Exception e) {
            // The empty fallback makes later optString reads return "", so the header and the page
            // arguments still work without student data.
            studentObj = new JSONObject();
            e.printStackTrace();
        }
    }

    private void initPages() {
        // Only the year at creation time is passed here; later year changes reach the pages
        // through refreshFragments.
        String yearId = getYearId();
        String stuId = studentObj.optString("id");

        viewPager = (ScrollViewPager)findViewById(R.id.viewPager);
        fragments = new ArrayList();
        // Page order is tags, plain, filter. userType 1 gets only the first page, userType 2 gets
        // all three, and any other value gets two. initTabs builds its titles under the same
        // conditions, and one position indexes both lists, so the two must change together.
        fragments.add(CommentBankListFragment.newInstance(CommentBankListFragment.PAGE_TYPE_TAGS, yearId, stuId));
        if (userType != 1) {
            fragments.add(CommentBankListFragment.newInstance(CommentBankListFragment.PAGE_TYPE_PLAIN, yearId, stuId));
        }
        if (userType == 2) {
            fragments.add(CommentBankListFragment.newInstance(CommentBankListFragment.PAGE_TYPE_FILTER, yearId, stuId));
        }
        FragmentAdapter adatper = new FragmentAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(adatper);

        // Keep the tab bar in step with the current page
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                tabBarView.selectTab(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void initTabs() {
        // Titles mirror the fragment list built in initPages, entry for entry.
        final ArrayList<String> tabTitles = new ArrayList();
        tabTitles.add(getString(R.string.cb_zs_me));
        if (userType != 1) {
            tabTitles.add(getString(R.string.cb_me_zs));
        }
        if (userType == 2) {
            tabTitles.add(getString(R.string.cb_unpublished_zs));
        }

        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        if (userType == 1) {
            // With a single page the tab strip is hidden.
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
        }
        tabBarView.setAdapter(new TabBarView.TabAdapter(){

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position ,convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            @Override
            public void onTabStateChanged(View tabView, boolean isSelected) {

            }

            public View createTabView(final int position, View convertView, boolean isSelected) {
                if (null == convertView) {
                    // The cell layout is inflated only when no view is handed back for reuse.
                    convertView = View.inflate(context,
                            R.layout.tabcell_commentbank, null);
                }
                ShapeTextView tabTextView = (ShapeTextView) ViewHolderUtil.findView(convertView , R.id.tv_name);
                String title = tabTitles.get(position);
                tabTextView.setText(title);
                // A selected tab gets a white fill with a stroke of width 2; an unselected one
                // gets a light grey fill and no stroke.
                if (isSelected) {
                    tabTextView.getShapeDrawableBuilder().setSolidColor(Color.WHITE).setStrokeWidth(2).intoBackground();
                } else {
                    tabTextView.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0")).setStrokeWidth(0).intoBackground();

                }
                return convertView;
            }
        });

        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position);

            }
        });
        try {
            // The "tab" extra picks the starting tab and defaults to 0; any exception falls back
            // to 0.
            int tabIndex = getIntent().getIntExtra("tab", 0);
            tabBarView.selectTab(tabIndex);
        } catch (Exception e) {
            tabBarView.selectTab(0);
        }

    }

    /**
     * Passes the current year id to each list page after a year change.
     */
    private void refreshFragments() {
        if (fragments != null) {
            String yearId = getYearId();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(0);
                if (f instanceof CommentBankListFragment) {
                    ((CommentBankListFragment) fragments.get(i)).setYearId(yearId);
                }
            }
        }
    }

    private void updateYear(boolean isInit) {
        if (yearList != null) {
            if (isInit) {
                for (int i = 0; i < yearList.length(); i++) {
                    // The initial year comes from CommentBankCache.currentYear, not from the intent.
                    // It is matched by numeric id, and the last match wins.
                    if (CommentBankCache.currentYear != null && yearList.optJSONObject(i).optInt("id") == CommentBankCache.currentYear.optInt("id")) {
                        yearObj = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                // No cached current year, or no matching id, leaves yearObj null here, so the
                // first cached year is used.
                if (yearObj == null) {
                    yearObj = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                yearObj = yearList.optJSONObject(yearIndex);
            }
        }
        if (yearObj != null) {
            yearTv.setText(yearObj.optString("start_year") + " - " + yearObj.optString("end_year"));
        }

    }

    public String getYearId() {
        if (yearObj != null) {
            return yearObj.optString("id");
        } else {
            return "";
        }
    }

    private void initView() {
        titleTv = findViewById(R.id.title_tv);
        nameTv = findViewById(R.id.name_tv);
        headImg = findViewById(R.id.head_img);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.head_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The collapse ratio is the scroll offset over the total scroll range, clamped to
                // 0 to 1. With a range of 300, an offset of -150 gives 0.5, so the title stays
                // hidden over a clear toolbar; -300 gives 1, which shows the title and the
                // coloured toolbar.
                float alpha = Math.min(1,
                        Math.max(0, (float)Math.abs(verticalOffset) /appBarLayout.getTotalScrollRange()));
                if (alpha == 1) {
                    titleTv.setVisibility(View.VISIBLE);
                    findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#FBEEFF"));
                } else {
                    titleTv.setVisibility(View.GONE);
                    findViewById(R.id.toolbar_layout).setBackgroundColor(Color.TRANSPARENT);

                }

            }
        });
        if (studentObj != null) {
            // The name is set both in the expanded header and in the toolbar title, which only
            // shows when the header is fully collapsed.
            ImageLoader2.loadImage(studentObj.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
            titleTv.setText(studentObj.optString("name"));
            nameTv.setText(studentObj.optString("name"));
        }

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentBankStuDetailActivity.this.finish();
            }
        });

        yearTv = findViewById(R.id.year_tv);
        lastTv = findViewById(R.id.last_tv);

        nextTv = findViewById(R.id.next_tv);

        // "Next" moves toward index 0, for example from 1 to 0, and does nothing once the index is
        // already 0.
        nextTv.setOnClickListener(l -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex -= 1;
            updateYear(false);
            refreshFragments();
        });

        lastTv.setOnClickListener(l -> {
            if (yearList == null) {
                return;
            }

            // "Last" moves toward the end of the list and stops at yearList.length() - 1.
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex += 1;
            updateYear(false);
            refreshFragments();

        });

        // Must run after yearTv is assigned and before initPages, which reads the year id that
        // this sets.
        updateYear(true);
    }
}
