/*
 * Shows task statistics for a school year, for a whole class or, when the "isUser" extra is set,
 * for one user, with a year switcher above a tabbed pager of task lists. onCreate reads the intent
 * and the cache and builds the header, then loadStats sends either the class head request or the
 * user report request. Both responses reach the same branch of onResult2, which fills the counters
 * and keeps the response as statData. The first result builds the pager and the tab bar from
 * statData. Each later result, such as one after a year change, only pushes the new year and tag
 * types into the pages that already exist.
 */
package com.calberio.ai.commentbank.overview.task;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.task.fragment.TagTaskListFragment;
import com.calberio.ai.commentbank.overview.task.fragment.YearTaskListFragment;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverViewTaskActivity extends BaseActivity {
    private JSONObject yearObj;
    private JSONArray yearList;
    private int yearIndex;
    private TextView completionRateTv, taskCountTv, inProgressTv, totalCountTv,
            avgTotalTv;

    private String classId;
    private String userId;
    private JSONObject subject;
    private TextView yearTv, nextTv, lastTv;

    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private TabBarView tabBarView;
    private LinearLayout achievedLayout;
    private TextView achievedTv;
    private JSONObject statData;
    /**
     * True when showing one user's stats: the year comes from the intent, the student-list page is
     * left out, and the achieved-task counter is shown.
     */
    private boolean isUser;

    public String getYearId() {
        if (this.yearObj == null) {
            return "";
        }
        return this.yearObj.optString("id");
    }

    /**
     * In user mode a bad "yearObj" extra is only logged and leaves yearObj null. When a year list
     * is cached, updateYear(true) then falls back to its first entry. Class mode uses the cached
     * current year.
     */
    private void readIntent() {
        isUser = getIntent().getBooleanExtra("isUser", false);
        userId = getIntent().getStringExtra("userId");
        this.yearList = CommentBankCache.yearList;
        subject = CommentBankCache.currentClass;

        if (isUser) {
            try {
                yearObj = new JSONObject(getIntent().getStringExtra("yearObj"));
            } catch (JSONException e) {
                Logger.debug(e.getMessage());
            }
        } else {
            yearObj = CommentBankCache.currentYear;
        }
        if (subject != null) {
            classId = subject.optString("id");
        }

    }

    /**
     * Pages are added in a fixed order: the all-tasks list, a tag list only when statData has
     * exist4rs equal to 1, and the year student list only in class mode. Both list pages get
     * statData's "tagTypeList", or an empty array when it is absent. yearObj must already be set,
     * because its id is read directly.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.viewPager);
        String yearId = yearObj.optString("id");
        JSONArray tagTypes = statData != null && statData.optJSONArray("tagTypeList") != null ? statData.optJSONArray("tagTypeList") : new JSONArray();
        fragments = new ArrayList<>();
        fragments.add(TagTaskListFragment.newInstance(TagTaskListFragment.TYPE_NONE, yearId, tagTypes.toString(), isUser, userId));
        if (statData != null && statData.optInt("exist4rs") == 1) {
            fragments.add(TagTaskListFragment.newInstance(TagTaskListFragment.TYPE_TAG, yearId, tagTypes.toString(), isUser, userId));
        }
        if (!isUser) {
            fragments.add(YearTaskListFragment.newInstance(yearObj));
        }
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, null));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabBarView.selectTab(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Titles follow the same three conditions as the pages, so tab i matches page i. In class mode
     * with exist4rs equal to 1, the tabs are all tasks, statData's tabName and the student list.
     * The two listeners keep the tab bar and the pager selecting each other.
     */
    private void initTabs() {
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.cb_task_all));
        if (statData != null && statData.optInt("exist4rs") == 1) {
            titles.add(statData.optString("tabName"));
        }
        if (!isUser) {
            titles.add(getString(R.string.cb_stu_list));
        }

        tabBarView.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public void onTabStateChanged(View arg0, boolean arg1) {
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            // The selected tab gets a white fill with a stroke width of 2, and the others a light
            // gray fill with no stroke.
            public View createTabView(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView tv_name = (ShapeTextView) ViewHolderUtil.get(convertView, R.id.tv_name);
                tv_name.setText(titles.get(position));
                if (selected) {
                    ((tv_name)).getShapeDrawableBuilder().setSolidColor(Color.WHITE).setStrokeWidth(2).intoBackground();
                } else {
                    ((tv_name)).getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0")).setStrokeWidth(0).intoBackground();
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

        // With "isToTag", index 1 is selected only when there are at least two tabs. That is the
        // tag tab when exist4rs is 1; otherwise, in class mode, it is the student list.
        if (getIntent().getBooleanExtra("isToTag", false)) {
            if (titles.size() >= 2) {
                tabBarView.selectTab(1);
            }
        } else {
            tabBarView.selectTab(0);
        }
    }

    private void requestTaskOverview() {
        showLoading(DIALOG_LOADING);
        java.util.HashMap<String, Object> data = RequestParams.buildCommentbankClassReportTaskHeadParams(
                classId, getYearId());
        RequestParams.getInstance(context).startTask(data, this);
    }

    /**
     * Both requests are answered in the same case of onResult2.
     */
    private void loadStats() {
        if (isUser) {
            requestUserStats();
        } else {
            requestTaskOverview();
        }
    }

    /**
     * The set of pages built on the first result is kept. List pages get the current year id and
     * the latest tag types, and the year page gets yearObj.
     */
    private void refreshFragments() {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) instanceof TagTaskListFragment) {
                    JSONArray tagTypes = statData != null && statData.optJSONArray("tagTypeList") != null ? statData.optJSONArray("tagTypeList") : new JSONArray();
                    ((TagTaskListFragment) fragments.get(i)).setYearData(yearObj.optString("id"), tagTypes);
                }
                if (fragments.get(i) instanceof YearTaskListFragment) {
                    ((YearTaskListFragment) fragments.get(i)).setYearObj(yearObj);
                }
            }
        }
    }

    /**
     * With init true, the cached entry matching yearObj's integer id replaces it and sets
     * yearIndex, and the first entry is used when yearObj is null. With init false, yearObj is
     * read back from yearIndex. The label joins start_year and end_year with " - ".
     */
    private void updateYear(boolean init) {
        if (this.yearList != null) {
            if (init) {
                for (int i = 0; i < this.yearList.length(); i++) {
                    if (this.yearObj != null && this.yearList.optJSONObject(i).optInt("id") == this.yearObj.optInt("id")) {
                        this.yearObj = this.yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                if (this.yearObj == null) {
                    this.yearObj = this.yearList.optJSONObject(0);
                    yearIndex = 0;
                }
            } else {
                this.yearObj = this.yearList.optJSONObject(yearIndex);
            }
        }

        if (this.yearObj != null) {
            this.yearTv.setText(this.yearObj.optString("start_year") + " - " + this.yearObj.optString("end_year"));
        }
    }

    private void initView() {
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        findViewById(R.id.back_btn).setOnClickListener(v -> {
            finish();
        });
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_task_overview);

        findViewById(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));

        // User mode shows the avatar from the "headImg" extra. For a class, type 3 uses its icon;
        // any other type uses img, with short_name shown as text when img is empty. With no class,
        // both views are hidden.
        ImageView coverImg = findViewById(R.id.cover_img);
        TextView coverTv = findViewById(R.id.cover_tv);
        if (isUser) {
            coverTv.setVisibility(View.GONE);
            coverImg.setVisibility(View.VISIBLE);
            ImageLoader.loadAvatar(coverImg, getIntent().getStringExtra("headImg"));
        } else {
            if (subject != null) {
                String url = "";
                if (subject.optInt("type") == 3) {
                    coverImg.setVisibility(View.VISIBLE);
                    coverTv.setVisibility(View.GONE);
                    url = subject.optString("icon");
                } else {
                    url = subject.optString("img");
                    coverTv.setText(subject.optString("short_name"));
                    if (!TextUtils.isEmpty(url)) {
                        coverTv.setVisibility(View.GONE);
                        coverImg.setVisibility(View.VISIBLE);
                    } else {
                        coverImg.setVisibility(View.GONE);
                        coverTv.setVisibility(View.VISIBLE);
                    }
                }
                ImageLoader.loadImage(coverImg, url, null, 100);
            } else {
                coverImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.GONE);
            }
        }

        this.yearTv = findViewById(R.id.year_tv);
        this.lastTv = findViewById(R.id.last_tv);
        this.nextTv = findViewById(R.id.next_tv);
        // Moves to the entry before the current one and reloads the stats, whose result then
        // refreshes the pages; at index 0 the click is ignored.
        nextTv.setOnClickListener(v -> {
            if (yearIndex == 0) {
                return;
            }
            yearIndex--;
            updateYear(false);
            loadStats();
        });

        // Moves to the following entry unless already on the last one, then reloads the stats.
        lastTv.setOnClickListener(v -> {
            if (this.yearList == null || yearIndex >= this.yearList.length() - 1) {
                return;
            }

            yearIndex++;
            updateYear(false);
            loadStats();
        });

        updateYear(true);

        completionRateTv = findViewById(R.id.completion_rate_tv);
        taskCountTv = findViewById(R.id.task_count_tv);
        inProgressTv = findViewById(R.id.inprogress_tv);
        totalCountTv = findViewById(R.id.get_total_count_tv);
        avgTotalTv = findViewById(R.id.get_avg_total_tv);
        achievedLayout = findViewById(R.id.task_achieved_layout);
        achievedTv = findViewById(R.id.task_achieved_tv);

        // User mode hides the second bottom row, relabels the first row as a task count and shows
        // the achieved-task counter.
        if (isUser) {
            findViewById(R.id.bottom_two_layout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.bottom_one_tv)).setText(R.string.cb_get_task_count);
            achievedLayout.setVisibility(View.VISIBLE);
        } else {
            achievedLayout.setVisibility(View.GONE);
        }
    }

    public void requestUserStats() {
        showLoading(DIALOG_LOADING);
        java.util.HashMap<String, Object> data = RequestParams.commentbankReportUserParams(userId, classId, getYearId());
        RequestParams.getInstance(context).startTask(data, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType task_type, Object result) {
        super.onResult2(task_type, result);
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            if (result instanceof Error) {
                showMessageDialog(((Error) result).getMessage(), null, null);
            } else {
                JSONObject responseObj = null;
                if (result instanceof JSONObject) {
                    responseObj = (JSONObject) result;
                }

                if (responseObj != null) {
                    switch (task_type) {
                        case TaskType_Commentbank_Stat_User_Report_Task:
                        case TaskType_Commentbank_Stat_Class_Report_Task_Head:
                            taskCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("taskCount")));
                            inProgressTv.setText(CommonUtils.normalizeNumber(responseObj.optString("ongoingTaskCount")));
                            if (isUser) {
                                this.completionRateTv.setText(CommonUtils.normalizeNumber(responseObj.optString("completionRate")) + "%");
                                totalCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("starCount")));
                            } else {
                                completionRateTv.setText(CommonUtils.normalizeNumber(responseObj.optString("avgCompletionRate")) + "%");
                                totalCountTv.setText(CommonUtils.normalizeNumber(responseObj.optString("starCount")));
                            }
                            avgTotalTv.setText(CommonUtils.normalizeNumber(responseObj.optString("avgStar")));
                            achievedTv.setText(CommonUtils.normalizeNumber(responseObj.optString("completionTaskCount")));
                            // statData must be stored before the pager and tabs are built or
                            // refreshed, since they read exist4rs, tabName and tagTypeList from
                            // it.
                            statData = responseObj;

                            // The pager and tabs are built once; later results only refresh the pages
                            if (firstLoad) {
                                initViewPager();
                                initTabs();
                                firstLoad = false;
                            } else {
                                refreshFragments();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stays true until the first stats result has built the pager and tabs.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview_task);

        readIntent();
        initView();
        loadStats();
    }

}
