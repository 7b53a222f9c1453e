/*
 * Shows the attendance class-list screen: a date label with a picker, a tab bar bound to a
 * two-page ViewPager of AttendanceClassListFragment pages, and a check-in button that appears only
 * when the user-auth request grants it. onCreate inflates the layout, builds the views in
 * initView, then sends the auth request, whose answer comes back in onResult2. The tab bar and the
 * pager drive each other: choosing a tab sets the pager item, and selecting a page reselects the
 * tab and relabels the class heading. The picked date and selectedDate are shared with
 * DateSetCallback through the static accessors; that callback writes a new date and broadcasts the
 * current tab index.
 */
package com.calberio.ai.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AttendanceClassesActivity extends BaseActivity {
    /**
     * Formatted text of the date label, the date followed by the full weekday name; public so
     * DateSetCallback can replace it after a pick.
     */
    public String selectedDate;
    /**
     * Date from the last pick, or the moment setupDateView ran; other classes read and write it
     * only through the static accessors below.
     */
    private Date pickedDate;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private TabBarView tabBar;
    private ImageView checkInButton;

    /**
     * Starts on today: pickedDate gets the current time and selectedDate its formatted text. The
     * same Calendar and format go to the click listener, so the picker opens at the calendar's
     * date and picked dates are shown in the same pattern as the first label.
     */
    private void setupDateView() {
        TextView dateView = findViewById(R.id.text_date);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd EEEE");
        pickedDate = new Date();
        selectedDate = format.format(pickedDate);
        dateView.setText(selectedDate);
        dateView.setOnClickListener(new DatePickerClickListener(this, calendar, format, dateView));
    }

    /**
     * Asks the server for the studentAtteSign permission; the loading dialog stays up until
     * onResult2 removes it, and the reply decides whether the check-in button appears.
     */
    private void requestAuth() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildUserAuthParams("studentAtteSign");
        RequestParams.getInstance(AttendanceClassesActivity.this).startTask(params, this);
    }

    private void initView() {
        setTopPaddingHeight(getColor(R.color.attandence_theme));

        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_student_attendance));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);

        checkInButton = findViewById(R.id.checkin_btn);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AttendacceCheckInActivity.class));
            }
        });
        setupDateView();

        // Tab titles; index 1 is also reused as the class heading on the second page, so the array
        // needs at least two entries.
        final String[] tabTitles = getResources().getStringArray(R.array.attendance_tab_arr);
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public View getNormalView(final int index, View convertView) {
                return createTabView(index, convertView, false);
            }

            @Override
            public View getSelectedView(final int index, View convertView) {
                return createTabView(index, convertView, true);
            }

            public View createTabView(final int index, View convertView, boolean tabFlag) {
                // Reuses convertView when the tab bar passes one in, and inflates
                // tabcell_attend_tab only when it does not.
                View view = convertView != null ? convertView : View.inflate(context, R.layout.tabcell_attend_tab, null);
                TextView textView = (TextView) ViewHolderUtil.getView(view, R.id.tv_name);
                textView.setText(tabTitles[index]);
                View bottomLine = ViewHolderUtil.getView(view, R.id.view_line);
                bottomLine.setBackgroundResource(R.color.white);
                // A selected tab gets white text and a visible underline; an unselected one gets
                // translucent text and an INVISIBLE underline, which still takes space, so the tab
                // keeps the same height.
                if (tabFlag) {
                    bottomLine.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.WHITE);
                } else {
                    bottomLine.setVisibility(View.INVISIBLE);
                    textView.setTextColor(Color.parseColor("#55ffffff"));
                }
                return view;
            }

            @Override
            public void onTabStateChanged(View containerView, boolean selectedFlag) {
            }
        });
        // A tab tap only moves the pager; the page listener below then syncs the tab bar and the
        // heading.
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        // Page order matches tab order (index 0 is PAGE_TYPE_ONE, index 1 is PAGE_TYPE_TWO). The
        // tab array should list as many titles as there are fragments, since tab indexes select
        // pages directly.
        fragments = new ArrayList<>();
        fragments.add(AttendanceClassListFragment.newInstance(AttendanceClassListFragment.PAGE_TYPE_ONE));
        fragments.add(AttendanceClassListFragment.newInstance(AttendanceClassListFragment.PAGE_TYPE_TWO));

        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        ClassPagerAdapter adapter = new ClassPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
                tabBar.selectTab(pageIndex);
                TextView textView = (TextView) AttendanceClassesActivity.this.findViewById(R.id.text_class);
                // Page 0 shows the att_class_no label and every other page shows the second tab
                // title, so switching to page 1 sets the heading to tabTitles[1].
                if (pageIndex == 0) {
                    textView.setText(R.string.att_class_no);
                } else {
                    textView.setText(tabTitles[1]);
                }
            }
        });
        // Runs after viewPager is assigned, because any item-selected callback it triggers calls
        // viewPager.setCurrentItem.
        tabBar.selectTab(0);
    }

    /**
     * These static accessors let same-package classes such as DateSetCallback reach private state
     * without making the fields public.
     */
    static ArrayList getFragments(AttendanceClassesActivity activity) {
        return activity.fragments;
    }

    static Date getPickedDate(AttendanceClassesActivity activity) {
        return activity.pickedDate;
    }

    static TabBarView getTabBar(AttendanceClassesActivity activity) {
        return activity.tabBar;
    }

    static ScrollViewPager getViewPager(AttendanceClassesActivity activity) {
        return activity.viewPager;
    }

    static void setPickedDate(AttendanceClassesActivity activity, Date date) {
        activity.pickedDate = date;
    }

    /**
     * Returns the pre-built instances from fragments instead of creating new ones, so each
     * position always maps to the same page object.
     */
    public class ClassPagerAdapter extends FragmentPagerAdapter {

        public ClassPagerAdapter(FragmentManager fm) {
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
        public Object instantiateItem(View view, int position) {
            Fragment fragment = fragments.get(position);
            ((ViewPager) view).addView(fragment.getView());
            return fragments.get(position);
        }

        /**
         * Empty because the tab bar, not the pager, shows the titles.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the layout must exist before initView looks up views, and initView
        // must assign checkInButton before the reply to requestAuth reaches onResult2.
        setContentView(R.layout.activity_attendance_class);
        initView();
        requestAuth();
    }

    /**
     * An Error result opens a notice and stops here. A JSONObject result for the auth task shows
     * the check-in button when studentAtteSign is true. Any other result leaves the button as it
     * is.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_User_GetAuth:
                    if (jsonObject.optBoolean("studentAtteSign")) {
                        checkInButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

}
