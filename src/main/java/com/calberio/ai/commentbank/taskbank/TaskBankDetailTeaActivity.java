/*
 * Shows a teacher-side detail screen for one task, built from a JSON string passed in the
 * launching Intent under "data". onCreate parses that JSON first because initView and
 * setupViewPager both read taskData. The header text, the class names and the completion progress
 * are filled from it, and classNames is also written to the shared CommentBankCache. A three-page
 * pager (task content, achieved users, not-achieved users) is kept in step with a TabBarView:
 * swiping selects the tab, and tapping a tab moves the pager. showTaskTypes and showPointsRating
 * fill the type line and the points panel on demand.
 */
package com.calberio.ai.commentbank.taskbank;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankTaskUserFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankTeaDetailFragment;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.view.ShapeTextView;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import per.wsj.library.AndRatingBar;

/**
 * 评语任务详情，教师端
 */
public class TaskBankDetailTeaActivity extends BaseActivity {

    private ImageView coverImage;

    private ShapeTextView tagNameView;

    private TextView taskNameView;

    private TextView taskNumView;

    private TextView taskGradeView;

    private TextView taskTypeView;

    private TextView timeDescView;

    private TextView timeView;

    private TextView userNumView;

    private ProgressBar progressBar;

    private ScrollViewPager viewPager;

    /**
     * Pages of the pager in tab order; index i must match title i in setupTabBar.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Parsed task JSON, set by parseIntentData before any view setup reads it.
     */
    private JSONObject taskData;

