/*
 * Shows a teacher's attendance screen: a header with the user's avatar and name, a tab bar, and a
 * pager whose pages come from a JSON tab list carried in the launching intent's link. onCreate
 * parses the tabs first, then fills the header, builds one fragment per tab, and only then builds
 * the tab bar, because both the pager and the tab bar read the tabs array and the tab bar's
 * selection listener drives the pager. The two widgets keep each other's selection in step through
 * their listeners. A permission request runs last, and its answer, handled in onResult2, decides
 * whether the menu button that opens the check-in screen is shown.
 */
package com.calberio.ai.attendance;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.attendance.teacher.AttendanceTeacherRecordFragment;
import com.calberio.ai.WebViewActivity2;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class AttendanceTeacherActivity extends BaseActivity implements View.OnClickListener {

    private ScrollViewPager viewPager;
    private TabBarView tabBar;
    /**
     * Tab definitions, each an object with name, type, url and isDefault; set by
     * parseTabsFromIntent and never left empty once it returns.
     */
    private JSONArray tabs;
    /**
     * Pages in the same order as tabs, so a tab index is also a pager index.
     */
    private ArrayList<Fragment> fragments;

    private ImageView backButton;
    private ImageView menuButton;
    private ImageView headImage;
    private TextView nameText;


    /**
     * One page per tab entry; entries of any type other than attendance or wap get an empty page,
     * so fragments always matches tabs index for index.
     */
    private void setupViewPager(){
        fragments = new ArrayList<>();
        for(int i = 0; i < tabs.length(); i++) {
            JSONObject object = tabs.optJSONObject(i);
            if (object.optString("type").equals("attendance")){
                // An attendance page gets the intent's userId extra, which may be null if the
                // caller did not supply one.
                fragments.add(AttendanceTeacherRecordFragment.newInstance(getIntent().getStringExtra("userId")));
            }else if (object.optString("type").equals("wap")){
                // A wap page is given the tab's url before it is handed to the pager.
                WebViewActivity2 webViewActivity2 = new WebViewActivity2();
                webViewActivity2.setUrl(object.optString("url"));
                fragments.add(webViewActivity2);
            }else {
                fragments.add(new Fragment());
            }

        }

        viewPager =  findViewById(R.id.view_pager);
        FragmentPageAdapter adapter = new FragmentPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors a page change into the tab bar, so the highlighted tab follows the
                // pager.
                tabBar.selectTab(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves the prebuilt fragments list instead of creating pages on demand, so getItem and
     * getCount both depend on setupViewPager having filled it.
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


        /**
         * Titles stay empty because the labels are drawn by the tab bar from the tabs array.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }


        /**
         * Adds the fragment's existing view to the pager and returns the same list instance as the
         * page key.
         */
        @Nullable
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
        }
    }

    private void setupTabBar() {
        String[] tabStrings = getResources().getStringArray(R.array.attendance_teacher_tab_names);

        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {


            @Override
            public int getCount() {
                // Counts from tabs, which matches fragments one to one, so every tab has a page.
                return tabs.length();
            }

            @Override
            public View getNormalView(int position, View view) {
                return initCommView(position, view, false);

            }

            @Override
            public void onTabStateChanged(View view, boolean isRepeat) {
            }

            @Override
            public View getSelectedView(int position, View view) {
                return initCommView(position, view, true);
            }

            // Shared by the normal and selected views. A recycled view is reused, and a new cell
            // is inflated only when none is passed in.
            public View initCommView(int position, View view, boolean selected) {
                if (view == null) {
                    view = View.inflate(AttendanceTeacherActivity.this, R.layout.tabcell_daily_main, null);
                }
                TextView tvName = ViewHolderUtil.get(view, R.id.tv_name);
                tvName.setText(tabs.optJSONObject(position).optString("name"));
                View viewLine = ViewHolderUtil.get(view, R.id.view_line);
                // With only one tab, the underline is given a fixed size of 100dp by 1.5dp instead
                // of its layout size.
                if (tabs.length() == 1){
                    viewLine.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(context,100),DensityUtils.dip2px(context,1.5f)));
                }
                viewLine.setBackgroundResource(R.color.common_orange);
                // Selection is shown by making the underline visible and recoloring both the line
                // and the label. Unselected tabs keep the line in the layout but invisible, so the
                // cell height does not change.
                if (selected){
                    viewLine.setVisibility(View.VISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#03C2CA"));
                    tvName.setTextColor(Color.parseColor("#03C2CA"));
                }else{
                    viewLine.setVisibility(View.INVISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#262626"));
                    tvName.setTextColor(Color.parseColor("#262626"));
                }

                return view;
            }
        });



        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // A tab tap moves the pager, which completes the two-way link with the pager's
                // page listener.
                viewPager.setCurrentItem(position);

            }
        });

        // Starts on the first tab. This requires viewPager to exist already, which the call order
        // in onCreate ensures.
        tabBar.selectTab(0);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_teacher);
        setTopPaddingHeight(Color.parseColor("#E6FAFB"));
        // Must run before setupViewPager and setupTabBar, since both read tabs without a null
        // check.
        parseTabsFromIntent();
        initView();


        setupViewPager();
        setupTabBar();

        // Shows a loading dialog. onResult2 removes it when the answer arrives.
        requestSignPermission();

    }

    private String defaultLink = "https://app.school.example/index.html?action=gotoTeacherAttendance&data=[{\"name\":\"考勤紀錄\",\"type\":\"attendance\",\"url\":\"\",\"isDefault\":1},{\"name\":\"全校报告\",\"type\":\"wap\",\"url\":\"https://www.baidu.com\",\"isDefault\":0}]";


    private void requestSignPermission(){
        showLoading(DIALOG_LOADING);
        // Asks the server for the staffAtteSign permission. This activity is passed as the
        // callback, so the answer comes back through onResult2.
        HashMap<String, Object> params = RequestParams.buildUserAuthParams("staffAtteSign");
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView(){
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu_btn);
        menuButton.setOnClickListener(this);

        headImage = findViewById(R.id.head_img);
        nameText = findViewById(R.id.name_tv);
        // Without the isOrder extra, the header shows the signed-in user. With it, the header
        // shows the user described by the userInfo extra.
        if (!getIntent().getBooleanExtra("isOrder", false)){
            JSONObject object  = RequestParams.getInstance(this).getCurrentUser();
            com.calberio.ai.config.ImageLoader2.loadImage(object.optString("head_img"),headImage,com.calberio.ai.config.ImageLoader2.STYLE_HEAD);
            String name = "";
            if (RequestParams.isChineseLocale(context)){
                name = object.optString("name_zh");
            }else{
                // Outside a Chinese locale, an empty name_en falls back to name_zh. For example,
                // name_en "" with name_zh "Li" displays "Li".
                name = object.optString("name_en").equalsIgnoreCase("") ? object.optString("name_zh") : object.optString("name_en");
            }
            nameText.setText(name);
        }else{
            try {
                // If userInfo is not valid JSON, the exception is only logged and the header keeps
                // its layout defaults.
                JSONObject object  = new JSONObject(getIntent().getStringExtra("userInfo"));
                com.calberio.ai.config.ImageLoader2.loadImage(object.optString("head_img"),headImage,com.calberio.ai.config.ImageLoader2.STYLE_HEAD);
                nameText.setText(object.optString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    private void parseTabsFromIntent(){
        String link = getIntent().getStringExtra("link");



        try {
            Uri uri = Uri.parse(link);
            String action = uri.getQueryParameter("action");


            // Only a link whose action is gotoTeacherAttendance supplies tabs; the data parameter
            // must be a JSON array.
            if (action.equals("gotoTeacherAttendance")){
                String data = uri.getQueryParameter("data");
                tabs = new JSONArray(data);

            }
        }catch (Exception e){
            // Any exception here is only logged and leaves tabs unset, so the fallback below
            // applies. This includes a missing link, a missing action or malformed data.
            e.printStackTrace();
        }

        // Fall back to a single attendance tab when the link provides none
        if (tabs == null || tabs.length() == 0){
            // The single fallback tab uses the localized attendance-record name and is marked as
            // default.
            tabs = new JSONArray();

            JSONObject object = new JSONObject();
            try {
                object.put("name", getString(R.string.attendance_record));
                object.put("type","attendance");
                object.put("url","");
                object.put("isDefault",1);
                tabs.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        // A failed request shows its error message through openNoticeLink and leaves the menu
        // button in its layout state.
        if (result instanceof Error){
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject object=null;
        if (result instanceof  JSONObject){
            object =  (JSONObject) result;
        }

        // Results that are neither an Error nor a JSONObject are ignored after the dialog is
        // dismissed.
        if (object != null){
            switch (taskType){
                case TaskType_User_GetAuth:
                    // The menu button is revealed only when the server grants staffAtteSign and
                    // the intent's isAtte extra is false or absent.
                    if (object.optBoolean("staffAtteSign")){
                        if (!getIntent().getBooleanExtra("isAtte", false)){
                            menuButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_btn:
                // Opens the check-in screen. This is reachable only after onResult2 has made the
                // menu button visible.
                startActivity(new Intent(this,AttendacceCheckInActivity.class));
                break;
        }
    }



}
