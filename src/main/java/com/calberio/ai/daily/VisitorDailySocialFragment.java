/*
 * Builds a screen that pairs a tab bar with a pager. The pager holds two fixed pages, a
 * DailyHomeFragment and a DailyTopicFragment2, followed by one ClassArticleFragment for each tag
 * the server returns. onCreate creates the fixed pages and calls initView, which inflates the
 * layout, starts the tag request, sets up the header, and may show a one-time prompt or open
 * interest selection instead. When the tag reply reaches onResult2, setupTabs appends the tag
 * pages, installs the pager adapter and keeps tab and page selection in step in both directions.
 * The header's cart badge is written from a request reply and from event-bus messages.
 */
package com.calberio.ai.daily;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.bean.DailyConfig;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.eshop.ShoppingCartActivity;
import com.calberio.ai.widget.dialog.AwardDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorDailySocialFragment extends BaseFragment implements View.OnClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two fixed pages go into fragments before any tag pages can exist, so setupTabs later
        // appends tag pages at positions 2 and up, after the fixed tabs.
        dailyFragment=new DailyHomeFragment();
        socialFragment=new DailyTopicFragment2();
        fragments.add(dailyFragment);
        fragments.add(socialFragment);
        // initView runs first so that rootView exists before any reply handled in onResult2 writes
        // into it.
        initView();
        requestDailyTags();
        ((BaseActivity)activity).trackEvent("","","enter_daily","");
    }
    ScrollViewPager pager;
    TabBarView tabBar;
    /**
     * Tag entries from the tags reply, each read for id, name and off_color. This is null until
     * that reply arrives, then holds the reply's list array or an empty array.
     */
    JSONArray dailyTags;
    /**
     * Read by initView to decide whether to open the interest picker instead of finishing setup.
     */
    DailyConfig dailyConfig;
    private RelativeLayout cartButton;
    private TextView searchButton;

    /**
     * Runs from onResult2 when the tags reply arrives, and installs the adapter only after every
     * page is in fragments. The adapter reads its count straight from that list.
     */
    private void setupTabs() {
        final String[] tabStrings = getResources().getStringArray(
                R.array.visitordaily_social_tabs);

        // A reply without a list array leaves dailyTags null. The empty array lets the loop and
        // getCount treat this as zero tags. For example, with two tab strings and no tags,
        // getCount returns 2 and only the fixed pages exist.
        if(dailyTags==null){
            dailyTags=new JSONArray();
        }

        for (int i = 0; i < dailyTags.length(); i++) {
            // Fragments already holds the two fixed pages here, so tag i lands at pager position i
            // + 2.
            ClassArticleFragment f=  ClassArticleFragment.newInstance(dailyTags.optJSONObject(i).optString("id"));
            fragments.add(f);
        }

        // The child fragment manager is used because the pages are nested inside this fragment.
        pager.setAdapter(new DailyPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(0);
        pager.setScrollble(false);

        // tabBar is looked up here rather than in initView, so it stays null until the first tags
        // reply. The page-change listener that calls it is attached further down, after it is set.
        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int curIndex, View convertView) {
                return getTabView(curIndex, convertView, false);
            }

            @Override
            public View getSelectedView(int curIndex, View convertView) {
                return getTabView(curIndex, convertView, true);
            }

            @SuppressLint("NewApi")
            public View getTabView(int curIndex, View convertView, boolean isSelect) {
                View tabView;
                if (convertView == null) {
                    tabView = View.inflate(activity,
                            R.layout.tabcell_visitordaily_main, null);
                } else {
                    tabView = convertView;
                }
                TextView textView = ViewHolderUtil.get(tabView,
                        R.id.tv_name);
                ImageView imageView = ViewHolderUtil.get(tabView,
                        R.id.iv_icon);
                View bottomLine=ViewHolderUtil.get(tabView,R.id.view_line);
                if (curIndex < tabStrings.length) {
                    imageView.setVisibility(View.VISIBLE);
                    textView.setText(tabStrings[curIndex]);
                    // A selected fixed tab gets blue text and a visible underline. An unselected
                    // one gets grey text, and its underline is INVISIBLE, so it still takes up
                    // space.
                    if (isSelect) {
                        textView.setTextColor(Color.parseColor("#64a5f4"));
                        bottomLine.setVisibility(View.VISIBLE);
                        bottomLine.setBackground(activity.getResources().getDrawable(getNavLineResId("#64a5f4")));
                    } else {

                        textView.setTextColor(Color.parseColor("#262626"));
                        bottomLine.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Tabs after the fixed ones come from the loaded daily tags
                    textView.setText(dailyTags.optJSONObject(curIndex - tabStrings.length).optString("name"));
                    if (isSelect) {
                        // A selected tag tab uses that tag's off_color for both text and
                        // underline. Color.parseColor throws IllegalArgumentException for a string
                        // it cannot parse.
                        textView.setTextColor(Color.parseColor(dailyTags.optJSONObject(curIndex - tabStrings.length).optString("off_color")));
                        bottomLine.setBackground(activity.getResources().getDrawable(getNavLineResId(dailyTags.optJSONObject(curIndex - tabStrings.length).optString("off_color"))));
                        bottomLine.setVisibility(View.VISIBLE);
                    } else {
                        textView.setTextColor(Color.parseColor("#262626"));
                        bottomLine.setVisibility(View.INVISIBLE);
                    }
                }

                return tabView;
            }

            @Override
            public void onTabStateChanged(View hoverView, boolean isCenterItem) {

            }

            @Override
            public int getCount() {
                // This must equal fragments.size() for a tab click to land on the matching page.
                // That holds when the string array has one entry per fixed page.
                return tabStrings.length + dailyTags.length();
            }
        });
        // Tab clicks move the pager, and onPageSelected below moves the tab highlight back, so the
        // two stay in step.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                pager.setCurrentItem(i);
            }
        });
        // Matches the pager's setCurrentItem(0) above.
        tabBar.selectTab(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                tabBar.selectTab(position);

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
    * Starts the task built by buildCartCountParams, with this fragment as listener, so its reply
    * arrives in onResult2.
    */
   private void  requestDailyTags(){
       HashMap<String, Object>  params = RequestParams.buildCartCountParams();
       RequestParams.getInstance(activity).startTask(params, VisitorDailySocialFragment.this);
   }
    /**
     * Pager pages in display order. Two are added in onCreate and tag pages in setupTabs.
     * DailyPagerAdapter takes its count and items directly from this list.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    DailyHomeFragment dailyFragment;
    DailyTopicFragment2 socialFragment;
    /**
     * Shows a centred dialog that closes on an outside touch or on its confirm button. The layout
     * call comes after show() and passes 260dp converted to pixels.
     */
    private void showDailyStatement() {
        final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
        View dialogContentView = LayoutInflater.from(activity).inflate(R.layout.dialog_daily_statement, null);
        dialog.setContentView(dialogContentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setDialogLayout(dialog, activity, DensityUtils.dip2px(activity, 260), Gravity.CENTER);

        dialogContentView.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    AwardDialog awardDialog;
    /**
     * Called from onCreate, and it both builds rootView and sends the tags request whose reply
     * drives setupTabs. It may return early, after the request has been sent.
     */
    private void initView() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_visitordaily_social_index, null);
        ((BaseActivity)activity).showLoading(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> params = RequestParams.dailyTagsParams(false,false);
        RequestParams.getInstance(activity).startTask(params, this);

        pager = (ScrollViewPager) rootView.findViewById(R.id.pager);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.title1_tv);
        titleTextView.setText(R.string.community_daily);
        rootView.findViewById(R.id.activity_header_address_select).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_cart).setOnClickListener(this);
        rootView.findViewById(R.id.activity_header_search).setOnClickListener(this);
        rootView.findViewById(R.id.title_layout).setOnClickListener(this);
        // The QR button is hidden for user types 1 and 2. For every other type it is shown and
        // handled in onClick.
        if (RequestParams.getInstance(activity).getUserType()==1
                ||RequestParams.getInstance(activity).getUserType()==2){
            rootView.findViewById(R.id.activity_header_qr).setVisibility(View.GONE);
        }else {
            rootView.findViewById(R.id.activity_header_qr).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.activity_header_qr).setOnClickListener(this);
        }
        dailyConfig = RequestParams.getInstance(activity).buildDailyConfig();
        // User type 5 gets a one-time prompt to bind a student account, and the interest check
        // below is skipped for this type.
        if(RequestParams.getInstance(activity).getUserType()==5){
            int uid=RequestParams.getInstance(activity).getLoginUserId();
            FirstUse firstUse = new AppPreferenceStore().getFirstUse(activity,uid);
            if(firstUse.firstLimit) {
                // The flag is cleared and saved before the dialog is shown.
                firstUse.firstLimit = false;
                new AppPreferenceStore().saveFirstUse(activity, firstUse);
                awardDialog = new AwardDialog(activity, R.layout.visitor_bindstudent_tip);
                awardDialog.setCanceledOnTouchOutside(false);
                awardDialog.setOptionListener(new AwardDialog.OnOptionListener() {
                    @Override
                    public void onClick(String pos) {
                        // Option "1" opens child account registration with type_tag 5 and leaves
                        // the dialog open. Option "0" only closes it.
                        switch (pos) {
                            case "1"://学生帐号
                                Intent intent = new Intent(activity,
                                        ParentRegisterActivity.class);
                                intent.putExtra("type_tag", 5);
                                intent.putExtra("title",getString(R.string.bind_add_child_account));
                                startActivity(intent);
                                break;
                            case "0":
                                if(awardDialog!=null)
                                    awardDialog.dismiss();
                                break;
                        }
                    }
                });
                awardDialog.showCentered();
            }
        }else
        if(dailyConfig.isHasDaily()||dailyConfig.isHasDailyInterested()){
            if(!dailyConfig.isHasTags()){
                Intent intent = new Intent(activity,DailyInterestSelectActivity.class);
                startActivity(intent);
                return;
            }
        }
        cartButton = (RelativeLayout) rootView.findViewById(R.id.btn_cart);
        searchButton = (TextView) rootView.findViewById(R.id.activity_header_search);
        // userLevel comes from the base class. At level 2 the cart is hidden and the search button
        // moves to the right edge.
        if(userLevel== 2){
            cartButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            searchButton.setLayoutParams(lp);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Replies that arrive after the fragment has lost its activity are dropped.
        if(activity==null)
            return;
        if(taskType.equals(ApiTask.TaskType.TaskType_GetDailyTagsParams)){
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
        // An Error result shows its message and stops here, so the tabs and cart badge are left
        // unchanged. The loading dialog is still removed above.
        if(result instanceof Error){
            showToast(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if(result instanceof JSONObject){
            jsonObject = (JSONObject) result;
        }
        switch(taskType){
            case TaskType_GetDailyTagsParams:
                // optJSONArray returns null if list is missing or not an array. setupTabs then
                // falls back to an empty array.
                dailyTags = jsonObject.optJSONArray("list");
                setupTabs();
                break;
            case TaskType_Cart_count:
                if(jsonObject!=null){
                    TextView cartCountView = (TextView) rootView.findViewById(R.id.cart_number);
                    cartCountView.setText(jsonObject.optString("cart_count"));
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_cart:
                // A userLevel of 0 gets a login dialog instead of the cart.
                if(userLevel== 0){
                    showLoginDialog();
                    return;
                }
                startActivity(new Intent(activity, ShoppingCartActivity.class));
                break;
            case R.id.activity_header_search:
                startActivity(new Intent(activity, DailySearchActivity.class));
                break;
            case R.id.activity_header_qr:
                Intent scanQRIntent = new Intent(activity,MipcaActivityCapture.class);
                scanQRIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                scanQRIntent.putExtra("getNotice",true);
                // The scanner is started for a result under request code 1005, with a getNotice
                // extra set to true.
                startActivityForResult(scanQRIntent,1005);
                break;
        }
    }
    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        if(eventMessage.type== EventType.Event_Tags||eventMessage.type== EventType.Event_Update_Record){
            dailyFragment.listView.refresh();
            socialFragment.listView.refresh();
        }
        if(eventMessage.type==EventType.Event_Cart_Count) {
            TextView cartCountView = (TextView) rootView.findViewById(R.id.cart_number);
            // The new cart count comes from the event's data object as text.
            cartCountView.setText(eventMessage.data.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the app's current start page each time it returns to the
        // foreground.
        CalberioApp.startPage= "community_daily";
    }

    public class DailyPagerAdapter extends FragmentStatePagerAdapter {

        public DailyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        /**
         * Valid positions run from 0 to fragments.size() - 1, so for them the condition is never
         * true. With 5 pages, positions 0 to 4 never exceed 5, and super.destroyItem is not
         * called.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages within range are kept alive
            if (position > fragments.size()){
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
