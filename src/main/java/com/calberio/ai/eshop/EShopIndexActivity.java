/*
 * Builds the shop home screen: a banner carousel header above a list of typed section rows, plus a
 * cart button with a count badge. A pull-to-refresh sends two requests, and one of them starts a
 * chain in onResult2. The index result is stored in eshopData, and the modules result merges four
 * lists into it. The banner result then adds the banners and calls renderContent, which turns
 * eshopData into rows for EShopIndexAdapter. Each step of the chain sends the next request, so the
 * index step must store eshopData before the later results arrive. A tapped banner is routed by
 * its "code" to a detail screen, or back to MainActivity with a pending position.
 */
package com.calberio.ai.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;
import com.calberio.ai.R;
import com.calberio.ai.X5WebViewActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.adapter.EShopIndexAdapter;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utils.DensityUtils;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EShopIndexActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Receives the row array built by renderContent; each row's "CellViewType" decides how the
     * adapter draws it.
     */
    private EShopIndexAdapter adapter;
    private Activity activity;
    private FullListView listView;
    /**
     * Set once the banner header has been added to the list. Later renders call banner.update
     * instead, so the header is not added a second time.
     */
    private boolean bannerLoaded = false;
    Banner banner;
    /**
     * Banner entries from the latest render. The click listener indexes this array by carousel
     * position, so it must stay in the same order as the image list given to the banner.
     */
    JSONArray banners;
    private TextView cartNumber;

    View bannerHeader;

    /**
     * Collects the refresh chain's responses: first the index response itself, then the four
     * module lists, then the banners, before it is rendered.
     */
    private JSONObject eshopData;

    /**
     * Sends the request built by buildCartCountParams. The cart-count result is written into
     * cartNumber by onResult2.
     */
    private void loadRecommendations(){
        HashMap<String, Object> params = RequestParams.buildCartCountParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends the request built by buildEShopBannerParams for the current school code. It is issued
     * only from the modules step of onResult2, and its result completes the chain.
     */
    private void loadModules(){
        HashMap<String, Object> params = RequestParams.buildEShopBannerParams(2,RequestParams.getInstance(this).getSchoolCode(),2);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends the index request that opens the refresh chain. Only onRefresh calls it.
     */
    private void loadBanners(){
        HashMap<String, Object> params = RequestParams.buildEShopIndexParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Second link of the chain. It is sent after the index result is stored and asks for the lists
     * merged in at TaskType_EShopIndexModules.
     */
    private void loadEShopIndex() {

        HashMap<String, Object> params = RequestParams.buildEShopIndexModulesParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sent once from onCreate. Its result makes onResult2 start the client-remind request.
     */
    private void loadEShopPage() {
        HashMap<String, Object> params = RequestParams.setReadUserParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Refreshes the banner header from "banners", then rebuilds every list row from eshopData. A
     * null or empty array produces no row, so a missing section simply disappears. Sections are
     * appended in the order merchants (type 0), new goods (1), hot goods (2), articles (6, one row
     * each), goods (5), activities (3) and courses (4).
     */
    private void renderContent(JSONObject eshopData) {
        List<String> list = null;
        banners = eshopData.optJSONArray("banners");
        // With no banners, the header is neither added nor restarted, and whatever the carousel
        // last showed is left untouched.
        if (banners != null && banners.length() > 0) {
            list = new ArrayList<>();

            List<String> list1 = new ArrayList<String>();
            for (int i = 0; i < banners.length(); i++) {
                // Titles follow the device locale: "name" for Chinese, otherwise "name_en". Titles
                // are collected alongside the "icon_img" URLs so the two lists stay index-aligned.
                if (RequestParams.isChineseLocale(this))
                    list1.add(banners.optJSONObject(i).optString("name"));
                else
                    list1.add(banners.optJSONObject(i).optString("name_en"));
                list.add(banners.optJSONObject(i).optString("icon_img"));
            }

            // The first render attaches the header to the list. Every later render only swaps the
            // images and titles.
            if (!bannerLoaded) {
                banner.setImages(list);
                banner.setBannerTitles(list1);
                listView.addHeader(bannerHeader);
                bannerLoaded = true;
            }else
                banner.update(list, list1);
            // Runs after the images and titles are set, so the carousel starts with current data
            // on both paths.
            banner.start();
        }

        // Each grouped section becomes a single row that wraps the original array under "items".
        JSONArray data = new JSONArray();

        JSONArray merchants = eshopData.optJSONArray("merchants_type");
        JSONArray new_goods = eshopData.optJSONArray("new_goods");
        JSONArray hot_goods = eshopData.optJSONArray("hot_goods");
        JSONArray activives = eshopData.optJSONArray("activeList");
        JSONArray articles = eshopData.optJSONArray("articleList");
        JSONArray goods = eshopData.optJSONArray("goodsList");
        JSONArray courses = eshopData.optJSONArray("courseList");
        if(merchants != null && merchants.length() > 0){
            JSONObject object = new JSONObject();
            try {
                object.put("CellViewType",0);
                object.put("items", merchants);
            }catch(JSONException e){
                e.printStackTrace();
            }
            data.put(object);
        }

        if(new_goods != null && new_goods.length() > 0){
            JSONObject object = new JSONObject();
            try {
                object.put("CellViewType",1);
                object.put("items", new_goods);
            }catch(JSONException e){
                e.printStackTrace();
            }
            data.put(object);
        }

        if(hot_goods != null && hot_goods.length() > 0){
            JSONObject object = new JSONObject();
            try {
                object.put("CellViewType",2);
                object.put("items", hot_goods);
            }catch(JSONException e){
                e.printStackTrace();
            }
            data.put(object);
        }

        // Each article becomes its own row, and the article object itself is modified in place.
        // For 3 articles, row 0 carries the related-article heading and row 2 carries
        // CATE_BOTTOM_DIVIDER. A single article gets both on the same row.
        if(articles != null && articles.length() > 0){
            int totalCount = articles.length();
            for(int i = 0; i < totalCount;i++) {
                JSONObject object = articles.optJSONObject(i);
                if (object != null) {
                    try {
                        object.put("CellViewType", 6);
                        object.put("CATE_TITLE_TAG_ID", 12);
                        if (i == 0)
                            object.put("CATE_TITLE_TAG", getResources().getString(R.string.community_related_article));
                        if (i == totalCount - 1)
                            object.put("CATE_BOTTOM_DIVIDER", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    data.put(object);
                }
            }
        }

        if(goods != null && goods.length() > 0){
            JSONObject object = new JSONObject();
            try {
                object.put("CellViewType",5);
                object.put("items", goods);
            }catch(JSONException e){
                e.printStackTrace();
            }
            data.put(object);
        }

        // Activities are copied element by element into a new array, so the row's "items" is not
        // the same array object held in eshopData.
        if(activives != null && activives.length() > 0){
            int count = activives.length();
            JSONObject object = new JSONObject();
            JSONArray items = new JSONArray();
            try{
                for (int j = 0; j < count; j++){
                    items.put(activives.optJSONObject(j));
                }

                object.put("CellViewType",3);
                object.put("items",items);
            }catch(JSONException e){
                e.printStackTrace();
            }

            data.put(object);
        }
        if(courses != null && courses.length() > 0){
            JSONObject object = new JSONObject();
            try {
                object.put("CellViewType", 4);
                object.put("items", courses);
            }catch(JSONException e){
                e.printStackTrace();
            }
            data.put(object);
        }

        // Replaces the adapter's whole data set, so rows from an earlier refresh do not pile up.
        adapter.setData(data);

    }

    private void initView() {
        TextView top_title = (TextView) findViewById(R.id.navbar_top_title);
        top_title.setText(getString(R.string.eshop_service));

        findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_cart).setOnClickListener(this);
        cartNumber = findViewById(R.id.cart_number);

    }

    /**
     * Inflates the banner header and configures the carousel. renderContent uses banner and
     * bannerHeader, so this must run before the first banner result is handled.
     */
    private void initBanner() {

        bannerHeader = View.inflate(context, R.layout.layout_list_header_banner, null);
        banner = bannerHeader.findViewById(R.id.banner);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Keeps a 375:170 width-to-height ratio, plus 24 dp converted by DensityUtils.dp2px. For a
        // 1080 px wide display: 1080*170/375 = 489 px with integer division, and the 24 dp is then
        // added on top.
        lp.height = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375 + DensityUtils.dp2px(this, 24);
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(lp);

        //设置自动轮播
        banner.setAutoPlay(true);

        //设置轮播图片间隔时间
        banner.setDelayTime(5000);
        //设置轮播样式
        banner.setBannerStyle(5);

        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Skips loading once the activity is dead, so Glide is not given a dead activity.
                // The error and fallback drawables cover failed loads and null paths.
                if(CalberioApp.isActivityDead(EShopIndexActivity.this)) return;

                Glide.with(EShopIndexActivity.this).load((String) path).error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null).into(imageView);
            }
        });

        // Logs click and show events, then opens a target chosen by the tapped banner's "code".
        // Codes 408 and 410–413 close this screen and hand a position to MainActivity instead of
        // starting an intent.
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                ((BaseActivity) EShopIndexActivity.this.context).trackEvent("", "", "click_banner", "");
                ((BaseActivity) EShopIndexActivity.this.context).trackEvent("", "", "show_banner", "");

                // A position past the end makes optJSONObject return null, which the next check
                // turns into a no-op.
                if (banners != null && banners.length() > 0) {
                    JSONObject object = banners.optJSONObject(position);
                    if (object != null) {
                        // This local "activity" is the running MainActivity, if one is found. It
                        // shadows the field, which is why the intent calls spell out
                        // EShopIndexActivity.this.activity.
                        Activity activity = CalberioApp.getInstance().findActivityByClassName(MainActivity.class.getName());
                        Intent intent = null;
                        // A code missing from this list leaves intent null, so the tap does
                        // nothing beyond tracking.
                        switch(object.optInt("code")){
                            case 401:
                                ((BaseActivity) EShopIndexActivity.this.activity).trackEvent("", "", "click_article", object.optString("data_id"));
                                intent = DailyArticleDetailActivity.createIntent(EShopIndexActivity.this.activity,object, object.optString("data_id"));
                                break;
                            case 402:
                                intent = DailyTopicDetailActivity.createIntent(EShopIndexActivity.this.activity,object.toString(), object.optString("data_id"));
                                break;
                            case 403:
                                intent = X5WebViewActivity.createIntent(EShopIndexActivity.this.activity,object.optString("name"),object.optString("jump_url"),null);
                                break;
                            case 404:
                                ((BaseActivity) EShopIndexActivity.this.activity).trackEvent("", "", "click_activity", object.optString("data_id"));
                                intent = ActivityClassDetailActivity.createIntent(EShopIndexActivity.this.activity,object.optString("data_id"),null,1);
                                break;
                            case 405:
                                ((BaseActivity) EShopIndexActivity.this.activity).trackEvent("", "", "click_curriculum", object.optString("data_id"));
                                intent = ActivityClassDetailActivity.createIntent(EShopIndexActivity.this.activity,object.optString("data_id"),null,2);
                                break;
                            case 406:
                                ((BaseActivity) EShopIndexActivity.this.activity).trackEvent("", "", "click_goods", object.optString("data_id"));
                                intent = new Intent(EShopIndexActivity.this.activity,EShopGoodsDetailActivity.class);
                                intent.putExtra("id",object.optString("data_id"));
                                break;
                            case 407:
                                intent = new Intent(EShopIndexActivity.this.activity,CommunityMerchantsActivity.class);
                                intent.putExtra("id",object.optString("data_id"));
                                break;
                            case 408:
                                // The screen finishes first. The MainActivity calls run only if
                                // that activity was found and is a MainActivity.
                                finish();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 409:
                                intent = new Intent(EShopIndexActivity.this.activity,PaymentCouponMastercardActivity.class);
                                intent.putExtra("url",object.optString("jump_url"));
                                break;
                            case 410:
                                finish();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).setSubPosition(2);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 411:
                                finish();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 412:
                                finish();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(3);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                            case 413:
                                finish();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setPendingPosition(1);
                                    ((MainActivity) activity).setSubPosition(3);
                                    ((MainActivity) activity).onMainButtonClick();
                                }
                                break;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Sets up the list with pull-to-refresh only: load-more is switched off here and again after
     * each refresh, and the scroll and item-click callbacks do nothing.
     */
    private void initListView() {

        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            // A pull restarts the index chain and refreshes the cart count. Both requests go out
            // together.
            @Override
            public void onRefresh() {

                //reload data
                loadBanners();
                loadRecommendations();

            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        adapter = new EShopIndexAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Keeps the badge in sync with cart changes announced elsewhere; event.data is shown through
     * its toString().
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type){
            case Event_Cart_Count:
                cartNumber.setText(event.data.toString());
                break;
        }
    }

    /**
     * Opens an AdvertiseDialog with 5 as its argument; showAdIfNeeded decides whether anything is
     * shown.
     */
    public void showAdvertiseDialog() {
        new AdvertiseDialog(this,5).showAdIfNeeded();
    }

    /**
     * listView is assigned in initListView, so that call must come before startRefresh. The
     * read-user request and the ad dialog are set off independently of the refresh chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_index);

        activity = this;

        initView();

        initListView();

        listView.startRefresh();

        initBanner();

        loadEShopPage();
        showAdvertiseDialog();

    }

    /**
     * Dispatches API results by task type. Index, modules and banner form a chain, each starting
     * the next request, while cart count and read-user are handled on their own.
     */
    @Override
    public void onResult2(ApiTask.TaskType tag, Object obj) {
        super.onResult2(tag, obj);

        // An error stops the refresh spinner unless it came from the cart-count or read-user
        // request, which are not part of the refresh chain. The error message is then passed to
        // openNoticeLink.
        if (obj instanceof Error) {

            // end refresh
            if(tag != ApiTask.TaskType.TaskType_Cart_count && tag != ApiTask.TaskType.TaskType_SetReadUser) {
                listView.stopRefresh();
                listView.setRemoreable(false);
            }

            openNoticeLink(((Error) obj).getMessage());
            return;
        }

        JSONObject json = null;
        // json stays null when the result is not a JSONObject.
        if (obj instanceof JSONObject)
            json = (JSONObject) obj;

        switch (tag) {
            case TaskType_EShopIndex:
                // Replaces eshopData with the fresh index response, dropping the lists merged in
                // by earlier refreshes.
                eshopData = json;
                loadEShopIndex();
                break;
            case TaskType_EShopIndexModules:
                try {
                    // Writes the module lists into eshopData; a missing array is stored as null.
                    eshopData.put("activeList",json.optJSONArray("activeList"));
                    eshopData.put("articleList",json.optJSONArray("articleList"));
                    eshopData.put("goodsList",json.optJSONArray("goodsList"));
                    eshopData.put("courseList",json.optJSONArray("courseList"));
                }catch (JSONException e){
                    e.printStackTrace();
                }
                loadModules();
                break;
            case TaskType_EShop_Banner:
                // The banner step is the last in the chain, so this is where the refresh spinner
                // stops.
                listView.stopRefresh();
                listView.setRemoreable(false);
                try {
                    eshopData.put("banners",json.optJSONArray("data"));
                }catch(JSONException e){
                    e.printStackTrace();
                }
                renderContent(eshopData);
                break;
            case TaskType_SetReadUser:
                 // Read-user is followed by a client-remind request built by
                 // RequestParams.clientRemindParams.
                 RequestParams.getInstance(activity).startTask(RequestParams.clientRemindParams(), this);
                break;
            case TaskType_Cart_count:
                cartNumber.setText(json.optString("cart_count"));
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cart:
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);
                break;
        }
    }
}
