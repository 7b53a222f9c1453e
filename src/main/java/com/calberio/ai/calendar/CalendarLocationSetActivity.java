/*
 * Lets the user pick an event's date through three pages (single, multiple, repeat) in a
 * ScrollViewPager. Each page is a fragment built from the same selectDateJson intent extra. Tabs
 * and the pager share one index: selectTab restyles the tabs and moves the pager. The confirm
 * button asks the fragment at the pager's current position to finish. onCreate must build the
 * fragments before the views, because the adapter and click handlers index the list, and must pick
 * the first tab last.
 */
package com.calberio.ai.calendar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.fragment.CalendarRepeatFragment;
import com.calberio.ai.calendar.fragment.CalendarSingleFragment;
import com.calberio.ai.calendar.fragment.MultiDateSelectFragment;
import com.haibin.calendarview.Calendar;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarLocationSetActivity extends BaseActivity {

    private TextView titleText;
    private TextView rightText;
    private ImageView backButton;
    private TextView singleTab;
    private TextView multipleTab;
    private TextView repeatTab;
    private ScrollViewPager viewPager;


    private ArrayList<Fragment> fragments;
    /**
     * Raw JSON string from the intent, possibly null or empty; handed to every fragment and parsed
     * for repeatType.
     */
    private String selectDateJson;
    /**
     * Corner radius used by style 1 and by the default style in getTabDrawable.
     */
    private int cornerRadius = 5;

    /**
     * List order is the tab order (0 single, 1 multiple, 2 repeat); the confirm handler and
     * selectDateInMultiple cast by these positions.
     */
    private void initFragments() {
        selectDateJson = getIntent().getStringExtra("selectDateJson");
        fragments = new ArrayList<>();
        CalendarSingleFragment singleFragment = CalendarSingleFragment.newInstance(selectDateJson);
        MultiDateSelectFragment multipleFragment = MultiDateSelectFragment.newInstance(selectDateJson);
        CalendarRepeatFragment repeatFragment = CalendarRepeatFragment.newInstance(selectDateJson);
        fragments.add(singleFragment);
        fragments.add(multipleFragment);
        fragments.add(repeatFragment);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.viewPage);
        viewPager.setScrollble(true);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager()));
        // The callbacks are empty; tab styles change only through selectTab.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * With no JSON the first tab is shown; otherwise repeatType 1, 2 or 3 selects tab 0, 1 or 2. A
     * missing repeatType gives -1, which matches no style case, and a parse error selects nothing.
     */
    private void selectInitialTab() {
        if (TextUtils.isEmpty(selectDateJson)) {
            selectTab(0);
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(selectDateJson);
                int repeatType = jsonObject.optInt("repeatType");
                int index = repeatType - 1;
                selectTab(index)
                ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        rightText = findViewById(R.id.right_tv);
        titleText = findViewById(R.id.title_tv);
        titleText.setText(R.string.calendar_event_date);
        backButton = findViewById(R.id.back_btn);
        singleTab = findViewById(R.id.single_tab_tv);
        multipleTab = findViewById(R.id.multiple_tab_tv);
        repeatTab = findViewById(R.id.repeat_tab_tv);
        rightText.setText(R.string.login_confirm);
        // Confirm button uses style 5 from getTabDrawable.
        rightText.setBackground(getTabDrawable(5));

        rightText.setOnClickListener(view -> {
            // Dispatches by pager position to each fragment's own finishing method; a position
            // outside 0–2 does nothing.
            int currentPosition = viewPager.getCurrentItem();
            switch (currentPosition) {
                case 0:
                    CalendarSingleFragment singleFragment = (CalendarSingleFragment) fragments.get(0);
                    singleFragment.confirm();
                    break;
                case 1:
                    MultiDateSelectFragment multipleFragment = (MultiDateSelectFragment) fragments.get(1);
                    multipleFragment.submitSelection();
                    break;
                case 2:
                    CalendarRepeatFragment repeatFragment = (CalendarRepeatFragment) fragments.get(2);
                    repeatFragment.confirm();

            }
        });

        backButton.setOnClickListener(view -> finish());

        singleTab.setOnClickListener(view -> {
            selectTab(0);
        });
        multipleTab.setOnClickListener(view -> {
            selectTab(1);
        });
        repeatTab.setOnClickListener(view -> {
            selectTab(2);
        });

        initViewPager();
    }

    /**
     * Styles are updated before the pager moves, and both use the same index.
     */
    public void selectTab(int index) {
        updateTabStyles(index);
        viewPager.setCurrentItem(index);
    }

    /**
     * The chosen tab gets style 3 with white text and the other two get style 4 with dark text; an
     * index outside 0–2 changes nothing.
     */
    public void updateTabStyles(int selectTab) {
        switch (selectTab) {
            case 0:
                singleTab.setBackground(getTabDrawable(3));
                singleTab.setTextColor(Color.WHITE); // 选中白色文本
                multipleTab.setBackground(getTabDrawable(4));
                multipleTab.setTextColor(Color.parseColor("#282828"));
                repeatTab.setBackground(getTabDrawable(4));
                repeatTab.setTextColor(Color.parseColor("#282828"));
                break;
            case 1:
                multipleTab.setBackground(getTabDrawable(3));
                multipleTab.setTextColor(Color.WHITE); // 选中白色文本
                singleTab.setBackground(getTabDrawable(4));
                singleTab.setTextColor(Color.parseColor("#282828"));
                repeatTab.setBackground(getTabDrawable(4));
                repeatTab.setTextColor(Color.parseColor("#282828"));
                break;
            case 2:
                repeatTab.setBackground(getTabDrawable(3));
                repeatTab.setTextColor(Color.WHITE); // 选中白色文本
                singleTab.setBackground(getTabDrawable(4));
                singleTab.setTextColor(Color.parseColor("#282828"));
                multipleTab.setBackground(getTabDrawable(4));
                multipleTab.setTextColor(Color.parseColor("#282828"));
                break;
        }
    }

    /**
     * Switches to the multiple page first, then passes the picked start day to that fragment.
     */
    public void selectDateInMultiple(Calendar startDate) {
        selectTab(1);
        MultiDateSelectFragment multipleFragment = (MultiDateSelectFragment) fragments.get(1);
        multipleFragment.onStartCalendarPicked(startDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_location_set);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        initFragments();
        initView();
        selectInitialTab();
    }

    /**
     * Maps a style code to a drawable; codes 5 and 7 give the same drawable, and any code outside
     * 1–7 gives a white fill with cornerRadius.
     */
    public Drawable getTabDrawable(int state) {
        Drawable drawable;
        switch (state) {
            case 1:
                drawable = DrawableUtils.createStrokeRoundRect(this, cornerRadius, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
                break;
            case 2:
                drawable = DrawableUtils.createStrokeRoundRect(this, 50, Color.parseColor("#FAFBFC"), Color.parseColor("#F5F5F5"), 2);
                break;
            case 3:
                drawable = DrawableUtils.createRoundRect(this, Color.parseColor("#7EB900"), 32);
                break;
            case 4:
                drawable = DrawableUtils.createRoundRect(this, Color.parseColor("#E4E9EF"), 32);
                break;
            case 5:
                drawable = DrawableUtils.createRoundRect(this, Color.parseColor("#1C84EC"), 50);
                break;
            case 6:
                drawable = DrawableUtils.createRoundRect(this, Color.parseColor("#CDCDCD"), 50);
                break;
            case 7:
                drawable = DrawableUtils.createRoundRect(this, Color.parseColor("#1C84EC"), 50);
                break;
            default:
                drawable = DrawableUtils.createRoundRect(this, Color.WHITE, cornerRadius);
        }
        return drawable;
    }

    /**
     * Serves the fragments prebuilt in initFragments instead of creating them on demand; the count
     * follows that list.
     */
    public class FragmentPageAdapter extends FragmentPagerAdapter {

        public FragmentPageAdapter(FragmentManager fm) {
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
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }
}
