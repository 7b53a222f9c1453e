/*
 * Shows a tabbed gallery of video lists whose tabs depend on userType, plus a search box and a
 * header button. onCreate builds the views in a fixed order: the search field, then the pager of
 * VodListFragment pages, then a TabBarView kept in step with the pager, and finally a status
 * request. The reply to that request (onResult2) shows or hides a red dot on each tab. A search
 * stores the trimmed keyword, exposed by getKeyword, and posts an Event_Video message carrying the
 * current tab index; an Event_Video_Status message triggers a fresh status request.
 */
package com.calberio.ai.vod;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.ProfileActivity;
import com.calberio.ai.attendance.StudyReportWebActivity;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolder;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Both the pager and the tab bar are built from userType, so tab index i always names the same
 * list in both widgets and in the red-dot code.
 */
public class VodVideoGrlleryActivity extends BaseActivity implements View.OnClickListener {
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private TabBarView tabBar;
    private EditText searchEdit;
    /**
     * Holds the text of the last submitted search; it stays null until the user first submits one.
     */
    private String keyword;
    private TextView searchButton;

    /**
     * The fragment order set here fixes the tab indices used everywhere else: userType 1 gets
     * video, public and received lists (0, 1, 2), and any other type gets received and public (0,
     * 1).
     */
    private void initViewPager(){
        fragments = new ArrayList<>();

        if (userType == 1){
            fragments.add(VodListFragment.newInstance(VodListFragment.TYPE_VIDEO_LIST));
            fragments.add(VodListFragment.newInstance(VodListFragment.TYPE_PUBLIC_VIDEO_LIST));
            fragments.add(VodListFragment.newInstance(VodListFragment.TYPE_RECEIVE_VIDEO_LIST));
        }else {
            fragments.add(VodListFragment.newInstance(VodListFragment.TYPE_RECEIVE_VIDEO_LIST));
            fragments.add(VodListFragment.newInstance(VodListFragment.TYPE_PUBLIC_VIDEO_LIST));
        }

        viewPager = (ScrollViewPager)findViewById(R.id.view_pager);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);

        // Paging by swipe is switched off, so pages change only through the tab bar.
        viewPager.setScrollble(false);

