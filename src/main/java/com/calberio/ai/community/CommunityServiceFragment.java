/*
 * Builds a community screen whose body is a pager of CommunityPageFragment pages, with two
 * matching tab bars and a header for picking an area, showing the cart count, searching and
 * scanning a QR code. onCreate inflates the layout, wires the header and requests the menu.
 * onResult2 routes each API reply by task type, and the menu reply drives buildTabs. buildTabs
 * fills four parallel lists, fires the area-list and cart-count requests, then sets up the popup,
 * pager and both tab bars. The pager and the two bars keep one another's selected position in
 * step. The static areaCode and areaName are updated from the popup, the area-list reply and
 * EventBus events.
 */
package com.calberio.ai.community;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.AddressPopupAdapter;
import com.calberio.ai.daily.DailySearchActivity;
import com.calberio.ai.eshop.ShoppingCartActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.DropDownPopup;
import com.utilslibrary.widget.TabBarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityServiceFragment extends BaseFragment implements View.OnClickListener,CommunityPageFragment.BannerClickListener{
    private TextView titleView;
    private LoadingDialog menuLoadingDialog;
    private ScrollViewPager pager;
    private DropDownPopup addressPopup;
    private GridView addressGridView;
    private AddressPopupAdapter addressAdapter;
    private TextView addressText;
    private RelativeLayout cartButton;

    private TextView searchView;
    private ImageView qrView;
    /**
     * Pages in tab order, rebuilt on each menu reply; the pager adapter counts and serves this
     * list directly.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;
    /**
     * Indexed in parallel with titles, so both icon lists hold one more entry than fragments: the
     * trailing filter tab has no page.
     */
    private ArrayList<Integer> unselectedIcons,selectedIcons;
    /**
     * Null until an area-list reply arrives. Its entries carry "code" and "name_zh", and the entry
     * matching areaCode gets "selected" set to true.
     */
    private JSONArray areaList;
    /**
     * Static, so other code can read the current area. It is set in buildTabs from the user's
     * base_region, or to a fixed fallback code, and is then replaced by popup picks, area-list
     * replies and Event_UpDate_Area.
     */
    public static String areaCode = "";
    public static String areaName = "";
    /**
     * Static and reassigned by every initTabs call, so it refers to the bar of the most recently
     * built instance.
     */
    public static TabBarView tabBarView;
    public static TabBarView secondTabBarView;

    /**
     * The select callback reads areaList at the picked index, so indexes must line up with the
     * array handed to addressAdapter.setAreas in onResult2.
     */
    private void initAddressPopup() {
        LinearLayout layout = (LinearLayout) View.inflate(
                activity, R.layout.function_community_address_grid, null);
        addressGridView = (GridView) layout.findViewById(R.id.grid_view);
        addressAdapter = new AddressPopupAdapter(activity);
        addressGridView.setAdapter(addressAdapter);
        addressAdapter.setOnAddressSelectListener(new AddressPopupAdapter.OnAddressSelectListener() {
            @Override
            public void onAddressSelect(int index) {
                addressPopup.dismiss();
                areaName = areaList.optJSONObject(index).optString("name_zh");
                areaCode = areaList.optJSONObject(index).optString("code");
                addressText.setText(areaName);
                // onEventMainThread below handles this type: it stores the code again, reloads the
                // area list and posts Event_Change_Area.
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area, areaCode));
            }
        });

        addressPopup = new DropDownPopup(layout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        addressPopup.setFocusable(true);
        addressPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addressPopup.setOutsideTouchable(true);
    }

    /**
     * Must run after buildTabs has filled fragments, because the adapter created here reads that
     * list.
     */
    private void initPager() {
        pager.setAdapter(new CommunityPagerAdapter(getChildFragmentManager()));
        pager.setScrollble(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every entry in fragments is built as a CommunityPageFragment in buildTabs, so
                // the cast holds. position stays below fragments.size() because the pager adapter
                // counts fragments.
                if (fragments!=null&&fragments.size() > 0) {
                    CommunityPageFragment fragment = (CommunityPageFragment) fragments.get(position);
                    // Page types come from buildTabs: 1 is the recommend page, 2 eshop, 3 activity
                    // and 4 curriculum. For example, selecting an eshop page sets startPage to the
                    // goods value, checks its flag and tracks enter_plaza_goods.
                    switch (fragment.getPageType()) {
                        case 1:
                            CalberioApp.startPage = "community_plaza_recommend";
                            break;
                        case 2:
                            CalberioApp.startPage = "community_plaza_goods";
                            checkAppFlags("community_plaza_goods_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_goods", "");
                            break;
                        case 3:
                            CalberioApp.startPage = "community_plaza_activity";
                            checkAppFlags("community_plaza_activity_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_activity", "");
                            break;
                        case 4:
                            CalberioApp.startPage = "community_plaza_course";
                            checkAppFlags("community_plaza_course_index");
                            ((BaseActivity) activity).trackEvent("", "", "enter_plaza_curriculum", "");
                            break;
                        default:
                            break;
                    }
                }
                // Runs for swipes and for programmatic moves such as selectPage or the subPosition
                // restore, so both bars always follow the pager.
                tabBarView.setSelectedPosition(position);
                secondTabBarView.setSelectedPosition(position);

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
     * Both adapters report titles.size() tabs, one more than there are pages. A menu with eshop
     * and activity gives titles [recommend, eshop, activity, filter], which is four tabs over
     * three pages.
     */
    private void initTabs(){
        TabBarView.TabAdapter adapter = new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getNormalView(int position, View view) {

                // view is created only when the bar passes none in; a reused view is refilled
                // below, so every field it shows is reset on each call.
                if(view == null){
                    view = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = (ImageView) view.findViewById(R.id.tab_img);
                TextView name = (TextView) view.findViewById(R.id.tab_name);
                img.setImageResource(unselectedIcons.get(position));
                name.setText(titles.get(position));
                view.findViewById(R.id.tab_line).setVisibility(View.INVISIBLE);
                // Only the first tab shows right_line and only the last shows left_line. With four
                // tabs, positions 0 and 3 show them and positions 1 and 2 show neither.
                if (position==0){
                    view.findViewById(R.id.right_line).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.right_line).setVisibility(View.GONE);
                }
                if (position == titles.size() -1 ){
                    view.findViewById(R.id.left_line).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.left_line).setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public View getSelectedView(int position, View view) {
                if(view == null){
                    view = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = (ImageView) view.findViewById(R.id.tab_img);
                TextView name = (TextView) view.findViewById(R.id.tab_name);
                img.setImageResource(selectedIcons.get(position));
                name.setText(titles.get(position));
                view.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                if (position==0){
                    view.findViewById(R.id.right_line).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.right_line).setVisibility(View.GONE);
                }
                if (position == titles.size() -1 ){
                    view.findViewById(R.id.left_line).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.left_line).setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public void onTabStateChanged(View view, boolean isSelect) {
            }
        };
        tabBarView = (TabBarView) rootView.findViewById(R.id.tabBarView);
        // The listener given here opens SelectInterestActivity; which tap fires it is decided
        // inside TabBarView.
        tabBarView.setmLastOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SelectInterestActivity.class));
            }
        });

        secondTabBarView = (TabBarView) rootView.findViewById(R.id.tabBarView2);
        secondTabBarView.setmLastOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SelectInterestActivity.class));
            }
        });
        TabBarView.TabAdapter secondTabAdapter = new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getNormalView(int position, View view) {

                if(view == null){
                    view = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = (ImageView) view.findViewById(R.id.tab_img);
                TextView name = (TextView) view.findViewById(R.id.tab_name);
                img.setImageResource(unselectedIcons.get(position));
                name.setText(titles.get(position));
                view.findViewById(R.id.tab_line).setVisibility(View.INVISIBLE);
                // The second bar shows text only: the icon is still loaded but then hidden, and
                // the side lines are left untouched.
                img.setVisibility(View.GONE);
                return view;
            }

            @Override
            public View getSelectedView(int position, View view) {
                if(view == null){
                    view = LayoutInflater.from(activity).inflate(R.layout.item_community_service_tab,null);
                }
                ImageView img = (ImageView) view.findViewById(R.id.tab_img);
                TextView name = (TextView) view.findViewById(R.id.tab_name);
                img.setImageResource(selectedIcons.get(position));
                name.setText(titles.get(position));
                view.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                return view;
            }

            @Override
            public void onTabStateChanged(View view, boolean isSelect) {
            }
        };
        secondTabBarView = (TabBarView) rootView.findViewById(R.id.tabBarView2);
        tabBarView.setAdapter(adapter);
        secondTabBarView.setAdapter(secondTabAdapter);

        // A tap moves the pager and mirrors the selection on the other bar. onPageSelected then
        // sets both bars again, which repeats the same position.
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                pager.setCurrentItem(position);
                secondTabBarView.setSelectedPosition(position);
            }
        });
        secondTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                pager.setCurrentItem(position);
                tabBarView.setSelectedPosition(position);

            }
        });
        // Starts both bars on the recommend tab, matching pager position 0 before any subPosition
        // restore in buildTabs.
        tabBarView.setSelectedPosition(0);
        secondTabBarView.setSelectedPosition(0);
    }

    /**
     * The request sends no area. The reply is matched against whatever areaCode holds when it
     * arrives in onResult2.
     */
    private void loadAreaList() {
        HashMap<String, Object> params = RequestParams.buildActivityAreaListParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Hands out the fragments list's existing instances rather than creating pages, so pages keep
     * their state across rebuilds only as long as that list does.
     */
    public class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        public CommunityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * This overload adds the page fragment's own view to the pager and returns that fragment
         * as the page key.
         */
        @Override
        public Object instantiateItem(View parent, int position) {
            ((ViewPager) parent).addView((fragments.get(position)
                    .getView()));
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pager positions run from 0 to fragments.size() - 1, so this condition does not hold
            // for them and pages are not handed to the superclass for removal.
            if (position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }
    }

    /**
     * The reply arrives in onResult2 as TaskType_Cart_count and fills the cart_number badge.
     */
    private void loadCartCount() {
        HashMap<String, Object> params = RequestParams.buildCartCountParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * The dialog is dismissed at the top of onResult2 by whichever reply comes first, including
     * area or cart replies.
     */
    private void loadCommunityMenu() {
        menuLoadingDialog.show();
        HashMap<String, Object> params = RequestParams.v3CommunityMenuParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Clears and refills fragments, titles and both icon lists on every menu reply, so they must
     * stay the same length apart from the filter tab.
     */
    private void buildTabs(JSONObject root){
        JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
        JSONObject areaInfo = null;
        if (userInfo != null && userInfo.optJSONObject("user") != null) {
            areaInfo = userInfo.optJSONObject("user").optJSONObject("base_region");
        }
        // A user without base_region falls back to a fixed code, which the area-list reply later
        // tries to match.
        if (areaInfo == null) {
            areaCode = "0001";
        } else {
            areaCode = areaInfo.optString("code");
        }
        // Only the codes "curriculum", "eshop" and "activity" add a page; any other code is
        // skipped. For example, menu codes [eshop, news, curriculum] give page types 1, 2, 4 and
        // titles recommend, eshop name, curriculum name, filter.
        JSONArray menu = root.optJSONArray("menu");
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        unselectedIcons = new ArrayList<>();
        selectedIcons = new ArrayList<>();
        fragments.add(CommunityPageFragment.newInstance(1,this));
        titles.add(getString(R.string.community_service_recommend));
        unselectedIcons.add(R.drawable.icon_home_off);
        selectedIcons.add(R.drawable.icon_home_on);
        if (menu != null && menu.length() >0){
            for (int i = 0; i < menu.length(); i++) {
                JSONObject menuItem = menu.optJSONObject(i);
                switch (menuItem.optString("code")){
                    case "curriculum":
                        titles.add(menuItem.optString("name"));
                        fragments.add(CommunityPageFragment.newInstance(4,this));
                        unselectedIcons.add(R.drawable.icon_couse_off);
                        selectedIcons.add(R.drawable.icon_couse_on);
                        break;
                    case "eshop":
                        titles.add(menuItem.optString("name"));
                        fragments.add(CommunityPageFragment.newInstance(2,this));
                        unselectedIcons.add(R.drawable.icon_store_off);
                        selectedIcons.add(R.drawable.icon_store_on);
                        break;
                    case "activity":
                        titles.add(menuItem.optString("name"));
                        fragments.add(CommunityPageFragment.newInstance(3,this));
                        unselectedIcons.add(R.drawable.icon_active_off);
                        selectedIcons.add(R.drawable.icon_active_on);
                        break;
                    default:
                        break;
                }
            }
        }
        // The filter entry goes into titles and icons only, so its tab position equals
        // fragments.size() and has no page behind it.
        titles.add(getString(R.string.filter));
        unselectedIcons.add(R.drawable.icon_filter_off);
        selectedIcons.add(R.drawable.icon_filter_on);
        // The two requests reply asynchronously, after the popup, pager and tabs below exist. That
        // is why onResult2 can fill addressAdapter and the cart badge.
        loadAreaList();
        loadCartCount();
        initAddressPopup();
        initPager();
        initTabs();
        // Restores the sub-page MainActivity asked for only when it is a real page, then resets it
        // to 0 so later rebuilds open on the recommend page.
        if (((MainActivity)activity).subPosition < fragments.size()){
            pager.setCurrentItem(((MainActivity)activity).subPosition);
        }
        ((MainActivity)activity).setSubPosition(0);
    }

    /**
     * Called from onCreate before any request is made, because loadCommunityMenu uses the dialog
     * built here.
     */
    private void initView() {

        View titlelayout = rootView.findViewById(R.id.title_layout);
        titlelayout.setVisibility(View.GONE);
        // Index 1 is read, so the mainbar_social_names array needs at least two entries.
        String[] mTitles = getResources().getStringArray(R.array.mainbar_social_names);
        ((TextView)rootView.findViewById(R.id.title_tv)).setText(mTitles[1]);
        addressText = (TextView) rootView.findViewById(R.id.activity_header_address_select);
        addressText.setOnClickListener(this);
        cartButton = (RelativeLayout) rootView.findViewById(R.id.btn_cart);
        cartButton.setOnClickListener(this);
        searchView = (TextView) rootView.findViewById(R.id.activity_header_search);
        searchView.setOnClickListener(this);
        qrView = (ImageView) rootView.findViewById(R.id.activity_header_qr);
        qrView.setOnClickListener(this);
        // userLevel 1 or 2 hides the QR button, and level 2 also hides the cart further down.
        if (userLevel == 1 || userLevel == 2) {
            qrView.setVisibility(View.GONE);
        } else {
            qrView.setVisibility(View.VISIBLE);
        }
        titleView = (TextView) rootView.findViewById(R.id.title_tv);
        pager = (ScrollViewPager) rootView.findViewById(R.id.pager);
        titleView.setVisibility(View.VISIBLE);

        menuLoadingDialog = new LoadingDialog(activity);
        // The dialog can be dismissed with back, but not by tapping outside it.
        menuLoadingDialog.setCancelable(true);
        menuLoadingDialog.setCanceledOnTouchOutside(false);

        // With the cart hidden, the search box is pinned to the parent's right edge so it takes
        // the space the cart left.
        if (userLevel == 2) {
            cartButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchView.setLayoutParams(lp);
        }
    }

    /**
     * An Error reply shows its message and stops there. A result that is not a JSONObject leaves
     * root null, so every branch below skips its work.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskID, Object result) {
        super.onResult2(taskID, result);
        menuLoadingDialog.dismiss();
        if (result instanceof Error) {
            this.showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject root = null;
        if (result instanceof JSONObject) {
            root = (JSONObject) result;
        }

        switch (taskID) {
            case TaskOrMethod_Activity_Area_List: {
                if (root != null) {
                    areaList = root.optJSONArray("data");
                    boolean found = false;
                    if (areaList != null && areaList.length() > 0) {
                        for (int i = 0; i < areaList.length(); i++) {
                            // The loop does not stop at the first match, so every entry with this
                            // code is marked selected and the last one's name is shown.
                            if (areaList.optJSONObject(i).optString("code").equals(areaCode)) {
                                try {
                                    areaList.optJSONObject(i).put("selected", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                areaName = areaList.optJSONObject(i).optString("name_zh");
                                addressText.setText(areaName);
                                found = true;
                            }
                        }
                        // When no entry matches, the first area becomes the current area and is
                        // marked selected, and the pages reload for it. This only runs when the
                        // list has at least one entry.
                        if (!found) {
                            try {
                                areaCode = areaList.optJSONObject(0).optString("code");
                                areaName = areaList.optJSONObject(0).optString("name_zh");
                                addressText.setText(areaName);
                                areaList.optJSONObject(0).put("selected", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Posted without data; this fragment's own handler ignores this type,
                            // so only other subscribers act on it.
                            EventBus.getDefault().post(new EventMessage(EventType.Event_Change_Area));
                        }
                        // Null only if the popup has not been built yet.
                        if (addressAdapter != null) {
                            addressAdapter.setAreas(areaList);
                        }
                    }
                }
                break;
            }
            case TaskType_Cart_count: {
                if (root != null) {
                    TextView cartNumberView = (TextView) rootView.findViewById(R.id.cart_number);
                    // A reply without cart_count shows an empty string, because optString returns
                    // "" for a missing key.
                    cartNumberView.setText(root.optString("cart_count"));
                }
                break;
            }
            case TaskType_V3_Community_Menu:
                if (root != null){
                    // Each menu reply rebuilds every list and re-initialises the popup, pager and
                    // tabs from scratch.
                    buildTabs(root);
                }
                break;
            default:
                break;

        }
    }
    /**
     * onPageSelected syncs both tab bars after the move. The index is not checked against the page
     * count here.
     */
    public void selectPage(int index){
        pager.setCurrentItem(index);
    }

    /**
     * Called by the CommunityPageFragment pages through the listener passed in newInstance.
     * Position 4 shows the first bar and 3 the second; any other value leaves both bars as they
     * are.
     */
    @Override
    public void onBannerClick(int position) {
        if (position == 4){
            tabBarView.setVisibility(View.VISIBLE);
            secondTabBarView.setVisibility(View.GONE);
        }else if (position == 3){
            tabBarView.setVisibility(View.GONE);
            secondTabBarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_header_address_select:
                // With no list yet, a request is sent while the popup still opens at once; the
                // grid fills when the reply reaches setAreas.
                if (areaList == null) {
                    HashMap<String, Object> params = RequestParams.buildActivityAreaListParams();
                    RequestParams.getInstance(activity).startTask(params, this);
                }
                RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.rl_top);
                // addressPopup exists only after buildTabs has run on a menu reply, so a tap
                // before that only sends the request.
                if (addressPopup != null) {
                    addressPopup.showAsDropDown(layout);
                }
                break;
            case R.id.btn_cart: {

                // userLevel 0 gets the login dialog instead of the cart.
                if (userLevel == 0) {
                    this.showLoginDialog();
                } else {
                    Intent intent = new Intent(activity, ShoppingCartActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.activity_header_search:
                startActivity(new Intent(activity, DailySearchActivity.class));
                break;
            case R.id.activity_header_qr:

                Intent intent = new Intent(activity, MipcaActivityCapture.class);
                // Opens the scanner with CLEAR_TOP and the getNotice extra, and waits for its
                // result under request code 1005.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                startActivityForResult(intent, 1005);
                break;
            default:
                break;
        }
    }


    /**
     * The view is built here rather than in onCreateView, and inflated with no parent. initView
     * must precede loadCommunityMenu, which shows the dialog initView creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_service, null);

        initView();

        loadCommunityMenu();

        CalberioApp.startPage = "community_plaza_recommend";
    }

    /**
     * Event_Cart_Count writes the event's data into the badge. Event_UpDate_Area stores the code,
     * then reloads the list so the matching entry is marked and named. If the code is not in the
     * list, the reply also posts Event_Change_Area after this handler's own post.
     */
    @Override
    public void onEventMainThread(EventMessage result) {
        super.onEventMainThread(result);

        switch (result.type) {
            case Event_Cart_Count: {

                TextView cartNumberView = (TextView) rootView.findViewById(R.id.cart_number);
                cartNumberView.setText(result.data.toString());
                break;
            }
            case Event_UpDate_Area: {
                areaCode = result.data.toString();
                loadAreaList();
                EventBus.getDefault().post(new EventMessage(EventType.Event_Change_Area));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the same page-type mapping as onPageSelected but without the checkAppFlags calls. The
     * current item is within fragments because the adapter counts that list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pager != null && fragments!= null && fragments.size()>0){
            CommunityPageFragment fragment = (CommunityPageFragment) fragments.get(pager.getCurrentItem());
            switch (fragment.getPageType()) {
                case 1:
                    CalberioApp.startPage = "community_plaza_recommend";
                    break;
                case 2:
                    CalberioApp.startPage = "community_plaza_goods";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_goods", "");
                    break;
                case 3:
                    CalberioApp.startPage = "community_plaza_activity";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_activity", "");
                    break;
                case 4:
                    CalberioApp.startPage = "community_plaza_course";
                    ((BaseActivity) activity).trackEvent("", "", "enter_plaza_curriculum", "");
                    break;
                default:
                    break;
            }
        }
    }
}
