/*
 * Teacher's overview screen for the cached class. It has a header with the class cover and a
 * school-year selector, above two swipeable pages (class overview and student list) that are
 * switched by a matching tab bar. onCreate reads the year list and class from CommentBankCache,
 * settles the year, then builds the pages with that year's id before the tab bar. Stepping to
 * another year writes it back to CommentBankCache.currentYear and passes its id to both pages
 * through setYearId.
 */
package com.calberio.ai.commentbank.overview;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.fragment.OverViewClassFragment;
import com.calberio.ai.commentbank.overview.fragment.OverViewStuListFragment;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverViewTeaIndexActivity extends BaseActivity {

    private TextView lastTV;

    private TextView nextTV;

    private TextView yearTV;

    private JSONArray yearList;

    private JSONObject currentYear;

    /**
     * Position of currentYear in yearList; the arrow handlers keep it between 0 and length minus
     * 1.
     */
    private int yearIndex;

    private ScrollViewPager viewPager;

    /**
     * Page order here must match the tab titles, because tab indexes and page indexes are used
     * interchangeably.
     */
    private ArrayList<Fragment> fragments;

    private TabBarView tabBarView;

    private JSONObject coverInfo;

    public String getCurrentYearId(){
        if(currentYear!=null){
            return currentYear.optString("id");
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_tea_index);
        loadIntentData();
        initView();
        initViewPager();
        initTabBar();
    }

    private void loadIntentData(){
        this.yearList = CommentBankCache.yearList;
        this.coverInfo = CommentBankCache.currentClass;
    }

    private void initViewPager(){
        String currentYearId = getCurrentYearId();
        viewPager = findViewById(R.id.viewPager);
        fragments = new ArrayList<>();
        fragments.add(OverViewClassFragment.newInstance(currentYearId));
        fragments.add(OverViewStuListFragment.newInstance(currentYearId));
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(adapter);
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

    private void initTabBar() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.cb_class_overview));
        titles.add(getString(R.string.cb_stu_overview));
        tabBarView = findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position, convertView,false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView,true);
            }

            @Override
            public void onTabStateChanged(View selectedView, boolean isSelected) {

            }

            // Reuses convertView when one is given, otherwise inflates the cell. A selected tab
            // gets a white fill with stroke width 2; the others get a light grey fill and no
            // stroke.
            public View createTabView(int position, View convertView,boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView shapeTextView = ViewHolderUtil.get(convertView, R.id.tv_name);
                shapeTextView.setText(titles.get(position));
                if(selected){
                    shapeTextView.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#FFFFFF")).setStrokeWidth(2).intoBackground();
                }else {
                    shapeTextView.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0")).setStrokeWidth(0).intoBackground();
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return titles.size();
            }
        });

        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        // The optional "tab" extra picks the starting tab; it defaults to 0, the class overview.
        tabBarView.selectTab(getIntent().getIntExtra("tab", 0));
    }


    /**
     * Sends the current year id to each page whose type it recognises; any other fragment type is
     * skipped.
     */
    private void refreshFragments(){
        if(fragments!=null){
            for (int i = 0; i < fragments.size(); i++) {
                if(fragments.get(i) instanceof OverViewClassFragment){
                    ((OverViewClassFragment)fragments.get(i)).setYearId(getCurrentYearId());
                }

                if(fragments.get(i) instanceof OverViewStuListFragment){
                    ((OverViewStuListFragment)fragments.get(i)).setYearId(getCurrentYearId());
                }
            }
        }
    }

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            finish();
        });
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));
        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#FBEEFF"));

        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTV = findViewById(R.id.cover_tv);
        // A class of type 3 always shows its icon image. Other types show the img image, or the
        // short_name text when img is empty. With no cached class, both views are hidden.
        if (coverInfo != null) {
            String img;
            if (coverInfo.optInt("type") != 3) {
                img = coverInfo.optString("img");
                coverTV.setText(coverInfo.optString("short_name"));
                if (!TextUtils.isEmpty(img)) {
                    coverTV.setVisibility(View.GONE);
                    coverImg.setVisibility(View.VISIBLE);
                } else {
                    coverImg.setVisibility(View.GONE);
                    coverTV.setVisibility(View.VISIBLE);
                }
            } else {
                coverImg.setVisibility(View.VISIBLE);
                coverTV.setVisibility(View.GONE);
                img = coverInfo.optString("icon");
            }

            // Called in both branches; for a non-3 type with an empty img, the image view is
            // already hidden.
            ImageLoader.loadImage(coverImg, img,
                    null, 100);
        } else {
            coverImg.setVisibility(View.GONE);
            coverTV.setVisibility(View.GONE);
        }

        yearTV = findViewById(R.id.year_tv);
        lastTV = findViewById(R.id.last_tv);
        nextTV = findViewById(R.id.next_tv);
        // Next steps toward index 0 and last steps toward the end of the list. Each step picks up
        // the new year and hands its id to the pages.
        nextTV.setOnClickListener(view -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex = yearIndex - 1;
            refreshYear(false);
            refreshFragments();
        });
        lastTV.setOnClickListener(view -> {
            if (yearList == null) {
                return;
            }
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex = yearIndex + 1;
            refreshYear(false);
            refreshFragments();
        });
        refreshYear(true);


    }


    /**
     * Unlike the student screen, currentYear starts null here, so the fallback to the first entry
     * runs whenever no id matches. The loop does not stop at a match, so with duplicate ids the
     * last one wins.
     */
    private void refreshYear(boolean init) {
        if (yearList != null) {
            if (init) {
                for (int i = 0; i < yearList.length(); i++) {
                    JSONObject yearInfo = yearList.optJSONObject(i);
                    if (CommentBankCache.currentYear != null && yearInfo.optInt("id") == CommentBankCache.currentYear.optInt("id")) {
                        currentYear = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (currentYear == null) {
                    currentYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                currentYear = yearList.optJSONObject(yearIndex);
            }

        }

        if (currentYear != null) {
            // Each resolved year is stored back in the shared cache, which
            // OverViewStuIndexActivity reads as its preset year.
            CommentBankCache.currentYear = currentYear;
            yearTV.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }
}