        // tabBar is assigned later, in initTabBar, but this listener only runs once the pager
        // changes page, so it is not touched during setup.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                tabBar.selectTab(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });
    }

    /**
     * The tab names come from a different string array for each user type, and each array's length
     * must match the number of fragments made in initViewPager. The onItemSelected listener set
     * here calls viewPager, so initViewPager has to run before this method.
     */
    private void initTabBar(){
        final String[] tabNames;
        if (userType == 1){
            tabNames = getResources().getStringArray(R.array.vod_tab_t_arr);
            // Three tabs get 20dp side padding only outside a Chinese locale; two tabs always get
            // a wider 70dp padding.
            if (!RequestParams.isChineseLocale(this)) {
                findViewById(R.id.tab_layout).setPadding(DensityUtils.dp2px(this, 20.0F), 0, DensityUtils.dp2px(this, 20.0F), 0);
            }
        }else {
            findViewById(R.id.tab_layout).setPadding(DensityUtils.dp2px(this, 70.0F), 0, DensityUtils.dp2px(this, 70.0F), 0);
            tabNames = getResources().getStringArray(R.array.vod_tab_p_arr);
        }
        tabBar = findViewById(R.id.tabBarView);

        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public View getNormalView(int i, View view) {
                return getTabView(i,view,false);
            }

            @Override
            public View getSelectedView(int i, View view) {
                return getTabView(i,view,true);
            }

            // The tab bar reuses a view when it passes one in; otherwise a tab cell is inflated.
            // The selected state shows the underline and the highlight colour, and the normal
            // state hides the underline with INVISIBLE, so the tab keeps its height.
            public View getTabView(int i, View view, boolean isSelect){
                if (view == null){
                    view = View.inflate(context, R.layout.tabcell_daily_main,null);
                }

                TextView textView = (TextView) ViewHolder.get(view,R.id.tv_name);
                textView.setText(tabNames[i]);
                View lineView = ViewHolder.get(view,R.id.view_line);
                if (isSelect){
                    lineView.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.parseColor("#5c9be4"));
                }else {
                    lineView.setVisibility(View.INVISIBLE);
                    textView.setTextColor(Color.parseColor("#262626"));
                }

                return view;
            }

            @Override
            public void onTabStateChanged(View view, boolean b) {

            }

        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                viewPager.setCurrentItem(i);
            }
        });
        // Starts on the first tab, which is the video list for userType 1 and the received list
        // otherwise.
        tabBar.selectTab(0);
    }

    private void initSearch(){
        searchEdit.setText("");
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Only the keyboard's search action is handled. The keyword is stored before the
                // event is posted, so anything that reacts to the event and calls getKeyword sees
                // the new text. Returning false for other actions leaves them to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString().trim();
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Video,tabBar.getCurrentPosition()));
                    CommonUtils.hideKeyboard(VodVideoGrlleryActivity.this);
                    return true;
                }

                return false;

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, and pans the window instead of resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView(R.layout.activity_vod_video_grllery);
        // initView must run first because initSearch uses searchEdit. initViewPager must come
        // before initTabBar so that the tab listener finds viewPager set.
        initView();
        initViewPager();
        initTabBar();
        requestVideoStatus();
    }

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(this);

        searchEdit = findViewById(R.id.et_search);
        searchEdit.setBackground(DrawableUtils.getRoundDrawable(context,Color.parseColor("#f8f8f8"),20));
        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        initSearch();

        // Despite its id, this button opens the study report or profile screen (see onClick), so
        // it gets the report label.
        searchButton.setText(getString(R.string.study_report));
    }

    /**
     * The result comes back asynchronously through onResult2 with the
     * TaskType_Video_FindVideoStatus type.
     */
    public void requestVideoStatus(){
        RequestParams.getInstance(this).startTask(RequestParams.buildVideoFindStatusParams(), this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);

        // On an Error, its message goes to openNoticeLink and no tab is updated.
        if (result instanceof Error){
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
            return;
        }

        JSONObject dataObject = null;
        if (result instanceof JSONObject){
            dataObject = (JSONObject) result;
        }

        // Any result that is neither an Error nor a JSONObject is ignored.
        if (dataObject == null){
            return;
        }


        switch (taskType){
            case TaskType_Video_FindVideoStatus:
                // Toggle the tab red points from the status flags
                if (userType == 1){
                    // optInt gives 0 when the key is missing, so a missing flag hides the dot. For
                    // example, a non-1 user with receive_video=1 and public_video=0 sees a dot on
                    // tab 0 only.
                    int openVideo = dataObject.optInt("public_video");
                    if (openVideo == 1){
                        // Child indices follow the fragment order from initViewPager, so for
                        // userType 1, index 1 is the public list and index 2 the received list.
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    }else {
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.GONE);
                    }

                    int receiveVid = dataObject.optInt("receive_video");
                    if (receiveVid == 1){
                        tabBar.getChildAt(2).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    }else {
                        tabBar.getChildAt(2).findViewById(R.id.red_point).setVisibility(View.GONE);
                    }
                }else {
                    int receiveVid = dataObject.optInt("receive_video");
                    if (receiveVid == 1){
                        tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    }else {
                        tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.GONE);
                    }

                    int openVideo = dataObject.optInt("public_video");
                    if (openVideo == 1){
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    }else {
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:
                // userType 1 opens a web report whose URL carries the token, school code and
                // language as query parameters. Other users open the profile screen, passing item
                // 2 only when hasVideo reports videos.
                if (userType == 1) {
                    Intent intent = new Intent(this, StudyReportWebActivity.class);
                    intent.putExtra("title",getString(R.string.vod_study_report));
                    String url = AppConfig.appNestUrl + "AllReport?token=" + RequestParams.getInstance(this).getToken() + "&schoolCode=" + RequestParams.getInstance(this).getSchoolCode() + "&Accept-Language=" + RequestParams.getInstance(this).getLanguage();
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    if (RequestParams.getInstance(this).hasVideo()) {
                        intent.putExtra("item", 2);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.back_btn:

                finish();

                break;
        }
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);

        // Other event types are left to the superclass handler called above.
        switch (eventMessage.type){
            case Event_Video_Status:
                requestVideoStatus();
                break;
        }
    }

    /**
     * Serves fragments prebuilt in the list, so the pager never creates new ones, and the page
     * count always equals the number of tabs for the current userType.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Puts the fragment's current view straight into the pager and returns the fragment itself
         * as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager vp = (ViewPager) container;
            vp.addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * The titles are blank because the tab names are drawn by the separate TabBarView.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

}
