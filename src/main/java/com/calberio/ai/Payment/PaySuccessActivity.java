/*
 * Shows a payment-success screen: a header with the paid amount, a payment method label, an ad
 * banner and a link to the payment list, above a paged list of goods recommended for the order.
 * Each response either replaces or extends goodsList, depending on refreshing. page advances only
 * when a full page arrives. The goods are then wrapped into a single row for the adapter.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.GoodsRowHolder;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;

import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {

    private FullListView listView;
    private BaseAdapter adapter;
    private View headView;
    private JSONArray goodsList;
    /**
     * page is the next page to request, starting at 1. pageSize is both the request size and the
     * threshold for deciding whether more pages may exist.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * True while the pending request came from a refresh, so onResult2 replaces the list instead
     * of appending to it.
     */
    private boolean refreshing;

    private void initHeadView() {
        headView = View.inflate(this, R.layout.layout_paysuccess_headview, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);
        View check_img = headView.findViewById(R.id.check_img);
        check_img.setBackground(DrawableUtils.createColorBackground(context, Color.parseColor("#70b72a"), 54));

        headView.findViewById(R.id.final_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PaymentActivity with "currentItem" 2 and finishes this screen, so back
                // does not return here.
                Intent intent = new Intent(context, PaymentActivity.class);
                intent.putExtra("currentItem", 2);
                startActivity(intent);
                finish();
            }
        });
        // Only dataType 3 or 4 shows the tips line. A missing extra defaults to 0 and leaves the
        // line as the layout defines it.
        int dataType = getIntent().getIntExtra("dataType", 0);
        if (dataType == 3 || dataType == 4)
            headView.findViewById(R.id.tips_tv).setVisibility(View.VISIBLE);

        TextView amount_tv = headView.findViewById(R.id.amount_tv);
        amount_tv.setText(getIntent().getStringExtra("amount"));
        TextView pay_type_tv = headView.findViewById(R.id.pay_type_tv);
        String type = "";
        // Maps the "payCode" extra to a localized label, with "0" mapped to pay_mode_free. Any
        // code not listed, such as "07", leaves the label empty.
        String code = getIntent().getStringExtra("payCode");
        switch (code) {
            case "01":
                type = getString(R.string.pay_mode_master);
                break;
            case "02":
                type = getString(R.string.pay_mode_visa);
                break;
            case "03":
                type = getString(R.string.pay_mode_alipay);
                break;
            case "04":
                type = getString(R.string.pay_mode_wechat);
                break;
            case "08":
                type = getString(R.string.pay_mode_tagandgo);
                break;
            case "11":
                type = getString(R.string.pay_mode_payme);
                break;
            case "0":
                type = getString(R.string.pay_mode_free);
                break;
        }
        pay_type_tv.setText(type);
        // Needs listView to exist already, which is why onCreate calls initListView first.
        listView.addHeaderView(headView);
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1. Load more keeps the current page, which was
                // already advanced after the last full page.
                page = 1;
                refreshing = true;
                requestPage();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                requestPage();
            }

            @Override
            public void onScrollStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows are reused, and the GoodsRowHolder is recovered from the tag that
                // createView sets on the view.
                if (view == null)
                    view = new GoodsRowHolder(context, 0).createView();
                JSONObject dataJson = dataArray.optJSONObject(position);
                GoodsRowHolder cellView = (GoodsRowHolder) view.getTag();
                TextView titleView = (TextView) view.findViewById(R.id.tv_title);
                titleView.setText(dataJson.optString("items_title"));
                cellView.setItems(dataJson.optJSONArray("items"));
                // These parts of the shared goods row layout are hidden on this screen.
                view.findViewById(R.id.bottom_more).setVisibility(View.GONE);
                view.findViewById(R.id.bg_view).setVisibility(View.GONE);
                view.findViewById(R.id.divider).setVisibility(View.GONE);
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    private void requestPage() {
        // The order id is read from the Intent on every call, so each page is requested for the
        // same order.
        String orderId = getIntent().getStringExtra("orderId");
        HashMap<String, Object> parames = RequestParams.eShopPayRecommendGoodsListParams(page, pageSize, orderId);
        RequestParams.getInstance(this).startTask(parames, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType tasktype, Object data) {
        super.onResult2(tasktype, data);
        removeDialog(DIALOG_LOADING);
        // Load indicators stop before the error check, so they also end on failure.
        listView.onLoadFinished();
        if (data instanceof Error) {
            Error error = (Error) data;
            // After a failed load more, load more is re-enabled so the user can retry. page was
            // not advanced, so the retry asks for the same page.
            if (!refreshing)
                listView.setRemoreable(true);
            showMessageDialog(error.getMessage(), null, null);
            return;
        }
        JSONObject result = data instanceof JSONObject ? (JSONObject) data : null;
        switch (tasktype) {
            case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List:
                // A full page means more may exist. With pageSize 10, a refresh returning 10 goods
                // sets page to 2 and enables load more. A following load more returning 4 merges
                // to 14 goods, disables load more and leaves page at 2.
                if (!refreshing) {
                    JSONArray goodsArray = result.optJSONArray("list");
                    JSONArray newList = CommonUtils.mergeJsonArrays(goodsList, goodsArray);
                    // On the load-more path, page advances only if the merge result is also
                    // non-null.
                    if (newList != null && goodsArray != null && goodsArray.length() >= pageSize) {
                        goodsList = newList;
                        page += 1;
                        listView.setRemoreable(true);
                    } else {
                        goodsList = newList;
                        listView.setRemoreable(false);
                    }
                } else {
                    JSONArray goodsArray = result.optJSONArray("list");
                    // Merging with null as the first list makes the refresh keep only the new
                    // page.
                    goodsList = CommonUtils.mergeJsonArrays(null, goodsArray);
                    if (goodsArray != null && goodsArray.length() >= pageSize) {
                        page += 1;
                        listView.setRemoreable(true);
                    } else
                        listView.setRemoreable(false);
                }
                // All goods go into one row object with CellViewType 2, so the adapter holds one
                // element, or none when no goods are loaded.
                JSONArray array = new JSONArray();
                if (goodsList != null && goodsList.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("CellViewType", 2);
                        jsonObject.put("items", goodsList);
                        jsonObject.put("items_title",getString(R.string.community_goods_recommend));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(jsonObject);
                }
                adapter.setData(array);

                // The "more" link and the banner appear only when the response has a non-empty
                // advertising_list. The banner is rebuilt on every response, load more included.
                JSONArray advertising_list = result.optJSONArray("advertising_list");
                if (advertising_list != null && advertising_list.length() > 0) {
                    headView.findViewById(R.id.more_tv).setVisibility(View.VISIBLE);
                } else {
                    headView.findViewById(R.id.more_tv).setVisibility(View.GONE);
                }

                Banner banner = headView.findViewById(R.id.banner);
                if (advertising_list != null && advertising_list.length() > 0) {
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    // Slides change every 5000 ms.
                    banner.setDelayTime(5000);
                    banner.setIndicatorGravity(0);
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object o, ImageView imageView) {
                            // Skips loading when CalberioApp.isActivityDead reports this activity
                            // gone, since Glide.with is bound to it.
                            if (CalberioApp.isActivityDead(PaySuccessActivity.this))
                                return;
                            Glide.with(PaySuccessActivity.this).load((String) o).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(imageView);
                        }
                    });
                    List<String> bnanerImgs = new ArrayList<>();
                    // titles stays empty; only each ad's "bannerImage" is used.
                    List<String> titles = new ArrayList<>();
                    for (int i = 0; i < advertising_list.length(); i++) {
                        bnanerImgs.add(advertising_list.optJSONObject(i).optString("bannerImage"));
                    }
                    banner.setImages(bnanerImgs);
                    banner.setBannerTitles(titles);
                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int i) {
                            // The click index matches the position in advertising_list, because
                            // images were added in that same order.
                            CommonEventUtil.handleDataClick(advertising_list.optJSONObject(i), PaySuccessActivity.this, true);
                        }
                    });
                    banner.start();
                } else
                    banner.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        initListView();
        // Order matters: initHeadView adds the header to the listView that initListView creates,
        // and the first load starts only after both are ready.
        initHeadView();
        listView.startRefresh();
    }
}
