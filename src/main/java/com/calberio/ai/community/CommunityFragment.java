/*
 * Builds the community home screen: a header with region picker, search, QR scan and message
 * buttons above a list whose rows come from one home-data response plus a paged activity list.
 * When the list's onRefresh callback fires, page goes back to 1 and the home list for areaCode is
 * requested. When that result arrives, the fragment also asks for the region list, keeps the
 * response in homeData and requests an activity page. Each activity result is written into
 * homeData as activity_new, and bindHomeData turns the whole object into typed row objects for
 * CommunityAdapter. Picking a region in the popup posts Event_UpDate_Area, whose handler here sets
 * areaCode and refreshes the list.
 */
package com.calberio.ai.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.AddressPopupAdapter;
import com.calberio.ai.community.adapter.CommunityAdapter;
import com.calberio.ai.community.message.CommunityNewMessageActivity;
import com.calberio.ai.daily.DailySearchActivity;
import com.calberio.ai.eshop.ShoppingCartActivity;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utilslibrary.widget.DropDownPopup;
import com.utils.DensityUtils;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every startTask call passes this fragment as the callback, so all request results come back
 * through onResult2, told apart by task type.
 */
public class CommunityFragment  extends BaseFragment implements View.OnClickListener{
    /**
     * page is the 1-based activity page last requested: onRefresh resets it to 1, onLoadMore
     * raises it before the request, and a failed load-more lowers it again. pageSize also decides
     * whether load-more stays on, because only a full page of 10 keeps it on.
     */
    int page = 1;
    int pageSize = 10;
    private RelativeLayout cartButton;
    private RelativeLayout pushButton;
    private TextView pushNumber;
    private TextView addressText;
    private TextView searchView;
    private ImageView qrButton;

    FullListView listView;
    CommunityAdapter adapter;
    View bannerHeader;
    /**
     * Keeps the banner header from being added to the list more than once; after the first bind
     * only the banner's images and titles are replaced.
     */
    private boolean headerAdded;

    JSONArray banners;
    private JSONObject homeData;
    /**
     * Activity items gathered over all loaded pages; a refresh replaces them and a load-more
     * merges the new page in, and the result is written into homeData as activity_new.
     */
    private JSONArray activityNewList;
    Banner banner;
    /**
     * True while the current activity request belongs to a refresh rather than a load-more; it
     * decides whether a page replaces or extends activityNewList.
     */
    boolean refreshing;
    JSONArray cellItems;

    /**
     * Static, so the selected region is shared by every instance of this fragment; initView
     * overwrites it from the stored user info each time it runs.
     */
    public static String areaCode = "";
    private DropDownPopup areaPopup;
    private GridView addressGrid;
    private AddressPopupAdapter addressAdapter;
    /**
     * Region entries from the area list result, each given a selected flag in onResult2; null
     * until that result arrives.
     */
    private JSONArray areaList;

