/*
 * Shows the user's saved bank cards in a pull-to-refresh list, with an advertising banner in the
 * list header. Each resume starts a refresh, and the refresh callback sends the card-list request.
 * The reply comes back through onResult2, which sets up the banner from "advertising_list" and
 * hands "list" to the adapter. The add button opens BankCardAddActivity in add mode for a result.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed with the add-card launch; onActivityResult only forwards to super and
     * does not check it.
     */
    public static final int REQUEST_CODE_ADD_CARD = 1001;
    private static final int PAGE_TYPE_ADD = 1;
    private static final int PAGE_TYPE_VIEW = 2;

    private FullListView listView;
    private BankCardListAdapter adapter;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card);
        // Colours the top padding area with the same blue as the page header.
        setTopPaddingHeight(Color.parseColor("#64A5F4"));
        setBottomViewVisible(false);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.img_add).setOnClickListener(this);

        listView = findViewById(R.id.card_listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // Only pull-to-refresh is used here, since onLoadMore below is empty.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onRefresh() {
                // Every reload of the cards goes through this callback, including the one started
                // by onResume.
                loadCardList();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onStateChanged(int i) {

            }
        });

        // The header is attached before the adapter is set, and headerView stays in a field
        // because onResult2 later finds the banner inside it.
        adapter = new BankCardListAdapter(this);
        addHeaderView();
        listView.setAdapter(adapter);
    }

    private void addHeaderView(){
        headerView = View.inflate(this, R.layout.layout_head_coupon_card, null);
        // The shared coupon/card header layout is reused with its title row hidden, so only the
        // banner part is shown.
        headerView.findViewById(R.id.titleView).setVisibility(View.GONE);
        listView.addHeader(headerView);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // Failures arrive as Error objects; for the card-list task the refresh indicator is
        // stopped first so it does not keep spinning, then the error message is passed to
        // openNoticeLink.
        if(object instanceof Error){
            if(taskType == ApiTask.TaskType.TaskType_Card_List){
                listView.stopRefresh();
            }
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject result = null;
        if(object instanceof JSONObject){
            result = (JSONObject)object;
        }
        switch (taskType){
            case TaskType_Card_List:
                listView.stopRefresh();
                if(result.optJSONObject("data") == null){
                    return;
                }
                // optJSONArray returns null when "advertising_list" is missing, which falls into
                // the else branch and hides the banner.
                final JSONArray adList = result.optJSONObject("data").optJSONArray("advertising_list");
                Banner banner = headerView.findViewById(R.id.banner);
                if(adList != null && adList.length()>0){
                    // Turns off the adapter's head tips whenever ads are shown, so the two are not
                    // displayed together.
                    adapter.showHeadTips = false;
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    // Each slide stays for 5000 ms, five seconds, before auto-play moves on.
                    banner.setDelayTime(5000);
                    banner.setBannerStyle(0);
                    //设置图片加载器
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object o, ImageView imageView) {
                            // Glide refuses to start a load for a destroyed activity, so image
                            // requests that arrive after the page has closed are dropped.
                            if(CalberioApp.isActivityDead(BankCardActivity.this)){
                                return;
                            }
                            String logoUrl = (String) o;
                            com.bumptech.glide.Glide.with(BankCardActivity.this).load(logoUrl)
                                    .error(R.drawable.bg_banner_null)
                                    .fallback(R.drawable.bg_banner_null)
                                    .apply(new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),new RoundedCorners(40)))
                                    .into(imageView);
                        }
                    });
                    List<String> listUrl = new ArrayList<>();
                    List<String> listTitle = new ArrayList<>();
                    // listUrl is built in the same order as adList, so a banner position also
                    // indexes the matching ad entry.
                    for (int i = 0; i < adList.length(); i++) {
                        JSONObject obj = adList.optJSONObject(i);
                        String bannerImage = obj.optString("bannerImage");
                        listUrl.add(bannerImage);
                    }
                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int i) {
                            // Looks up the clicked ad by its position and passes the whole JSON
                            // object on, so CommonEventUtil decides what the click opens.
                            JSONObject obj = adList.optJSONObject(i);
                            CommonEventUtil.handleDataClick(obj,BankCardActivity.this,true);
                        }
                    });
                    banner.setImages(listUrl);
                    banner.setBannerTitles(listTitle);
                    banner.start();
                }else{
                    banner.setVisibility(View.GONE);
                }
                // When "list" is absent, optJSONArray gives null and that null is handed to the
                // adapter as is.
                adapter.setData(result.optJSONObject("data").optJSONArray("list"));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the card-list parameters and starts the request with this activity as listener, so
     * the reply is delivered to onResult2.
     */
    public void loadCardList(){
        HashMap<String, Object> params = RequestParams.cardListParams();
        RequestParams.getInstance(this).startTask(params,this);
    }

    @Override
    protected void onResume() {
        // Refreshes on every return to the page, for example after coming back from the add-card
        // screen, so the list is current.
        listView.startRefresh();
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_left:
                finish();
                break;
            case R.id.img_add:
                Intent intent = new Intent(this, BankCardAddActivity.class);
                // Passes PAGE_TYPE_ADD as "pageType" so the next screen opens for adding a card.
                intent.putExtra("pageType",PAGE_TYPE_ADD);
                startActivityForResult(intent, REQUEST_CODE_ADD_CARD);
                break;
        }
    }
}