    /**
     * Assigned in setupTabBar, which runs after setupViewPager; the page listener reads it only
     * when a page is selected.
     */
    private TabBarView tabBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskbank_detail_tea);

        // Order matters: taskData must exist before initView and setupViewPager, and setupTabBar's
        // item listener uses the viewPager that setupViewPager has already built.
        parseIntentData();
        initView();

        setupViewPager();
        setupTabBar();
    }

    private void parseIntentData() {
        try {
            // Malformed JSON becomes an unchecked exception, so the activity fails at creation
            // instead of showing an empty header.
            String data = getIntent().getStringExtra("data");
            taskData = new JSONObject(data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        coverImage = findViewById(R.id.cover_img);
        tagNameView = findViewById(R.id.tag_name_tv);
        taskNameView = findViewById(R.id.task_name_tv);
        taskNumView = findViewById(R.id.task_num_tv);
        taskGradeView = findViewById(R.id.task_grade_tv);
        taskTypeView = findViewById(R.id.task_type_tv);
        timeDescView = findViewById(R.id.task_time_desc_tv);
        timeView = findViewById(R.id.task_time_tv);
        userNumView = findViewById(R.id.user_num_tv);
        progressBar = findViewById(R.id.progress_bar);

        if (taskData != null) {
            // opt* getters return an empty string or 0 for absent keys, so missing fields show as
            // blank text instead of throwing.
            ImageLoader2.loadImage(taskData.optString("coverImg"), coverImage, 4);
            ImageLoader.loadImage(coverImage, taskData.optString("cover"), null, 4);

            tagNameView.setText(taskData.optString("tagName"));
            try {
                // tagColor must be a string that Color.parseColor accepts, such as "#RRGGBB". An
                // empty or unknown value throws, and the badge falls back to a white fill.
                tagNameView.getShapeDrawableBuilder().setSolidColor(Color.parseColor(taskData.optString("tagColor"))).intoBackground();
            } catch (Exception e) {
                tagNameView.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
            }

            taskNameView.setText(taskData.optString("name"));
            taskNumView.setText(getString(R.string.cb_task_num, taskData.optString("taskNum")));

            JSONArray array = taskData.optJSONArray("classNames");
            CommentBankCache.classNames = array;
            // One class is shown by name. With more, the first name and the total count go into
            // cb_class_more; for example, three classes give the first name plus "3". An absent or
            // empty array leaves the view's layout text.
            if (array != null && array.length() > 0) {
                if (array.length() > 1) {
                    taskGradeView.setText(getString(R.string.cb_class_more, array.optString(0), array.length() + ""));
                }else{
                    taskGradeView.setText(array.optString(0));
                }
            }

            // The date label gets an empty argument; the actual range is shown in timeView as
            // "start - end".
            timeDescView.setText(getString(R.string.cb_task_date, ""));
            timeView.setText(taskData.optString("startDate") + " - " + taskData.optString("endDate"));
            userNumView.setText(getString(R.string.cb_user_unit, taskData.optString("completeUserNum") + "/" + taskData.optString("userNum")));
            // The bar's maximum is the total user count and its progress is the completed count,
            // so 3 of 10 users fills 30%. A missing userNum gives a maximum of 0.
            progressBar.setMax(taskData.optInt("userNum"));
            progressBar.setProgress(taskData.optInt("completeUserNum"));
        }
    }

    /**
     * Appends each type name followed by a space, so [A, B] gives "A B ". A null array sets the
     * text to an empty string.
     */
    public void showTaskTypes(JSONArray taskTypes){
        String typeName = "";
        if (taskTypes != null) {
            for (int i = 0; i < taskTypes.length(); i++) {
                typeName += taskTypes.optString(i) + " ";
            }
        }
        taskTypeView.setText(typeName);
    }

    /**
     * Reveals the points section and rebuilds one rating row per item. removeAllViews runs first
     * so repeated calls replace the rows instead of stacking them.
     */
    public void showPointsRating(JSONArray pointsItems, String interval, String basicPoints){
        findViewById(R.id.points_layout).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.points_tv)).setText(getString(R.string.cb_achieved_points, basicPoints, interval));
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        ratingLayout.removeAllViews();

        if (pointsItems != null) {
            for (int i = 0; i < pointsItems.length(); i++) {
                JSONObject object = pointsItems.optJSONObject(i);
        
                View view = View.inflate(context, R.layout.layout_cb_detail_rating, null);
                AndRatingBar ratingBar = view.findViewById(R.id.ratingBar);
                TextView ratingTV = view.findViewById(R.id.rating_tv);
                ratingTV.setText(getString(R.string.cb_points_desc, object.optString("name"), object.optString("num"), object.optString("points")));

                // Indicator mode makes the stars display-only, so the rating cannot be changed by
                // touch.
                ratingBar.setIsIndicator(true);

                // The star count comes from num. Because setRating runs before the colour parse,
                // it still applies when an invalid color string throws; the failure is only logged
                // and the default tint remains.
                try {
                    ratingBar.setRating(object.optInt("num"));
                    ratingBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(object.optString("color"))));
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    }
                });

                ratingLayout.addView(view);
            }
        }
    }

    /**
     * Each page receives the task id, and the pages are added in the same order as the tab titles:
     * content, achieved, not achieved.
     */
    private void setupViewPager() {
        String id = taskData.optString("id");

        viewPager = findViewById(R.id.viewPager);

        fragments = new ArrayList<>();
        fragments.add(TaskBankTeaDetailFragment.newInstance(taskData.optString("id")));
        fragments.add(TaskBankTaskUserFragment.newInstance(TaskBankTaskUserFragment.TYPE_ACHIEVED, id));
        fragments.add(TaskBankTaskUserFragment.newInstance(TaskBankTaskUserFragment.TYPE_NOT_ACHIEVED, id));

        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, null));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab bar highlighting the page the user swiped to.
                tabBarView.selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Builds three tab titles whose order matches the fragments list, then links tab taps to the
     * pager.
     */
    private void setupTabBar() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.cb_task_content));
        titles.add(getString(R.string.cb_task_achieved));
        titles.add(getString(R.string.cb_task_not_achieved));

        tabBarView = findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getNormalView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            @Override
            public void onTabStateChanged(View view, boolean isSelect) {
            }

            // Inflates a cell only when no recycled view is passed in. The selected tab gets a
            // white fill with stroke width 2; the others get a light grey fill with no stroke.
            public View createTabView(int position, View convertView, boolean isSelect) {
                View tabCell = convertView;
                if (tabCell == null) {
                    tabCell = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView nameView = (ShapeTextView) ViewHolderUtil.get(tabCell, R.id.tv_name);
                nameView.setText(titles.get(position));

                if (isSelect) {
                    nameView.getShapeDrawableBuilder()
                            .setSolidColor(Color.WHITE)
                            .setStrokeWidth(2)
                            .intoBackground();
                } else {
                    nameView.getShapeDrawableBuilder()
                            .setSolidColor(Color.parseColor("#f0f0f0"))
                            .setStrokeWidth(0)
                            .intoBackground();
                }

                return tabCell;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Tapping a tab moves the pager to the same index.
                viewPager.setCurrentItem(position);
            }
        });
        // Starts on the first tab, matching the pager's initial page.
        tabBarView.selectTab(0);
    }
}
