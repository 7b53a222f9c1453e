/*
 * Shows a summary of one task, parsed from JSON in the "data" intent extra, above a two-page pager
 * of StudentAchieveStatusFragment lists (finished and unfinished) that share the task's id.
 * onCreate's order matters: parseIntentData must run first because initView reads taskData and
 * initViewPager reads taskId. initViewPager must run before initTabBar because each widget's
 * listener drives the other. Pager swipes select the matching tab, and tab taps move the pager, so
 * the two stay in step.
 */
package com.calberio.ai.commentbank.taskbank;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.taskbank.fragment.StudentAchieveStatusFragment;
import com.calberio.ai.config.ImageLoader;
import com.hjq.shape.view.ShapeTextView;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity and its widgets share fields, so each init step reads fields set by the step before
 * it.
 */
public class TaskBankAchieveStatusActivity extends BaseActivity {

    private ImageView coverImage;
    private ShapeTextView tagNameText;
    private TextView taskNameText;
    private TextView taskNumText;
    private TextView taskGradeText;
    private TextView taskTypeText;
    private TextView itemNameText;
    private TextView userNumText;
    private TabBarView tabBar;
    private ScrollViewPager viewPager;

    /**
     * Index 0 is the finished list and index 1 the unfinished list, in the same order as the tab
     * titles built in initTabBar.
     */
    private ArrayList<Fragment> fragments;
    private String taskId;
    /**
     * Stays null if the extra is missing or is not valid JSON; initView then leaves every summary
     * view at its layout default.
     */
    private JSONObject taskData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskbank_achieve_status);
        parseIntentData();
        initView();
        initViewPager();
        initTabBar();
    }

    /**
     * Any parse failure is only logged, which leaves taskData null and taskId null for the
     * fragments.
     */
    private void parseIntentData() {
        String dataStr = getIntent().getStringExtra("data");
        try {
            taskData = new JSONObject(dataStr);
            taskId = taskData.optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        coverImage = findViewById(R.id.cover_img);
        tagNameText = findViewById(R.id.tag_name_tv);
        taskNameText = findViewById(R.id.task_name_tv);
        taskNumText = findViewById(R.id.task_num_tv);
        taskGradeText = findViewById(R.id.task_grade_tv);
        taskTypeText = findViewById(R.id.task_type_tv);
        itemNameText = findViewById(R.id.item_name_tv);
        userNumText = findViewById(R.id.user_num_tv);

        if (taskData != null) {
            ImageLoader.loadImage(coverImage, taskData.optString("cover"), null, 4);
            tagNameText.setText(taskData.optString("tagName"));
            try {
                // The tag background comes from the "tagColor" string. Color.parseColor throws on
                // an empty or malformed value, so the catch falls back to a white background
                // instead of crashing.
                tagNameText.getShapeDrawableBuilder()
                        .setSolidColor(Color.parseColor(taskData.optString("tagColor")))
                        .intoBackground();
            } catch (Exception e) {
                tagNameText.getShapeDrawableBuilder().setSolidColor(Color.WHITE).intoBackground();
            }
            taskNameText.setText(taskData.optString("name"));
            taskNumText.setText(getString(R.string.cb_task_num, taskData.optString("taskNum")));

            // The class names come from a static cache shared across the app, not from taskData,
            // so the text reflects whatever was last cached.
            JSONArray classesStr = CommentBankCache.classNames;
            // With one name, that name is shown. With several, e.g. ["A","B","C"], the first name
            // and the count are formatted into cb_class_more as "A" and "3". A null or empty array
            // leaves the view untouched.
            if (classesStr != null && classesStr.length() > 0) {
                if (classesStr.length() > 1) {
                    taskGradeText.setText(getString(R.string.cb_class_more, classesStr.optString(0), classesStr.length()+""));
                }else {
                    taskGradeText.setText(classesStr.optString(0));
                }
            }

            JSONArray userTypes = taskData.optJSONArray("userTypes");
            String tds = "";
            // Joins the user types with a space after each entry, e.g. ["x","y"] gives "x y " with
            // a trailing space.
            if (userTypes!=null){
                for (int i=0;i<userTypes.length();i++){
                    tds += userTypes.optString(i)+" ";
                }
            }
            taskTypeText.setText(tds);

            itemNameText.setText(taskData.optString("content"));

            // The incomplete-user count and the total user count are formatted into
            // cb_achieved_desc. The spans below assume the result contains a full-width colon
            // (U+FF1A) followed later by a slash; if either is missing, indexOf returns -1 and
            // setSpan throws.
            String temp = getString(R.string.cb_achieved_desc,taskData.optString("incompleteUsersCount"), taskData.optString("userCount"));
            int index = temp.indexOf("\uff1a");
            int secondIndex = temp.indexOf("/", index);

            SpannableString spannableString = new SpannableString(temp);
            // For example, "label：3/10" is coloured so that "label" and "：" use the first colour,
            // "3" (the text between the colon and the slash) uses the second, and "/10" returns to
            // the first.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), index, index+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F36292")), index+1, secondIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1C84EC")), secondIndex, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            userNumText.setText(spannableString);
        }
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.viewPager);
        fragments = new ArrayList<>();
        // Both pages get the same taskId; only the status constant tells them apart.
        fragments.add(StudentAchieveStatusFragment.newInstance(StudentAchieveStatusFragment.STATUS_FINISHED, taskId));
        fragments.add(StudentAchieveStatusFragment.newInstance(StudentAchieveStatusFragment.STATUS_UNFINISHED, taskId));
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
                tabBar.selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initTabBar() {

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.cb_task_achieved));
        titles.add(getString(R.string.cb_task_not_achieved));

        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View convertView) {
                return getTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return getTabView(position, convertView, true);
            }

            // Shared by the normal and selected callbacks, and reuses convertView when one is
            // passed in. A selected tab gets a white fill with a stroke width of 2, and an
            // unselected tab gets a flat fill with no stroke.
            private View getTabView(int position, View convertView, boolean isSelected) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView tabLabel = (ShapeTextView) ViewHolderUtil.get(convertView, R.id.tv_name);
                tabLabel.setText(titles.get(position));
                if (isSelected) {
                    tabLabel.getShapeDrawableBuilder()
                            .setSolidColor(Color.WHITE)
                            .setStrokeWidth(2)
                            .intoBackground();
                } else {
                    tabLabel.getShapeDrawableBuilder()
                            .setSolidColor(Color.parseColor("#f0f0f0"))
                            .setStrokeWidth(0)
                            .intoBackground();
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public void onTabStateChanged(View convertView, boolean clicked) {

            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Tapping a tab moves the pager, which in turn fires onPageSelected and reselects
                // the same tab.
                viewPager.setCurrentItem(position);
            }
        });
        // Highlights the first tab so the tab bar matches the pager's initial page 0.
        tabBar.selectTab(0);
    }
}
