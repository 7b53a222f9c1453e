/*
 * Shows one campaign, parsed from the "jsonObjectData" intent extra, as a tab bar linked to a
 * pager of CampaignDetailFragment pages. onCreate parses the JSON and, only when parsing succeeds,
 * runs setupNavbar, setupTabs and setupPager in that order. setupNavbar must come first because it
 * looks up the tab bar and pager that the other two use. Tab titles are chosen by user type and
 * shared by both adapters, so tab count and page count match, and tab and page selection call into
 * each other to stay in step.
 */
package com.calberio.ai.campaign;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDetailActivity extends BaseActivity {

    private TabBarView tabBarView;
    private ScrollViewPager viewPager;
    /**
     * Parsed once in onCreate; stays null when the extra is not valid JSON, and then no view setup
     * runs.
     */
    private JSONObject detailData;
    /**
     * Set in setupTabs and read by both adapters as their count, so setupPager must run after
     * setupTabs.
     */
    private String[] tabTitles;

    private void setupNavbar(JSONObject jsonObject) {
        ((TextView)findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
        ((TextView)findViewById(R.id.navbar_top_title)).setText(jsonObject.optString("name"));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Looked up here rather than in setupTabs, which is why this method has to run before
        // setupTabs and setupPager.
        tabBarView=findViewById(R.id.tabBarView);
        viewPager=findViewById(R.id.viewpager);
    }

    public void setupTabs(){
        // User type 1 gets the teacher titles and a visible tab bar; every other user gets the
        // parent/student titles with the bar hidden, so they can change page only by swiping.
        if (RequestParams.getInstance(this).getUserType()==1){
            tabTitles = getResources().getStringArray(R.array.camp_tabsname_teacher);
            tabBarView.setVisibility(View.VISIBLE);
        }else {
            tabTitles = getResources().getStringArray(R.array.camp_tabsname_parent_or_student);
            tabBarView.setVisibility(View.GONE);
        }
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabTitles==null?0:tabTitles.length;
            }

            @Override
            public View getNormalView(int paramInt, View paramView) {
                if (paramView == null) {
                    paramView = View.inflate(CampaignDetailActivity.this, R.layout.item_tab_campaign_detail, null);
                }
                // The first title is used as-is; later titles are format strings filled with the
                // campaign's student_count, so a title holding %s with a count of 12 shows 12 in
                // its place.
                if (paramInt==0){
                    ((TextView) paramView.findViewById(R.id.textView)).setText(tabTitles[paramInt]);
                }else {
                    ((TextView) paramView.findViewById(R.id.textView)).setText(String.format(tabTitles[paramInt],detailData.optString("student_count")));
                }
                ((TextView) paramView.findViewById(R.id.textView)).setTextColor(Color.parseColor("#282828"));
                paramView.findViewById(R.id.red_line).setVisibility(View.INVISIBLE);
                return paramView;
            }

            @Override
            public View getSelectedView(int paramInt, View paramView) {
                if (paramView == null)
                    paramView = View.inflate(CampaignDetailActivity.this, R.layout.item_tab_campaign_detail, null);
                if (paramInt==0){
                    ((TextView) paramView.findViewById(R.id.textView)).setText(tabTitles[paramInt]);
                }else {
                    ((TextView) paramView.findViewById(R.id.textView)).setText(String.format(tabTitles[paramInt],detailData.optString("student_count")));
                }
                ((TextView) paramView.findViewById(R.id.textView)).setTextColor(Color.parseColor("#C779C0"));
                // The selected view differs from the normal view only in text colour and the
                // visible underline.
                paramView.findViewById(R.id.red_line).setVisibility(View.VISIBLE);
                return paramView;
            }

            @Override
            public void onTabStateChanged(View paramView, boolean paramBoolean) {
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int paramInt) {
                // Tab taps drive the pager; the pager's own listener below drives the tab bar
                // back.
                viewPager.setCurrentItem(paramInt);
            }
        });
        tabBarView.selectTab(0);
    }

    public void setupPager(){
        FragmentPagerAdapter adapter=new FragmentPagerAdapter(getSupportFragmentManager()){
            @Override
            public int getCount() {
                return tabTitles==null?0:tabTitles.length;
            }

            @Override
            public Fragment getItem(int position) {
                CampaignDetailFragment fragment = new CampaignDetailFragment();
                if (position==0){
                    fragment.setViewType(CampaignViewType.Type_CampDetail);
                    fragment.setDetailData(detailData);
                }else {
                    fragment.setViewType(CampaignViewType.Type_CampMember);
                    fragment.setQueryId(getIntent().getStringExtra("activity_id"));
                }
                return fragment;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted tab on the page that was swiped to.
                tabBarView.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_detail);

        setTopPaddingHeight(Color.parseColor("#C877C1"));
        try {
            detailData = new JSONObject(getIntent().getStringExtra("jsonObjectData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A failed parse leaves the screen with only its layout and status-bar colour.
        if (detailData != null) {
            setupNavbar(detailData);
            setupTabs();
            setupPager();
        }
    }


}
