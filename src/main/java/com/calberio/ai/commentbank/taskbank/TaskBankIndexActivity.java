/*
 * Lists comment-bank tasks for one school year and lets the user step through the years held in
 * CommentBankCache. The year list and current year come from that cache, and the start index comes
 * from the Intent's yearPosition extra. selectYear resolves the year, shows its range and writes
 * it back to the cache. Two pager pages are created with the year's id: in-progress and completed
 * task lists when userType is 1, otherwise list and date views of TaskBankAchievedFragment. A year
 * change updates the id on the existing pages through refreshFragments rather than recreating
 * them.
 */
package com.calberio.ai.commentbank.taskbank;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankAchievedFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankListFragment;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskBankIndexActivity extends BaseActivity {
    private TextView yearView;

    private TextView lastYearView;

    private TextView nextYearView;

    private TabLayout tabLayout;

    private ScrollViewPager viewPager;

    private ArrayList<Fragment> fragments;

    private List<String> titles;

    private JSONObject currentYear;

    private JSONArray yearList;

    /**
     * Index into yearList. The year buttons move it only within 0 to length-1.
     */
    private int yearPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskbank_index);
        setTopPaddingHeight(Color.parseColor("#FFF2E1"));

        readIntentData();

        initView();

        // Runs before setupTabs so that getCurrentYearId hands the pages the chosen year's id.
        selectYear(false);

        setupTabs();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        yearView = findViewById(R.id.year_tv);
        lastYearView = findViewById(R.id.last_tv);
        nextYearView = findViewById(R.id.next_tv);
        // The next button moves to the lower index and stops at 0.
        nextYearView.setOnClickListener(view -> {
            if (yearPosition == 0) {
                return;
            }
            yearPosition--;
            selectYear(false);
            refreshFragments();
        });
        // The last button moves to the higher index and stops at the final entry; with no year
        // list it does nothing.
        lastYearView.setOnClickListener(view -> {
            if (yearList == null) {
                return;
            }
            if (yearPosition >= yearList.length()-1) {
                return;
            }
            yearPosition++;
            selectYear(false);
            refreshFragments();
        });
    }

    private void readIntentData() {
        yearList = CommentBankCache.yearList;
        currentYear = CommentBankCache.currentYear;
        // Defaults to 0 when the extra is absent.
        yearPosition = getIntent().getIntExtra("yearPosition", 0);
    }

    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        if(userType==1){
            fragments.add(TaskBankListFragment.newInstance(TaskBankListFragment.TYPE_IN_PROGRESS, getCurrentYearId()));
            fragments.add(TaskBankListFragment.newInstance(TaskBankListFragment.TYPE_COMPLETED, getCurrentYearId()));

            titles.add(getString(R.string.cb_task_inprogress));
            titles.add(getString(R.string.cb_task_completed));
        }else{
            fragments.add(TaskBankAchievedFragment.newInstance(TaskBankAchievedFragment.TYPE_LIST, getCurrentYearId()));
            fragments.add(TaskBankAchievedFragment.newInstance(TaskBankAchievedFragment.TYPE_DATE, getCurrentYearId()));

            // Both branches use the same two tab titles.
            titles.add(getString(R.string.cb_task_inprogress));
            titles.add(getString(R.string.cb_task_completed));
        }

        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, titles));
        tabLayout.setupWithViewPager(viewPager);

        // TabLayout's first child holds the tab views; clearing each background removes the
        // default tab background.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            if (tabView != null) {
                tabView.setBackground(null);
            }
        }
    }

    /**
     * With first set, scans for entries whose hasCurrentYear is 1, and the last match wins. When
     * no entry matches and currentYear is still null, it falls back to index 0. Otherwise it takes
     * the entry at yearPosition.
     */
    private void selectYear(boolean first) {
        if (yearList != null) {
            if (first) {
                for (int i = 0; i < yearList.length(); i++) {
                    if (yearList.optJSONObject(i).optInt("hasCurrentYear") == 1) {
                        currentYear = yearList.optJSONObject(i);
                        yearPosition = i;
                    }
                }

                if (currentYear == null) {
                    currentYear = yearList.optJSONObject(0);
                    yearPosition = 0;
                }
            } else {
                // optJSONObject returns null for an index outside the list, and then the year text
                // is left unchanged.
                currentYear = yearList.optJSONObject(yearPosition);
            }
        }
        if (currentYear != null) {
            CommentBankCache.currentYear = currentYear;
            yearView.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    /**
     * Returns an empty string when no year is selected.
     */
    public String getCurrentYearId(){
        if (currentYear != null) {
            return currentYear.optString("id");
        }
        return "";
    }

    /**
     * Pushes the new year id into both existing pages. The instanceof checks guard the casts, and
     * the userType branch mirrors setupTabs.
     */
    private void refreshFragments() {
        if (fragments == null) {
            return;
        }

        String currentYearId = getCurrentYearId();
        if(userType==1){
            if (fragments.get(0) instanceof TaskBankListFragment) {
                ((TaskBankListFragment) fragments.get(0)).setYearId(currentYearId);
            }
            if (fragments.get(1) instanceof TaskBankListFragment) {
                ((TaskBankListFragment) fragments.get(1)).setYearId(currentYearId);
            }
        }else{
            if (fragments.get(0) instanceof TaskBankAchievedFragment) {
                ((TaskBankAchievedFragment) fragments.get(0)).setYearId(currentYearId);
            }
            if (fragments.get(1) instanceof TaskBankAchievedFragment) {
                ((TaskBankAchievedFragment) fragments.get(1)).setYearId(currentYearId);
            }
        }

    }

}
