/*
 * Shows a four-page collection screen behind a custom tab bar. The first page is a merchant goods
 * page, and the other three are DailyCollectFragment pages set to Type_Collect, Type_Activity and
 * Type_Focus. onCreate fills the fragments list before initView, because the pager adapter reads
 * that list for its page count and its pages. Tabs and pages follow each other both ways, and
 * swiping is turned off. The class also handles two network results: a tag list, which it draws as
 * groups of toggleable chips, and a tag submission, which opens the interest selection screen and
 * closes this one.
 */
package com.calberio.ai.community;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.account.AccountSetActivity;
import com.calberio.ai.community.merchants.MerchantGoodsFragment;
import com.calberio.ai.daily.DailyCollectFragment;
import com.calberio.ai.daily.DailyInterestSelectActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.FlowLayout;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;
import com.utils.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCollectActivity extends BaseActivity{

    public static final String TAB_TYPE = "tab_type";

    TabBarView tabBar;
    ScrollViewPager pager;
    /**
     * Pages in display order. The list is filled once in onCreate and read by CollectPagerAdapter
     * for both its count and its content, so its order must match the names in
     * activity_collect_tab.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private void initView(){
        int type = RequestParams.getInstance(this).getUserType();
        // user type 5 is a visitor
        if(type == 5){
            findViewById(R.id.user_img).setVisibility(View.VISIBLE);
            findViewById(R.id.user_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityCollectActivity.this, AccountSetActivity.class);
                    intent.putExtra("isVisitor", true);
                    startActivity(intent);
                }
            });
        }
        // initTabs runs before the pager is looked up. The tab listener uses pager only when a tab
        // is clicked, and onPageSelected needs tabBar already assigned.
        initTabs();
        pager = findViewById(R.id.pager);
        CollectPagerAdapter adapter = new CollectPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The screen opens on the first page with swiping off, so the page changes only through
        // the tab bar.
        pager.setCurrentItem(0);
        pager.setScrollble(false);
    }

    private void initTabs(){
        // The tab count comes from this string array, not from the fragments list, so the two must
        // have the same length for every tab to have a page.
        final String[] tabNames = getResources().getStringArray(R.array.activity_collect_tab);
        tabBar = (TabBarView)findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public View getNormalView(int position, View view) {
                return bindView(position, view, false);
            }

            @Override
            public View getSelectedView(int position, View view) {
                return bindView(position, view, true);
            }

            @Override
            public void onTabStateChanged(View view, boolean b) {

            }

            // Reuses the given cell when there is one, otherwise inflates tab_cell_collect. A
            // selected tab shows its underline and orange text. A normal tab hides the underline
            // with INVISIBLE rather than GONE, so the cell keeps its height when the selection
            // changes.
            public View bindView(int position, View view, boolean isBold) {
                if (view == null) {
                    view = View.inflate(context, R.layout.tab_cell_collect, null);
                }
                TextView name = (TextView) ViewHolderUtil.findView(view, R.id.tv_name);
                name.setText(tabNames[position]);
                View line = ViewHolderUtil.findView(view, R.id.view_line);
                if (isBold) {
                    line.setVisibility(View.VISIBLE);
                    name.setTextColor(Color.parseColor("#db8526"));
                } else {
                    line.setVisibility(View.INVISIBLE);
                    name.setTextColor(Color.parseColor("#262626"));
                }
                return view;
            }
        });
        // A tab click moves the pager, and the pager's onPageSelected then reselects that same
        // tab, which keeps both in step.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                pager.setCurrentItem(i);
            }
        });
        tabBar.selectTab(0);
    }


    /**
     * Public and not set anywhere in this class. It decides in onBtnBackClick whether back closes
     * the screen (false, the default) or submits tags instead.
     */
    public boolean fromDailyTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_collect);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        MerchantGoodsFragment goodsFragment = MerchantGoodsFragment.newInstance(2);
        fragments.add(goodsFragment);
        DailyCollectFragment collectFragment = new DailyCollectFragment();
        collectFragment.setCollectType(DailyCollectFragment.CollectType.Type_Collect);
        fragments.add(collectFragment);
        DailyCollectFragment activityFragment = new DailyCollectFragment();
        activityFragment.setCollectType(DailyCollectFragment.CollectType.Type_Activity);
        fragments.add(activityFragment);
        DailyCollectFragment focusFragment = new DailyCollectFragment();
        focusFragment.setCollectType(DailyCollectFragment.CollectType.Type_Focus);
        fragments.add(focusFragment);
        initView();
    }

    @Override
    protected void onDestroy() {
        ((CalberioApp)getApplication()).removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back runs once per press and not again on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBtnBackClick(null);
        }
        // The back key's events are consumed here; other keys are passed on to the views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reached from the back key through dispatchKeyEvent with a null view. When fromDailyTab is
     * set, the screen stays open and submitTags is called on a DailyCollectFragment taken from the
     * fragments list.
     */
    @Override
    public void onBtnBackClick(View v) {
        if(!fromDailyTab) {
            finish();
        }
        else{
            DailyCollectFragment merchantGoodsFragment = (DailyCollectFragment) fragments.get(4);
            merchantGoodsFragment.submitTags();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        // The loading dialog is removed for every result type, whether it succeeded or failed.
        removeDialog(DIALOG_LOADING);
        // An Error only shows its message as a toast. result stays null, so the tags case below
        // skips rendering.
        if (data instanceof Error) {
            Error error = (Error) data;
            showToast(error.getMessage());
        }
        JSONObject result = null;
        if(data instanceof JSONObject) {
            result = (JSONObject) data;
        }
        switch (taskType){
            case TaskType_GetDailyTagsParams:
                if(result != null) {
                    // The groups are kept in interestGroups so that renderTags can draw them, and
                    // the chip clicks edit these JSON objects in place.
                    interestGroups = result.optJSONArray("list");
                    renderTags();
                }
                break;
            case TaskType_GetDailySubmitTagsParams:
                startActivity(DailyInterestSelectActivity.createIntent(this, DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER));
                finish();
                break;
        }
    }

    JSONArray interestGroups;

    /**
     * Rebuilds layout_flow with one inflated block per tag group, holding the group's name and a
     * FlowLayout of its tags. A null or empty list returns early and leaves any earlier chips on
     * screen. Entries that are not JSON objects are skipped.
     */
    private void renderTags(){
        if(interestGroups == null || interestGroups.length() == 0){
            return;
        }
        LinearLayout layout_flow = (LinearLayout)findViewById(R.id.layout_flow);
        // Clearing first means that a second tags result replaces the chips instead of adding to
        // them.
        layout_flow.removeAllViews();
        for(int i = 0; i < interestGroups.length(); i++){
            JSONObject tag = interestGroups.optJSONObject(i);
            if(tag != null){
                View view = View.inflate(this, R.layout.layout_daily_interest_item, null);
                TextView tv_tag_type = (TextView)view.findViewById(R.id.tv_tag_type);
                tv_tag_type.setText(tag.optString("name"));
                FlowLayout flowlayout = view.findViewById(R.id.flowlayout);
                // A group without a "tags" array gives a count of 0, so its block shows only the
                // group name.
                final JSONArray tags = tag.optJSONArray("tags");
                flowlayout.setAdapter(new FlowLayout.TagAdapter() {
                    @Override
                    public int getCount() {
                        if(tags == null){
                            return 0;
                        }
                        return tags.length();
                    }

                    @Override
                    public FlowLayout.TagItem getItem(int position) {
                        JSONObject tag = tags.optJSONObject(position);
                        FlowLayout.TagItem tagItem = new FlowLayout.TagItem();
                        int color1 = Color.parseColor("#969696");
                        int color3 = Color.parseColor("#E8E9E8");
                        int color2 = Color.parseColor("#8EC03C");
                        // Only the string "1" counts as checked. A chip with "1" gets white text
                        // on green; any other value, or a missing key, gets grey text on light
                        // grey.
                        boolean isUsed = tag.optString("checked").equalsIgnoreCase("1");
                        tagItem.textColor = isUsed ? Color.WHITE: color1;
                        tagItem.backgroundColor = isUsed ? color2: color3;
                        tagItem.text = tag.optString("name");
                        return tagItem;
                    }

                    @Override
                    public void onItemClick(int position) {
                        JSONObject tag = tags.optJSONObject(position);
                        // Toggles the value in place: "1" becomes "2", and anything else, such as
                        // "2" or a missing key that reads as "", becomes "1". refreshItems then
                        // redraws the chips with the new colours.
                        String checked = tag.optString("checked").equalsIgnoreCase("1") ? "2" : "1";
                        try {
                            tag.put("checked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        flowlayout.refreshItems();
                    }
                });
                // Corner radius and padding are given in dp and converted to pixels, so the chips
                // look the same on every screen density.
                flowlayout.setCornerRadius(DensityUtils.dpToPx(this, 10));
                flowlayout.setPadding(DensityUtils.dpToPx(this, 10),DensityUtils.dpToPx(this, 5),DensityUtils.dpToPx(this, 10),DensityUtils.dpToPx(this, 5));
                flowlayout.refreshItems();

                layout_flow.addView(view);
            }
        }
    }

    /**
     * Serves pages straight from the activity's fragments list, so pages are added or reordered
     * there.
     */
    public class CollectPagerAdapter extends FragmentPagerAdapter {

        public CollectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the tab bar draws its own labels from the string array.
            return "";
        }

        /**
         * Adds the fragment's view to the pager and returns the fragment.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }
    }
}
