/*
 * Hosts one DailyCollectFragment in a pager that cannot be swiped, picking its collect type from
 * the integer tab_type extra (0 to 3) in onCreate. Only after that does initView build the title
 * and pager. The fragments list is filled first and shared with TabPagerAdapter, so the adapter
 * must be attached only after onCreate has added the fragment. The back key is routed through
 * onBtnBackClick, which either finishes or, when inFragmentMode is set, asks the first fragment to
 * submit its tags. Server replies arrive in onResult2: a tag list is drawn as grouped chips that
 * toggle on tap, and a tag submission moves on to the user-selection step of
 * DailyInterestSelectActivity.
 */
package com.calberio.ai.daily;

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
import com.calberio.ai.R;
import com.model.ApiTask;
import com.utils.widget.FlowLayout;
import com.utils.widget.ScrollViewPager;

import com.utils.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCollectActivity extends BaseActivity {

    /**
     * Holds at most one fragment, added in onCreate; a tab type outside 0 to 3 leaves it empty,
     * and the pager then has no pages.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    ScrollViewPager pager;

    /**
     * Index into the daily_collect_tabs string array for the title, and selector of the fragment's
     * collect type; stays 0 when the extra is absent.
     */
    int tabType = 0;
    /**
     * Tag groups from the last GetDailyTags reply; each group carries a name and a tags array
     * whose items have name and checked fields.
     */
    JSONArray tagList;
    /**
     * When true, the back action submits the fragment's tags instead of closing the screen.
     */
    public boolean inFragmentMode;

    public static final String TAB_TYPE = "tab_type";


    /**
     * Must run after onCreate has filled the fragments list, because the adapter reads that list
     * for its page count and pages.
     */
    private void initView() {
        showTabTitle();
        pager = findViewById(R.id.pager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

        });

        pager.setCurrentItem(0);
        // With swiping off, the only page ever shown is the one selected just above.
        pager.setScrollble(false);
    }

    /**
     * tabType must be a valid index into daily_collect_tabs, while onCreate accepts any integer
     * from the extra.
     */
    private void showTabTitle() {
        String[] tabs = getResources().getStringArray(R.array.daily_collect_tabs);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(tabs[tabType]);
    }

    /**
     * Rebuilds the tag section from tagList by clearing layout_flow, then inflating one item view
     * per non-null group with its name and a FlowLayout of its tags. A missing or empty list
     * returns early and leaves the existing views as they are.
     */
    private void renderInterestTags() {
        if (tagList == null || tagList.length() == 0) return;

        final LinearLayout layout_flow = findViewById(R.id.layout_flow);
        layout_flow.removeAllViews();
        for (int i = 0; i< tagList.length(); i++) {

            final JSONObject groupObj = tagList.optJSONObject(i);
            if (groupObj != null) {

                View interestItemView = View.inflate(this, R.layout.layout_daily_interest_item, null);
                TextView tv_tag_type = (TextView)interestItemView.findViewById(R.id.tv_tag_type);
                tv_tag_type.setText(groupObj.optString("name"));

                final FlowLayout flowLayout = interestItemView.findViewById(R.id.flowlayout);
                final JSONArray tags = groupObj.optJSONArray("tags");
                flowLayout.setAdapter(new FlowLayout.TagAdapter() {
                    @Override
                    public void onItemClick(int itemPosition) {

                        // The toggle is written into the tagList JSON itself, so the selection
                        // lives in the received data, and refreshItems redraws from it.
                        JSONObject tagObj = tags.optJSONObject(itemPosition);

                        // "1" marks a checked tag, "2" an unchecked one
                        String checked = tagObj.optString("checked").equalsIgnoreCase("1") ? "2" : "1";
                        try {
                            tagObj.put("checked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        flowLayout.refreshItems();
                    }

                    @Override
                    public FlowLayout.TagItem getItem(int itemPosition) {
                        JSONObject tagObj = tags.optJSONObject(itemPosition);
                        FlowLayout.TagItem tagItem = new FlowLayout.TagItem();
                        int textColor = Color.parseColor("#969696");
                        int textSelectColor = Color.parseColor("#FFFFFF");
                        int bgColor = Color.parseColor("#E8E9E8");
                        int bgSelectColor = Color.parseColor("#8EC03C");

                        // Any value other than "1", a missing field included, is drawn with the
                        // unselected colors.
                        boolean isSelected = tagObj.optString("checked").equalsIgnoreCase("1");
                        tagItem.textColor = isSelected ? textSelectColor : textColor;
                        tagItem.backgroundColor = isSelected ? bgSelectColor : bgColor;

                        tagItem.text = tagObj.optString("name");
                        return tagItem;
                    }

                    @Override
                    public int getCount() {
                        // A group without a tags array shows no chips.
                        return tags == null ? 0 : tags.length();
                    }
                });
                // Radius and padding are given in dp and converted to pixels for the current
                // screen density.
                flowLayout.setCornerRadius(DensityUtils.dpToPx(DailyCollectActivity.this, 10.0F));
                flowLayout.setPadding(DensityUtils.dpToPx(DailyCollectActivity.this, 10.0F),
                        DensityUtils.dpToPx(DailyCollectActivity.this, 5.0F),
                        DensityUtils.dpToPx(DailyCollectActivity.this, 10.0F),
                        DensityUtils.dpToPx(DailyCollectActivity.this, 5.0F));
                flowLayout.refreshItems();

                layout_flow.addView(interestItemView);
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog is dismissed for every reply, errors included.
        removeDialog(DIALOG_LOADING);

        // Errors only show a toast and are not handled any further.
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
            return;
        }
        JSONObject obj = null;
        // A result that is not a JSONObject leaves obj null, and the tag case then does nothing.
        if (result instanceof JSONObject) {
            obj = (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_GetDailyTagsParams: {
                if (obj != null) {
                    tagList = obj.optJSONArray("list");
                    renderInterestTags();
                }
                break;
            }
            case TaskType_GetDailySubmitTagsParams: {
                // A tag submission opens the user step whatever the reply body holds, then this
                // screen closes.
                startActivity(DailyInterestSelectActivity.createIntent(DailyCollectActivity.this, DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER));
                finish();
                break;
            }


            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down runs the back action, so a single press triggers it once and not again
        // on key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBtnBackClick(null);
        }
        // The back key is consumed here; other keys go on to the views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBtnBackClick(View view) {
        if (!inFragmentMode) {

            finish();
        } else {
            // Relies on index 0 holding a DailyCollectFragment, which onCreate ensures whenever
            // tab_type is 0 to 3.
            DailyCollectFragment collectFragment = (DailyCollectFragment)fragments.get(0);
            collectFragment.submitTags();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_collect);
        setTopPaddingHeight(Color.parseColor("#F7F8F7"));

        if (getIntent().hasExtra(TAB_TYPE)) {
            tabType = getIntent().getIntExtra(TAB_TYPE, 0);
        }

        // Tabs 0 to 3 map in order to the Follow, Collect, Focus and Interest collect types.
        switch (tabType) {
            case 0: {
                DailyCollectFragment collectFragment = new DailyCollectFragment();
                collectFragment.setCollectType(DailyCollectFragment.CollectType.Type_Follow);
                fragments.add(collectFragment);
                break;
            }
            case 1: {
                DailyCollectFragment collectFragment = new DailyCollectFragment();
                collectFragment.setCollectType(DailyCollectFragment.CollectType.Type_Collect);
                fragments.add(collectFragment);
                break;
            }
            case 2: {
                DailyCollectFragment collectFragment = new DailyCollectFragment();
                collectFragment.setCollectType(DailyCollectFragment.CollectType.Type_Focus);
                fragments.add(collectFragment);
                break;
            }
            case 3: {
                DailyCollectFragment collectFragment = new DailyCollectFragment();
                collectFragment.setCollectType(DailyCollectFragment.CollectType.Type_Interest);
                fragments.add(collectFragment);
                break;
            }
        }

        initView();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            return fragments.get(index);
        }

        /**
         * Adds the view the fragment already holds straight into the pager and returns the
         * fragment itself as the page key, rather than using the base class's fragment transaction
         * path.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewpager = (ViewPager) container;
            pViewpager.addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position > fragments.size())
                super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; the screen title comes from showTabTitle instead.
            return "";
        }

        @Override
        public int getCount() {

            return fragments.size();
        }

    }
}
