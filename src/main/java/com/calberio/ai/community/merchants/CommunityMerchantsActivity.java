/*
 * Shows one merchant channel as a row of tabs over a view pager whose pages are fragments chosen
 * by the server's menu. onCreate reads the channel id and then starts three requests: menu, cart
 * count and channel data. All three answer in onResult2, which dispatches on the task type. The
 * menu answer fills the parallel titles and fragments lists, then wires the tab bar and pager to
 * follow each other. The cart badge is set both by the cart-count answer and by cart-count events
 * from onEventMainThread.
 */
package com.calberio.ai.community.merchants;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.ShoppingCartActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityMerchantsActivity extends BaseActivity implements View.OnClickListener {
    private ScrollViewPager viewPager;
    /**
     * Parallel to titles: index i of both lists is the same tab. Both are null until a menu answer
     * reaches buildTabs, and each later answer replaces them.
     */
    private ArrayList<Fragment> fragments;
    private TabBarView.TabAdapter tabAdapter;
    /**
     * Reassigned each time setupTabBar runs; the page listener reads it from here.
     */
    private TabBarView tabBar;
    /**
     * Comes from the "id" extra and is passed to the menu and channel-data requests and to every
     * page fragment.
     */
    private String channelId;
    private ArrayList<String> titles;

    private void parseIntent() {
        // Opened through a "channeldetail" link: take the channel id from the query
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("channeldetail")) {
            Uri data = getIntent().getData();
            // Writes the link's query value into the "id" extra so that the single read below
            // serves both link and plain-intent launches.
            getIntent().putExtra("id", data.getQueryParameter("channelid"));
            onOpenedFromLink();
        }
        // The title set below from the "name" extra is replaced once the channel-data answer
        // carries a channel name.
        channelId = getIntent().getStringExtra("id");
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("name"));
    }

    private void initView() {
        loadingLight = true;
        viewPager = (ScrollViewPager) findViewById(R.id.pager);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_cart).setOnClickListener(this);
    }

    private void loadChannelData() {
        RequestParams.getInstance(context).startTask(RequestParams.buildEShopChannelDataParams(channelId), this);
    }

    /**
     * Builds both lists in step, so every title has a fragment at the same index. Index 0 is
     * always the home page. Menu entries add a tab only for the codes eshop, activity, curriculum
     * and article, and any other code is skipped without a gap. For a menu of [eshop, other,
     * article] the tabs are home, the eshop entry's name and the article entry's name, at
     * positions 0, 1 and 2.
     */
    private void buildTabs(JSONObject jObject) {
        titles = new ArrayList<String>();
        fragments = new ArrayList<Fragment>();
        titles.add("首頁");
        fragments.add(MerchantCommunityFragment.newInstance(channelId));
        JSONArray arr = jObject.optJSONArray("menu");
        // With no "menu" array, only the home tab and page are set up.
        if (arr == null) {
            setupTabBar();
            setupViewPager();
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject dataObj = arr.optJSONObject(i);
            switch (dataObj.optString("code")) {
                case "eshop":
                    titles.add(dataObj.optString("name"));
                    fragments.add(MerchantGoodsFragment.newInstance(1,channelId));
                    break;
                case "activity":
                    titles.add(dataObj.optString("name"));
                    fragments.add(MerchantListFragment.newInstance(1,channelId));
                    break;
                case "curriculum":
                    titles.add(dataObj.optString("name"));
                    fragments.add(MerchantListFragment.newInstance(2,channelId));
                    break;
                case "article":
                    titles.add(dataObj.optString("name"));
                    fragments.add(MerchantListFragment.newInstance(4,channelId));
                    break;
            }
        }

        // The tab bar is set up first so that tabBar is assigned before the pager's page listener
        // can call it.
        setupTabBar();
        setupViewPager();
    }

    private void requestMenu() {
        // The dialog id 1000 is removed in onResult2 when the menu request answers or fails.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.eShopMenuParams(channelId), this);
    }



    /**
     * Swiping is turned off, so pages change only through the tab bar's listener. onPageSelected
     * keeps the highlighted tab in step with the page.
     */
    private void setupViewPager() {
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * getNormalView and getSelectedView differ only in the underline and in the on or off home
     * icon. Position 0 always shows the icon and hides its text, so the first title is never
     * displayed. The tab count is read from titles through the getter, so it follows the lists
     * from the latest buildTabs.
     */
    private void setupTabBar() {
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabAdapter = new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(final int position, View convertView) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CommunityMerchantsActivity.this).inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
                ImageView tabImg = (ImageView)convertView.findViewById(R.id.tab_img);
                View line = convertView.findViewById(R.id.tab_line);
                line.setVisibility(View.INVISIBLE);
                if (position == 0) {
                    tvName.setVisibility(View.GONE);
                    tabImg.setVisibility(View.VISIBLE);
                    tabImg.setImageResource(R.drawable.icon_mer_home_off);
                }else {
                    tvName.setVisibility(View.VISIBLE);
                    tabImg.setVisibility(View.GONE);
                    tvName.setText(getTitles().get(position));
                }
                return convertView;
            }

            @Override
            public View getSelectedView(final int position, View convertView) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CommunityMerchantsActivity.this).inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
                ImageView tabImg = (ImageView)convertView.findViewById(R.id.tab_img);
                View line = convertView.findViewById(R.id.tab_line);
                line.setVisibility(View.VISIBLE);
                if (position == 0) {
                    tvName.setVisibility(View.GONE);
                    tabImg.setVisibility(View.VISIBLE);
                    tabImg.setImageResource(R.drawable.icon_mer_home_on);
                }else {
                    tvName.setVisibility(View.VISIBLE);
                    tabImg.setVisibility(View.GONE);
                    tvName.setText(getTitles().get(position));
                }
                return convertView;
            }

            @Override
            public void onTabStateChanged(View view, boolean selected) {

            }

            @Override
            public int getCount() {
                return getTitles().size();
            }
        };
        tabBar.setAdapter(tabAdapter);
        // A tapped tab moves the pager, and the pager's listener then calls selectTab for the same
        // position.
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                getViewPager().setCurrentItem(position);
            }
        });
        // Starts on the home tab to match the pager's item 0.
        tabBar.selectTab(0);
    }

    private void requestCartCount() {
        RequestParams.getInstance(this).startTask(RequestParams.buildCartCountParams(), this);
    }

    /**
     * Only requestMenu shows the loading dialog, so only the menu answer removes it. That removal
     * comes before the error check so that a failed menu request also clears the dialog. Any
     * result that is not a JSONObject leaves jObject null, and each case checks for that.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (taskType == ApiTask.TaskType.TaskType_V3_EShop_Memu) {
            removeDialog(DIALOG_LOADING);
        }
        if (obj instanceof Error) {
            String msg = ((Error) obj).getMessage();
            openNoticeLink(msg);
            return;
        }
        JSONObject jObject = obj instanceof JSONObject ? (JSONObject) obj : null;
        switch (taskType) {
            case TaskType_Cart_count:
                if (jObject != null) {
                    ((TextView) findViewById(R.id.cart_number)).setText(jObject.optString("cart_count"));
                }
                break;
            // Overrides the title taken from the intent's "name" extra.
            case TaskType_V3_EShop_Channel_Data:
                if (jObject != null && jObject.optJSONObject("channel") != null) {
                    ((TextView) findViewById(R.id.navbar_top_title)).setText(jObject.optJSONObject("channel").optString("name"));
                }
                break;
            case TaskType_V3_EShop_Memu:
                if (jObject != null) {
                    buildTabs(jObject);
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_cart:
                if (userType == 0) {
                    showLoginPrompt();
                    return;
                }
                startActivity(new Intent(this, ShoppingCartActivity.class));
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_merchants);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        parseIntent();
        initView();
        requestMenu();
        requestCartCount();
        loadChannelData();
        trackEvent("","","click_channel",channelId);
    }
    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch (eventMessage.type){
            case Event_Cart_Count:
                ((TextView) findViewById(R.id.cart_number)).setText(eventMessage.data.toString());
                break;
        }
    }

    /**
     * Pages come from the activity's fragments list through getFragments, so getCount and getItem
     * follow the current lists. destroyItem passes to the base class only when the position is
     * greater than the list size, so pages within range keep their fragments.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragments().get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position > getFragments().size()) {
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public int getCount() {
            return getFragments().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are blank because the tab bar draws its own labels from titles.
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(getFragments().get(position).getView());
            return getFragments().get(position);
        }

    }

    private ArrayList<Fragment> getFragments() {
        return fragments;
    }

    private ArrayList<String> getTitles() {
        return titles;
    }

    private ScrollViewPager getViewPager() {
        return viewPager;
    }
}