    /**
     * Builds the region picker once; onClick later shows it under the top bar.
     */
    private void initAddressPopup(){
        LinearLayout menuView = (LinearLayout) View.inflate(activity, R.layout.function_community_address_grid, null);
        addressGrid = (GridView) menuView.findViewById(R.id.grid_view);
        addressAdapter = new AddressPopupAdapter(activity);
        addressGrid.setAdapter(addressAdapter);
        addressAdapter.setOnAddressClickListener(new AddressPopupAdapter.OnAddressClickListener() {
            @Override
            public void onAddressClick(int position) {
                // The popup closes, then the label and areaCode take the chosen entry. The posted
                // event is handled in onEventMainThread, which sets areaCode again and refreshes
                // the list, so a pick reloads the data for the new region.
                areaPopup.dismiss();
                addressText.setText(areaList.optJSONObject(position).optString("name_zh"));
                areaCode = areaList.optJSONObject(position).optString("code");
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area,areaCode));

            }
        });
        areaPopup = new DropDownPopup(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        areaPopup.setFocusable(true);
        // The colour string is ARGB, so the backdrop is a faint translucent black.
        areaPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1D000000")));
        areaPopup.setOutsideTouchable(true);// 触摸popupwindow外部，popupwindow消失
    }
    private void initBanner(){
        bannerHeader = View.inflate(activity,R.layout.layout_list_header_banner,null);
        banner = (Banner) bannerHeader.findViewById(R.id.banner);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Height keeps a 375:170 ratio over the full display width and adds 24dp. For example, a
        // 1080 px wide display gives 1080 * 170 / 375 = 489 px after integer division, plus 24dp;
        // width -1 is MATCH_PARENT.
        layoutParams.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375 + DensityUtils.dpToPx(activity,24.0F);
        layoutParams.width = -1;
        banner.setLayoutParams(layoutParams);
        banner.setAutoPlay(true);
        banner.setDelayTime(5000);
        banner.setIndicatorStyle(5);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Returns without loading when the activity is reported dead, so Glide is not
                // started against it; a failing or null URL shows the empty-banner drawable
                // instead.
                if(CalberioApp.isActivityDead(activity))return;

                Glide.with(activity).load((String) path)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null)
                        .into(imageView);
            }
        });
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {

                // position indexes banners, the array last read by bindHomeData, so a click maps
                // to the slide whose image was shown; null or empty banners ignore the click.
                if(banners != null && banners.length()>0){
                    JSONObject slide = banners.optJSONObject(position);
                    CommonEventUtil.handleBannerClick(activity,slide);
                }

            }
        });
    }
    private void initListView(){
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onScroll(int firstVisibleItem) {

            }

            @Override
            public void onRefresh() {
                // A refresh starts over at the first page and reloads the home data first; the
                // activity page is requested from onResult2 once the home list has arrived.
                page = 1;
                refreshing = true;
                loadActivityNew();
            }
            @Override
            public void onLoadMore() {
                refreshing = false;
                // Load-more skips the home list and asks only for the next activity page;
                // refreshing=false makes that page extend the gathered list.
                page++;
                loadActivityPage();

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {



            }

        });

        adapter = new CommunityAdapter(activity);

        listView.setAdapter(adapter);
    }

    /**
     * Requests the home data for the current areaCode; onResult2 stores it and then asks for the
     * activity page.
     */
    private void loadActivityNew(){

        HashMap<String,Object> requestMap = RequestParams.communityHomeListParams(areaCode);
        RequestParams.getInstance(activity).startTask(requestMap,this);
    }
    private void loadCommunityData(){
        HashMap<String,Object> requestMap = RequestParams.buildCartCountParams();
        RequestParams.getInstance(activity).startTask(requestMap,this);

    }
    /**
     * Asks for the unread message count only when userLevel is not 0; at userLevel 0 the badge is
     * hidden without a request.
     */
    private void refreshPushStatus() {
        if(userLevel != 0){
            HashMap<String,Object> requestMap = RequestParams.buildRemindNumParams();
            RequestParams.getInstance(activity).startTask(requestMap, this);
        } else {
            pushNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Requests one page of activities for page, pageSize and the current areaCode.
     */
    private void loadActivityPage(){
        HashMap<String,Object> requestMap = RequestParams.buildNewActivityParams(page,pageSize,areaCode);
        RequestParams.getInstance(activity).startTask(requestMap,this);
    }


    /**
     * Rebuilds every row from homeData on each call, so it runs again for each activity page. Rows
     * are added in a fixed order: home icons (type 11), sponsors (9), up to four new articles, tag
     * class groups (10), hot topics (4), up to eight channels (2), recommended goods (6), new
     * curriculum (7) and activities (3). A section is skipped when its array is missing or empty.
     */
    private void bindHomeData(JSONObject homeData){
        if(null == activity){
            return;
        }
        // banners is replaced even when the response has none; the banner then keeps its old
        // slides, but clicks on them are ignored.
        banners = homeData.optJSONArray("banners");
        if(banners!=null && banners.length()>0){
            List<String> url = new ArrayList();
            List<String> title = new ArrayList();
            for(int i=0;i<banners.length();i++){
                url.add(banners.optJSONObject(i).optString("img_url"));
                title.add(banners.optJSONObject(i).optString("title"));
            }
            // The header is added only on the first bind that has banners, so later binds swap in
            // the new images and titles instead.
            if(!headerAdded){
                banner.setImages(url);
                banner.setBannerTitles(title);
                listView.addHeaderView(bannerHeader);
                headerAdded = true;
            } else {
                banner.updateBanner(url, title);
            }
            banner.startAutoPlay();
        }
        cellItems = new JSONArray();
        // hotTopics sits one level deeper, under topic_hot_list.list; tagClassGroups and homeIcons
        // default to empty arrays, which the checks below treat the same as missing.
        JSONArray newArticles = homeData.optJSONArray("new_articles")!=null ? homeData.optJSONArray("new_articles") : null;
        JSONArray hotTopics = homeData.optJSONObject("topic_hot_list")!=null ? homeData.optJSONObject("topic_hot_list").optJSONArray("list") : null;
        JSONArray channels = homeData.optJSONArray("channel_new")!=null ? homeData.optJSONArray("channel_new") : null;
        JSONArray activities = homeData.optJSONArray("activity_new")!=null ? homeData.optJSONArray("activity_new") : null;
        JSONArray goodsRecommend = homeData.optJSONArray("goods_recommend")!=null ? homeData.optJSONArray("goods_recommend") : null;
        JSONArray curriculumNew = homeData.optJSONArray("curriculum_new")!=null ? homeData.optJSONArray("curriculum_new") : null;
        JSONArray sponsors = homeData.optJSONArray("sponsors") != null ? homeData.optJSONArray("sponsors") : null;
        JSONArray tagClassGroups = homeData.optJSONArray("tagClassGroups") != null ? homeData.optJSONArray("tagClassGroups") : new JSONArray();

        JSONArray homeIcons = new JSONArray();
        if(homeData.optJSONArray("homeIcons") != null) {
            homeIcons = homeData.optJSONArray("homeIcons");;
        }

        if(homeIcons != null && homeIcons.length() > 0) {
            JSONObject icons = new JSONObject();
            try {
                icons.put("CellViewType", 11);
                icons.put("items", homeIcons);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cellItems.put(icons);
        }

        if(sponsors!=null && sponsors.length()>0){
            JSONObject headerBanner = new JSONObject();
            try {
                headerBanner.put("CellViewType", 9);
                headerBanner.put("items",sponsors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(headerBanner);
        }

        // at most the first 4 new articles are shown
        if(newArticles!=null && newArticles.length()>0){
            int length = newArticles.length()>4 ? 4 : newArticles.length();
            for (int i = 0;i<length;i++){
                JSONObject newArticleJSON = newArticles.optJSONObject(i);
                // Article objects are changed in place inside homeData, so later binds put the
                // same keys again. A null entry is skipped without moving the title or divider, so
                // a null first entry leaves no row with the title tag.
                if(newArticleJSON!=null) {
                    try {
                        newArticleJSON.put("CATE_TITLE_TAG_ID", 4);
                        // Only the first row gets the section title string.
                        if (i==0){
                            newArticleJSON.put("CATE_TITLE_TAG", activity.getResources().getString(R.string.community_new_artcle));
                        }
                        // Compared against the capped count; with 4 or more articles the 4th
                        // row gets both the line and the bottom divider.
                        if(i==length-1){
                            if(newArticles.length() >= 4) {
                                newArticleJSON.put("line", true);
                            }
                            newArticleJSON.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellItems.put(newArticleJSON);
                }
            }
        }

        // The tag group row also carries the gpath_* styling fields from the top level of
        // homeData; missing ones become empty strings through optString.
        if(tagClassGroups != null && tagClassGroups.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 10);
                json.put("gpath_font_color", homeData.optString("gpath_font_color"));
                json.put("gpath_text", homeData.optString("gpath_text"));
                json.put("gpath_top_image", homeData.optString("gpath_top_image"));
                json.put("gpath_background_image", homeData.optString("gpath_background_image"));
                json.put("items", tagClassGroups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }


        if(hotTopics!=null && hotTopics.length()>0) {
            JSONObject hotBanner = new JSONObject();
            try {
                hotBanner.put("CellViewType", 4);

                hotBanner.put("items",hotTopics);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(hotBanner);
        }



        if(channels!=null && channels.length()>0){
            int maxCount = channels.length();
            // Channels are copied into a new array capped at eight: 12 channels give a row of 8,
            // while 5 give 5.
            int count = maxCount > 8 ? 8 : maxCount;
            JSONObject json = new JSONObject();
            JSONArray clist = new JSONArray();
            try {
                for(int i=0;i<count;i++){
                    clist.put(channels.optJSONObject(i));
                }
                json.put("CellViewType", 2);
                json.put("items",clist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }

        if(goodsRecommend!=null && goodsRecommend.length()>0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 6);
                json.put("items",goodsRecommend);
                json.put("items_title",getString(R.string.community_goods_recommend));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }

        if(curriculumNew!=null && curriculumNew.length()>0){
            JSONObject json = new JSONObject();
            try {
                json.put("CellViewType", 7);
                // The row keeps areaCode as it was when the row was built.
                json.put("areaCode", areaCode);
                json.put("items",curriculumNew);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);
        }

        if(activities!=null && activities.length()>0){
            int maxCount = activities.length();

            JSONObject json = new JSONObject();
            JSONArray alist = new JSONArray();
            try {
                // Unlike channels, activities are not capped; every item gathered from all loaded
                // pages is copied into the row.
                for(int i=0;i<maxCount;i++){
                    alist.put(activities.optJSONObject(i));
                }
                json.put("CellViewType", 3);
                json.put("areaCode", areaCode);
                json.put("items",alist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(json);

        }

        // The adapter gets a new array on every call, replacing all previous rows.
        adapter.setData(cellItems);
    }

    private void initView(){
        addressText= (TextView) rootView.findViewById(R.id.activity_header_address_select);
        addressText.setOnClickListener(this);
        cartButton = (RelativeLayout) rootView.findViewById(R.id.btn_cart);
        cartButton.setOnClickListener(this);
        searchView = (TextView) rootView.findViewById(R.id.activity_header_search);
        searchView.setOnClickListener(this);
        qrButton = (ImageView) rootView.findViewById(R.id.activity_header_qr);
        qrButton.setOnClickListener(this);

        pushButton = (RelativeLayout) rootView.findViewById(R.id.btn_push);
        pushButton.setOnClickListener(this);
        // The cart button is hidden here, so only the message button shows in the header.
        cartButton.setVisibility(View.INVISIBLE);
        pushButton.setVisibility(View.VISIBLE);

        pushNumber = (TextView) rootView.findViewById(R.id.push_number);

        initAddressPopup();
        initBanner();
        initListView();

        // User type 2 gets no QR scan button.
        if(RequestParams.getInstance(activity).getUserType() == 2) {
            qrButton.setVisibility(View.GONE);
        } else {
            qrButton.setVisibility(View.VISIBLE);
        }

        // The region is read from user.base_region; if the user info, the user object or
        // base_region is missing, the fallback below applies.
        JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
        JSONObject area = userInfo!=null && userInfo.optJSONObject("user")!=null ?
                userInfo.optJSONObject("user").optJSONObject("base_region") : null;

        // fall back to the default region code when the user has none
        if(area==null){
            areaCode = "0001";
        } else {
            areaCode = area.optString("code");
        }

    }

    /**
     * Handles the results of every request this fragment starts; returns early when the fragment
     * has no activity.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, final Object result) {
        super.onResult2(taskType, result);
        if(null == activity){
            return;
        }

        // Errors end the refresh spinner; a failed load-more page is requested again next time.
        if (result instanceof Error){
            if(taskType == ApiTask.TaskType.TaskType_Activity_New && !refreshing && page > 1){
                page--;
            }
            listView.finishRefresh();
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject) result;
        }
        // A result that is neither an Error nor a JSONObject ends the refresh and turns load-more
        // off, whatever the task type.
        if(data==null){
            listView.finishRefresh();
            listView.setRemoreable(false);
            return ;
        }

        switch (taskType){
            // Only the badge's visibility changes; the count itself is not written to it.
            case TaskType_Pushmsg_Remind_Num:
                int unreadPushNum = data.optInt("data");
                if(unreadPushNum > 0) {
                    pushNumber.setVisibility(View.VISIBLE);
                } else {
                    pushNumber.setVisibility(View.GONE);
                }
                break;
            case TaskType_GetCommunityHomeList:
                // Each home list result also requests the region list, so the picker and its label
                // are refreshed on every reload.
                HashMap<String, Object> requestMap = RequestParams.buildActivityAreaListParams();
                RequestParams.getInstance(activity).startTask(requestMap,this);

                this.homeData = data;
                listView.finishRefresh();
                // homeData is set before the activity page is requested, because the activity case
                // below skips binding while homeData is null.
                loadActivityPage();

                break;
            case TaskType_Activity_New:
                JSONArray newList = data.optJSONArray("list");
                if(refreshing){
                    activityNewList = newList;
                } else {
                    activityNewList = CommonUtils.mergeJsonArrays(activityNewList, newList);
                }

                // A missing list or one shorter than pageSize ends paging: 10 items keep load-more
                // on, 7 items turn it off.
                if (newList==null || newList.length() != pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }

                listView.finishRefresh();

                // Until the home list has loaded, the gathered pages are kept but nothing is
                // bound.
                if(homeData==null) break;
                try {
                    homeData.put("activity_new",activityNewList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bindHomeData(homeData);

                break;
            case TaskType_Cart_count:

                // The count is shown as the string the server sent.
                TextView cartNumber = (TextView)rootView.findViewById(R.id.cart_number);
                cartNumber.setText(data.optString("cart_count"));


                break;
            case TaskOrMethod_Activity_Area_List:
                areaList = data.optJSONArray("data");
                if(areaList!=null && areaList.length()>0){
                    boolean hasSelect = false;
                    for(int i=0;i<areaList.length();i++){
                        // Every entry whose code equals areaCode is flagged selected and sets the
                        // label to its name; every other entry is flagged unselected.
                        if(areaList.optJSONObject(i).optString("code").equals(areaCode)){
                            hasSelect = true;
                            try {
                                areaList.optJSONObject(i).put("selected",true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            addressText.setText(areaList.optJSONObject(i).optString("name"));
                        } else {
                            try {
                                areaList.optJSONObject(i).put("selected",false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // When the stored code is not in the list, the first entry becomes areaCode
                    // and is marked selected; the list is then reloaded for that region.
                    if(!hasSelect){
                        try {
                            areaCode = areaList.optJSONObject(0).optString("code");
                            addressText.setText(areaList.optJSONObject(0).optString("name"));
                            areaList.optJSONObject(0).put("selected",true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listView.refresh();
                    }
                    // The adapter gets the list only when it has entries; an empty or missing list
                    // leaves the popup's previous data.
                    addressAdapter.setData(areaList);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches header taps by view id.
        switch (v.getId()) {
            case R.id.activity_header_search:
                Intent intent = new Intent(activity, DailySearchActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_header_qr:
                Intent openCameraIntent = new Intent(activity, MipcaActivityCapture.class);
                openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openCameraIntent.putExtra("getNotice", true);
                // Started for a result under request code 1005, with the getNotice extra set to
                // true.
                startActivityForResult(openCameraIntent, 1005);
                break;
            case R.id.activity_header_address_select:
                // The list is requested only when none has loaded yet, and the popup opens at
                // once; its grid fills when onResult2 calls setData.
                if(areaList==null) {
                    HashMap<String, Object> requestMap = RequestParams.buildActivityAreaListParams();
                    RequestParams.getInstance(activity).startTask(requestMap, this);
                }

                RelativeLayout rl_top = (RelativeLayout) rootView.findViewById(R.id.rl_top);


                areaPopup.showAsDropDown(rl_top);

                break;
            case R.id.btn_push:
                // At userLevel 0 the login dialog opens instead of the message screen; the same
                // check guards the cart.
                if(userLevel == 0) {
                    showLoginDialog();
                    return;
                }
                Intent notificationIntent = new Intent(activity, CommunityNewMessageActivity.class);
                startActivity(notificationIntent);
                break;
            case R.id.btn_cart:
                if(userLevel == 0) {
                    showLoginDialog();
                    return;
                }
                Intent cartIntent = new Intent(activity, ShoppingCartActivity.class);
                startActivity(cartIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView is inflated here, before initView, which looks up every header view and the
        // list in it.
        rootView = (ViewGroup) View.inflate(activity,R.layout.fragment_recommend, null);

        initView();
        // Starts the first load right after the views are set up.
        listView.refresh();
        Logger.debug("onCreate CommunityFragment");
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        EventType eventType = event.type;
        switch (eventType){
            case Event_Cart_Count:
                TextView cartNumber = (TextView)rootView.findViewById(R.id.cart_number);
                cartNumber.setText(event.data.toString());
                break;
            case Event_UpDate_Area:
                // The region change posted by the popup arrives here; the null check skips the
                // reload when the list has not been built.
                areaCode = event.data.toString();
                if(null != listView) {
                    listView.refresh();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unread badge is checked again on every resume, before the current page name is
        // recorded in startPage.
        refreshPushStatus();

        CalberioApp.startPage = "community_index";
        checkAppFlags("community_index_id");
    }
}
