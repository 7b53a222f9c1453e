/*
 * Shows a full-screen dialog after a payment, with a header for the amount, the payment-method
 * label, a confirm button and an advertising banner, above a paged list of goods recommended for
 * the order. The constructor inflates the content view. onCreate sets it, then builds the list,
 * then the header, then starts a refresh. The list's refresh and load-more callbacks set page and
 * isRefresh before calling requestList. The reply arrives in onResult2, which merges pages into
 * goodsList, rebuilds the adapter data and fills the banner. Callers show it through showDialog,
 * which shows the dialog and then resizes its window.
 */
package com.calberio.ai.Payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.GoodsRowHolder;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessDialog extends Dialog implements ApiTask.TaskCallback {
    private String amountText;
    /**
     * Values 3 and 4 make the header show its tips view; other values leave it in its layout
     * state.
     */
    private int resultType;
    private Context context;
    /**
     * Payment-method code matched in initHeadView; must be non-null, since a switch on a null
     * String throws NullPointerException.
     */
    private String payType;
    private OnConfirmListener listener;
    private String orderId;
    private View headView;
    private FullListView listView;
    /**
     * Next page to request: reset to 1 on refresh and advanced by onResult2 only after a full page
     * arrives.
     */
    private int page = 1;
    /**
     * Also the threshold for more data: a reply with at least this many items enables load-more.
     */
    private int pageSize = 10;
    private BaseAdapter adapter;
    /**
     * Set by the list callbacks and read in onResult2 to choose between replacing goodsList and
     * appending to it.
     */
    private boolean isRefresh;
    /**
     * Goods gathered across every page loaded so far; all of them are shown in one adapter row.
     */
    private JSONArray goodsList;
    /**
     * Inflated in the constructor so that onCreate can set it as the content view.
     */
    private View contentView;

    public PaySuccessDialog(Context context, String amountText, int resultType, String payType,String orderId) {
        super(context, R.style.AwardDialog);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.context = context;
        this.amountText = amountText;
        this.resultType = resultType;
        this.payType = payType;
        this.orderId = orderId;
        contentView = View.inflate(context, R.layout.activity_pay_success, null);
    }

    /**
     * Must run after initListView, because it ends by adding the header to listView, which is null
     * before then.
     */
    private void initHeadView() {
        headView = View.inflate(context, R.layout.layout_paysuccess_headview, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);
        View checkImg = headView.findViewById(R.id.check_img);
        checkImg.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#70B72A"), 54));
        // The listener is optional and is notified before the dialog is dismissed, so a listener
        // can still read dialog state.
        headView.findViewById(R.id.final_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        if (resultType == 3 || resultType == 4) {
            View tipsView = headView.findViewById(R.id.tips_tv);
            tipsView.setVisibility(View.VISIBLE);
        }
        TextView amountView = headView.findViewById(R.id.amount_tv);
        amountView.setText(amountText);
        TextView payTypeView = headView.findViewById(R.id.pay_type_tv);
        String payTypeStr = "";
        // Codes are compared as exact strings, so "04" gives the WeChat label while "4" matches no
        // case and leaves the label empty.
        switch (payType) {
            case "0"://免费
                payTypeStr = context.getString(R.string.pay_mode_free);
                break;
            case "01":
                payTypeStr = context.getString(R.string.pay_mode_master);
                break;
            case "04"://WeChat
                payTypeStr = context.getString(R.string.pay_mode_wechat);
                break;
            case "02"://Visa
                payTypeStr = context.getString(R.string.pay_mode_visa);
                break;
            case "03"://Alipay
                payTypeStr = context.getString(R.string.pay_mode_alipay);
                break;
            case "08"://Tag&Go
                payTypeStr = context.getString(R.string.pay_mode_tagandgo);
                break;
            case "11"://Pay me
                payTypeStr = context.getString(R.string.pay_mode_payme);
                break;
            default:
                break;
        }
        payTypeView.setText(payTypeStr);
        listView.addHeadView(headView);
    }

    /**
     * Refresh resets page to 1 before requesting. Load-more keeps the current page, which
     * onResult2 has already moved past the last full page.
     */
    private void initListView() {

        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(context.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                requestList();
            }

            @Override
            public void onStateChanged(int position) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // There is one kind of row. A new view comes from GoodsRowHolder.createView, and the
        // holder is read back with getTag, so that view must carry its holder as its tag. Recycled
        // views reuse their holder and are rebound to the row at this position.
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    GoodsRowHolder goodsRowHolder = new GoodsRowHolder(context, 0);
                    view = goodsRowHolder.createView();
                }
                // Each row object carries an items_title and an items array, as built in
                // onResult2.
                JSONObject jsonObject = dataArray.optJSONObject(position);
                GoodsRowHolder goodsRowHolder = (GoodsRowHolder) view.getTag();
                TextView tv = (TextView) view.findViewById(R.id.tv_title);
                tv.setText(jsonObject.optString("items_title"));
                goodsRowHolder.setItems(jsonObject.optJSONArray("items"));
                // The more link, background and divider of the goods row are hidden for this
                // dialog.
                View bottomMore = view.findViewById(R.id.bottom_more);
                bottomMore.setVisibility(View.GONE);
                View bgView = view.findViewById(R.id.bg_view);
                bgView.setVisibility(View.GONE);
                View dividerView = view.findViewById(R.id.divider);
                dividerView.setVisibility(View.GONE);
                return view;
            }
        };
        listView.setAdapter(adapter);

    }

    /**
     * The list comes before the header because initHeadView adds itself to listView. startRefresh
     * is called last, once the adapter and header exist.
     */
    private void initViews() {
        initListView();
        initHeadView();

        listView.startRefresh();
    }

    /**
     * The reply comes back to this dialog through its TaskCallback methods, and the list is
     * handled in onResult2.
     */
    private void requestList() {
        HashMap<String, Object> hashMap = RequestParams.eShopPayRecommendGoodsListParams(page, pageSize, orderId);
        RequestParams.getInstance(context).startTask(hashMap, this);
    }

    @Override
    public void onStart2(ApiTask.TaskType taskType) {

    }

    /**
     * The dialog is posted 100 ms later on a Handler bound to the current thread's Looper. Any
     * exception while building it is printed and otherwise ignored.
     */
    private void showMessage(String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener) {
        try {
            final MsgDialog dialog = new MsgDialog(context, null, null, msg);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            if (clickListener != null) {
                dialog.setConfirmListener(clickListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            Handler mHandler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    dialog.showCentered();
                }
            };
            mHandler.postDelayed(r, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

    }

    /**
     * The refresh indicator is stopped first, on both the error path and the success path.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        listView.stopRefresh();
        // After a failed load-more, load-more is enabled again so the user can retry the same
        // page. A failed refresh leaves it as it was.
        if (result instanceof Error) {
            if (!isRefresh) {
                listView.setRemoreable(true);
            }
            showMessage(((Error) result).getMessage(), null, null);
            return;
        }
        // Any non-JSONObject result becomes null, and the goods branch calls optJSONArray on it,
        // so that task expects a JSONObject.
        JSONObject resultJsonObject = (result instanceof JSONObject) ? (JSONObject) result : null;
        switch (taskType) {
            case TaskType_V3_EShop_Pay_Success_Recommend_Goods_List:
                // Load-more appends the new page to goodsList.
                if (!isRefresh) {
                    JSONArray jsonArray = resultJsonObject.optJSONArray("list");
                    goodsList = CommonUtils.mergeJsonArrays(goodsList, jsonArray);
                    // With pageSize 10, a reply of 10 items moves page from 1 to 2 and enables
                    // load-more. A reply of 7 items, or no list at all, leaves page at 1 and
                    // disables load-more.
                    if (jsonArray != null && jsonArray.length() >= pageSize) {
                        page++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                } else {
                    // Refresh passes null in place of the old list, so earlier pages are dropped.
                    JSONArray jsonArray = resultJsonObject.optJSONArray("list");
                    goodsList = CommonUtils.mergeJsonArrays(null, jsonArray);
                    if (jsonArray != null && jsonArray.length() >= pageSize) {
                        page++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                }
                // The adapter gets at most one row, which wraps every loaded good under the
                // recommend title with CellViewType 2. When there are no goods, an empty array
                // clears the list.
                JSONArray adapterArray = new JSONArray();
                if (goodsList != null && goodsList.length() > 0) {
                    JSONObject tempObj = new JSONObject();
                    try {
                        tempObj.put("CellViewType", 2);
                        tempObj.put("items", goodsList);
                        tempObj.put("items_title", context.getString(R.string.community_goods_recommend));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapterArray.put(tempObj);
                }
                adapter.setData(adapterArray);
                // The same advertising_list decides both the visibility of more_tv and whether the
                // banner is set up.
                final JSONArray advertising = resultJsonObject.optJSONArray("advertising_list");

                if (advertising != null && advertising.length() > 0) {
                    headView.findViewById(R.id.more_tv).setVisibility(View.VISIBLE);
                } else {
                    headView.findViewById(R.id.more_tv).setVisibility(View.GONE);
                }

                Banner banner = headView.findViewById(R.id.banner);
                if (advertising == null || advertising.length() <= 0) {
                    banner.setVisibility(View.GONE);
                } else {
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    banner.setDelayTime(5000);
                    // The banner auto-plays with a 5000 ms delay between pages.
                    banner.setIndicatorGravity(0);
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            if (PaySuccessDialog.this.context == null) {
                                return;
                            }
                            RequestBuilder request = Glide.with(PaySuccessDialog.this.context).load((String) path);
                            ((RequestBuilder) ((RequestBuilder) request.error(R.drawable.bg_banner_null)).fallback(R.drawable.bg_banner_null))
                                    .into(imageView);
                        }
                    });
                    List<String> images = new ArrayList<>();
                    // Left empty, so the banner gets no titles.
                    List<String> titles = new ArrayList<>();
                    // Images keep the order of advertising_list. An entry without bannerImage adds
                    // an empty string through optString.
                    for (int i = 0; i < advertising.length(); ++i) {
                        JSONObject advertisingObj = advertising.optJSONObject(i);
                        String bannerImg = advertisingObj.optString("bannerImage");
                        images.add(bannerImg);
                    }
                    banner.setImages(images);
                    banner.setBannerTitles(titles);
                    // The clicked index is mapped back to the same position in advertising_list,
                    // and that entry is passed to CommonEventUtil.handleDataClick.
                    banner.setOnBannerListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int index) {
                            JSONObject advertisingObj = advertising.optJSONObject(index);
                            CommonEventUtil.handleDataClick(advertisingObj, context, true);
                        }
                    });
                    banner.start();
                }
                break;
        }
    }

    @Override
    public void onCancel2(ApiTask.TaskType taskType) {
    }

    @Override
    public void onProgress2(ApiTask.TaskType taskType, int progressValue, int totalSize) {

    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view fills the dialog window in both directions.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Does nothing when the context is an Activity that is finishing. The window is changed only
     * after show(). A new LayoutParams replaces all window attributes with centered, match-parent
     * values, and a translucent background is then set.
     */
    public void showDialog() {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        PaySuccessDialog.this.show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));
    }
}
