/*
 * Runs a community search screen. It takes the starting term from the "keyword" extra, sends it as
 * a request built by RequestParams.keywordSaveParams, and shows seven CommunitySearchFragment
 * pages, one per search type, behind a tab bar. A new search starts from the keyboard's search
 * action, which updates the public keyword field, sends the request again and posts an
 * Event_Search message on EventBus with the current tab position. getKeyword and selectTab give
 * other code the current term and a way to switch tabs. Tabs and pages follow each other both
 * ways, and swiping is turned off.
 */
package com.calberio.ai.community;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunitySearchActivity extends BaseActivity implements View.OnClickListener{

    private View userHeadButton,searchButton,deleteButton;
    private EditText searchEdit;
    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;

    /**
     * The current search term. It starts as the intent extra and may be null. It changes only when
     * a non-blank term is submitted from the keyboard, and it is stored trimmed.
     */
    public String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden when the screen opens, and panning keeps the focused field
        // visible once the keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_community_search);
        setTopPaddingHeight(Color.parseColor("#ededed"));
        keyword = getIntent().getStringExtra("keyword");
        // The request uses only the keyword field, so it can be sent before any view is set up.
        performSearch(keyword);
        initViews();
    }

    private void initViews(){
        userHeadButton = findViewById(R.id.btn_user_head);
        userHeadButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.btn_del);
        deleteButton.setOnClickListener(this);
        searchButton = findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchEdit = (EditText)findViewById(R.id.et_search);
        // Order matters here. initSearchInput needs both buttons already assigned, and
        // initFragments creates viewPager before initTabBar attaches the listener that calls it.
        initSearchInput();
        initFragments();
        initTabBar();
    }

    /**
     * btn_search has no case of its own, so its clicks fall to default; searching is started from
     * the keyboard action instead. Clearing the text fires the text watcher, which swaps the
     * delete button back to the search button.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.btn_user_head:
                finish();
                break;
            case R.id.btn_del:
                searchEdit.setText("");
                break;
            default:
                break;
        }
    }

    private void initTabBar(){
        final String[] tabNames = getResources().getStringArray(
                R.array.daily_search_tab_names);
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

            // Reuses the given cell or inflates tabcell_daily_main. The underline colour is set on
            // every bind. A selected tab shows the line and orange text; a normal tab hides the
            // line with INVISIBLE, so the cell keeps its height.
            public View bindView(int position, View view, boolean isBold){
                if(view == null){
                    view = View.inflate(context,R.layout.tabcell_daily_main,null);
                }
                TextView name = (TextView) ViewHolderUtil.findView(view, R.id.tv_name);
                name.setText(tabNames[position]);
                View line = ViewHolderUtil.findView(view, R.id.view_line);
                line.setBackgroundResource(R.color.common_orange);
                if (isBold) {
                    line.setVisibility(View.VISIBLE);
                    name.setTextColor(Color.parseColor("#E99D3D"));
                } else {
                    line.setVisibility(View.INVISIBLE);
                    name.setTextColor(Color.parseColor("#262626"));
                }
                return view;
            }
        });
        // Selecting a tab moves the pager. onPageSelected then selects the same tab again, which
        // keeps the two in step.
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int i) {
                viewPager.setCurrentItem(i);
            }
        });
        tabBar.selectTab(0);
    }

    public String getKeyword(){
        return keyword;
    }

    /**
     * Returns quietly when called before initViews has created the tab bar and pager. Otherwise it
     * switches through the tab bar, whose listener moves the pager.
     */
    public void selectTab(int index){
        if(tabBar == null || viewPager == null)
            return;
        tabBar.selectTab(index);
    }

    private void initFragments(){
        fragments = new ArrayList<>();
        // The search types go in tab order, so each must line up with
        // daily_search_tab_names at the same index.
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_ALL));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_ARTICLE));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_GOODS));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_ACTIVITY));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_COURSE));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_TOPIC));
        fragments.add(CommunitySearchFragment.newInstance(CommunitySearchFragment.TYPE_CHANNEL));
        // Swiping is off, so the page changes only through the tab bar.
        viewPager = (ScrollViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                tabBar.selectTab(i);
            }
        });
    }

    /**
     * Serves pages straight from the fragments list, so the page count is its size, 7.
     */
    public class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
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
            // Titles are empty because the tab bar draws its own labels.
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
            super.destroyItem(container, position, object);
        }
    }

    private void initSearchInput() {
        // The text is set before the watcher is added, so this first setText does not trigger the
        // button swap; the buttons start as the layout defines them.
        searchEdit.setText(keyword);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the search button, and any text shows the delete button, so
                // exactly one of the two is visible after each edit.
                if (searchEdit.getText().toString().equalsIgnoreCase("")) {
                    deleteButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }

            }
        });
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A blank or whitespace-only entry starts no search. The keyboard is still
                    // hidden and the action is still consumed.
                    if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                        keyword = searchEdit.getText().toString().trim();
                        performSearch(keyword);
                        // Sent after the request, carrying the index of the tab that is showing
                        // when the search is submitted.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Search, tabBar.getCurrentPosition()));
                    }
                    DialogUtils.hideKeyboard(CommunitySearchActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The emptiness check reads the field, not the parameter. Both callers pass the field, so the
     * two hold the same value, and a null or empty term sends nothing.
     */
    private void performSearch(String keyword) {
        if (TextUtils.isEmpty(this.keyword))
            return;
        HashMap<String, Object> params = RequestParams.keywordSaveParams(keyword);
        RequestParams.getInstance(this).startTask(params, this);
    }

}
