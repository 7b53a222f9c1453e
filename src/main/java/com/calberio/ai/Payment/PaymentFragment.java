/*
 * Shows one of three payment lists (pending bills, paid records grouped by month, or service
 * orders), chosen by PaymentType before onCreate, and drives paying for a listed order. Each
 * request goes out through RequestParams.startTask with this fragment as callback, and replies are
 * handled in onResult2, which branches on TaskType, so both list paging and the payment chain move
 * forward from there. Tapping a payable row starts a chain: the pay-channel reply asks for
 * lock-coupon data, that reply preselects a channel or card and asks for the order amount, and an
 * amount with status 2 opens PayDetailFragment. PayDetailFragment reports the outcome through the
 * PaymentResultListener methods, which log checkout events and show a result dialog. In record
 * mode the school years are fetched first, and the chosen year plus the lastOrderId cursor decide
 * which page comes next.
 */
package com.calberio.ai.Payment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.eshop.CommentListActivity;
import com.calberio.ai.eshop.OrderDetailActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.OrderListAdapterBase;
import com.calberio.ai.widget.PaymentListAdapterBase;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.model.ApiTask.TaskType;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;
import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PaymentResultListener so the PayDetailFragment it opens can report the payment
 * outcome back here.
 */
public class PaymentFragment extends BaseFragment implements PayDetailFragment.PaymentResultListener {
    FullListView listView;
    View headerView;
    /**
     * Id of the order being paid. It is set from the tapped row, the launching intent's order_id
     * or the first row, and sent with the lock-coupon and order-amount requests.
     */
    private String orderId;
    /**
     * Sent with the pending-list query: "1" in pending mode, "2" in record mode; service mode
     * never sets it.
     */
    String listType;
    /**
     * Page to ask for next. A refresh resets it to 1, and each list reply that finds more rows
     * bumps it.
     */
    int pageNum = 1;
    /**
     * Order number from the record list's action, kept with dataType until receipt confirmation
     * succeeds and CommentListActivity is opened.
     */
    private String orderNumber;
    /**
     * Rows on screen: orders in pending and service modes, month groups each holding an "orders"
     * array in record mode.
     */
    JSONArray dataList;
    private JSONArray payChannels;
    /**
     * Cards listed under the first pay channel only; preselecting a card marks one of these with
     * isCheck.
     */
    private JSONArray cardList;
    private LinearLayout emptyLayout;
    private TextView emptyTipView;
    private JSONArray yearsList;
    /**
     * Last lock-coupon reply that carried a coupon, or null; its coupon_list and lock_coupon are
     * copied into the next order-amount reply.
     */
    private JSONObject lockCouponInfo;
    /**
     * True when the activity was started with is_show, so the first list reply opens payment for
     * the intent's order without a tap. It is cleared once the pay-channel reply uses it or any
     * error arrives.
     */
    private boolean isShowFromIntent = false;
    /**
     * Paging cursor for records: id of the last order of the last month group shown, or "0" to
     * start over.
     */
    private String lastOrderId = "0";
    /**
     * Tells onResult2 whether a list reply replaces dataList (refresh) or extends it (load more).
     */
    private boolean isRefreshing;
    /**
     * School year sent with record requests. It stays empty until initTimeFilter finds the current
     * year, and while empty onResume asks for years instead of refreshing.
     */
    private String selectedYear;
    /**
     * Both are passed to PayDetailFragment. isCardPay is true only when a card was preselected;
     * isSpecialPay is true for a card, a locked coupon, or a channel accepted by needsChargeHint.
     */
    private boolean isSpecialPay, isCardPay;
    private JSONObject channelInfo;
    PaymentType paymentType;
    PaymentAdpter paymentAdapter;
    PayRecordAdapter recordAdapter;
    JSONObject loginInfo, userInfo;
    /**
     * Order-amount reply with any locked-coupon data merged in; it is what PayDetailFragment
     * receives.
     */
    private JSONObject orderAmountInfo;
    /**
     * Shown while a tap's payment chain or a receipt confirmation runs; dismissed by the
     * order-amount reply, a failing step or the error path.
     */
    private LoadingDialog loadingDialog2;
    private int dataType;
    /**
     * Index into dataList of the last tapped row; the pay-channel reply and resolveOrderId read it
     * back to find the order id.
     */
    private int selectedPosition;
    /**
     * Value from the pay-channel reply, handed unchanged to PayDetailFragment.
     */
    private int showChargeHint = 0;
    /**
     * True for six fixed channel codes; for example code "07" gives true and "01" gives false. For
     * a non-card channel the result becomes isSpecialPay.
     */
    private boolean needsChargeHint(JSONObject channel) {
        String code = channel.optString("code");
        return code.equals("03") || code.equals("04") || code.equals("07")
                || code.equals("08") || code.equals("11") || code.equals("13");
    }

    /**
     * Mode of this fragment. It picks the header layout, adapter, page request and result
     * handling, and must be set through setPaymentType before onCreate or Type_Pending is used.
     */
    public enum PaymentType{
        Type_Pending,
        Type_Record,
        Type_Service
    }

    /**
     * Builds the list header for the mode: pending hides all three tabs, record labels them by
     * order kind, service hides only the first. It must run before initListView, which attaches or
     * reads this view.
     */
    private void initHeader(){
        headerView = View.inflate(activity, R.layout.list_head_payment, null);
        TextView tv1 = headerView.findViewById(R.id.tab1_name_tv);
        TextView tv2 = headerView.findViewById(R.id.tab2_name_tv);
        TextView tv3 = headerView.findViewById(R.id.tab3_name_tv);
        // Titles are taken from payment_tab_names by position: index 0 for pending and 3 for
        // service.
        String[] tabNames = getResources().getStringArray(R.array.payment_tab_names);
        if (paymentType == PaymentType.Type_Pending){
            ((TextView)headerView.findViewById(R.id.head_payment_title)).setText(tabNames[0]);
            headerView.findViewById(R.id.tab1_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.tab2_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.tab3_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.line1).setVisibility(View.GONE);
            headerView.findViewById(R.id.line2).setVisibility(View.GONE);
        }else if (paymentType == PaymentType.Type_Record){
            ((TextView)headerView.findViewById(R.id.head_payment_title)).setText(R.string.payment_year_total);
            tv1.setText(R.string.eshop_notice_order);
            tv2.setText(R.string.eshop_school_order);
            tv3.setText(R.string.eshop_community_order);


        } else {
            ((TextView)headerView.findViewById(R.id.head_payment_title)).setText(tabNames[3]);
            headerView.findViewById(R.id.tab1_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.line1).setVisibility(View.GONE);
            tv2.setText(R.string.eshop_school_service_order);
            tv3.setText(R.string.eshop_community_service_order);
        }

    }
    /**
     * Wires the list's refresh and load-more callbacks to the mode's page request and installs the
     * mode's adapter and click handling. Load-more starts off and is switched on only by a reply
     * that finds more rows.
     */
    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1; isRefreshing tells the reply to replace the
                // rows rather than append.
                pageNum = 1;
                isRefreshing = true;
                if (paymentType == PaymentType.Type_Pending){
                    requestOrderListPage();
                }else if (paymentType == PaymentType.Type_Record){
                    // Without this reset, a refresh would send the cursor left over from the
                    // previous load together with page 1.
                    lastOrderId = "0";
                    requestPayRecordPage();
                }else {
                    requestServiceOrderPage();
                }

            }

            @Override
            public void onLoadMore() {
                // Load more keeps pageNum as is, because the previous reply already advanced it.
                isRefreshing = false;
                if (paymentType == PaymentType.Type_Pending){
                    requestOrderListPage();
                }else if (paymentType == PaymentType.Type_Record){
                    requestPayRecordPage();
                }else {
                    requestServiceOrderPage();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onScrollStateChanged(int scrollState) {
            }
        });
        if (paymentType == PaymentType.Type_Pending){
            paymentAdapter = new PaymentAdpter(activity);
            listView.setAdapter(paymentAdapter);
            paymentAdapter.setItemListener(new PaymentListAdapterBase.OnPaymentItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    if (dataList != null) {
                        selectedPosition = position;
                        JSONObject dataInfo = dataList.optJSONObject(position);
                        if(dataInfo == null) {
                            return;
                        }
                        // Rows with has_payrool equal to 1 are ignored; any other row starts the
                        // payment chain with the loading dialog up.
                        int hasPayRool = dataInfo.optInt("has_payrool");
                        if(hasPayRool==1){
                            return;
                        }
                        // The pay-channel reply sets orderId again from selectedPosition or the
                        // intent before it is used.
                        orderId = dataInfo.optString("id");
                        loadingDialog2.show();
                        requestOrderAmountById();

                    }
                }
            });
            // Pending and service modes attach the header now; record mode attaches it only when a
            // reply has rows.
            listView.addHeaderView(headerView);
        }else if (paymentType == PaymentType.Type_Record){
            headerView.findViewById(R.id.total_tip_layout).setVisibility(View.VISIBLE);
            recordAdapter = new PayRecordAdapter(activity);
            // A record's order opens its detail, which offers paying or cancelling it while it is
            // unpaid, by its status.
            recordAdapter.setClickListener(new OrderListAdapterBase.ClickListener() {
                @Override
                public void onItemClick(JSONObject order) {
                    Intent intent = new Intent(activity, OrderDetailActivity.class);
                    intent.putExtra(OrderDetailActivity.EXTRA_DATA, order.toString());
                    startActivity(intent);
                }
            });
            recordAdapter.setActionListener(new OrderListAdapterBase.ActionListener() {
                @Override
                public void onAction(String orderNo, int type) {
                    // Kept for the Set_Complete_State branch, which needs both after the confirm
                    // dialog and the request have finished.
                    orderNumber = orderNo;
                    dataType = type;
                    showMsgDialog(getString(R.string.eshop_delivery_confirm), new MsgDialog.ConfirmListener(){

                        @Override
                        public void onClick() {
                            requestConfirmOrderReceipt(orderNo);
                        }

                    }, new MsgDialog.CancelListener() {

                        @Override
                        public void onClick() {
                        }

                    });
                }
            });
            listView.setAdapter(recordAdapter);
        }else{
            paymentAdapter = new PaymentAdpter(activity, 2);
            listView.setAdapter(paymentAdapter);
            paymentAdapter.setItemListener(new PaymentListAdapterBase.OnPaymentItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // Unlike pending mode, no orderId is set here; the pay-channel reply reads it
                    // from dataList at selectedPosition.
                    selectedPosition = position;
                    JSONObject dataInfo = dataList.optJSONObject(position);
                    if(dataInfo == null) {
                        return;
                    }
                    int hasPayRool = dataInfo.optInt("has_payrool");
                    if(hasPayRool==1){
                        return;
                    }
                    loadingDialog2.show();
                    requestOrderAmountById();
                }
            });
            listView.addHeaderView(headerView);
        }

    }



    /**
     * Pending-list page for listType at pageNum.
     */
    private void requestOrderListPage() {
        HashMap<String, Object> params = RequestParams.buildPayQueryParams(listType, pageNum);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    /**
     * Asks for the order amount under a chosen pay code with no coupon id; the lock-coupon branch
     * calls it once a channel or card is marked.
     */
    private void requestOrderAmountWithPayType(String orderId, String paycode) {
        HashMap<String, Object> params = RequestParams.orderAmountParams(orderId, paycode,"");
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Builds the lock-coupon request for orderId; the pay-channel branch calls it once the
     * channels are stored.
     */
    private void requestPayChannels(String orderId) {
        HashMap<String, Object> params = RequestParams.orderLockCouponParams(orderId);
        RequestParams.getInstance(activity).startTask(params, this);

    }

    /**
     * Builds the pay-channel request for the current orderId. It is the first step of the payment
     * chain and is repeated once after a saved channel is rejected.
     */
    private void requestOrderAmountById() {
        HashMap<String, Object> params = RequestParams.buildPayChannelParams(orderId);
        RequestParams.getInstance(activity).startTask(params, this);
    }


    /**
     * Service-order page at pageNum; it carries no listType.
     */
    private void requestServiceOrderPage() {
        HashMap<String, Object> params = RequestParams.orderListParams(pageNum);
        RequestParams.getInstance(activity).startTask(params, this);
    }
    /**
     * Record page for selectedYear at pageNum, with lastOrderId as the cursor.
     */
    private void requestPayRecordPage() {
        HashMap<String, Object> params = RequestParams.buildPayRecordParams(selectedYear, pageNum, lastOrderId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Shows the loading dialog, which the Set_Complete_State branch or the error path dismisses.
     */
    private void requestConfirmOrderReceipt(String orderNo) {
        loadingDialog2.show();
        RequestParams.getInstance(activity).startTask(RequestParams.setCompleteStateParams(orderNo), this);
    }
    private void requestCurrentSchoolYear() {
        HashMap<String, Object> params = RequestParams.currentSchoolYearParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }
    /**
     * Logs analytics after any payment outcome: one event names the school flow in pending mode
     * and the plaza flow otherwise, then four Firebase events with empty bundles.
     */
    private void trackCheckoutEvents() {
        if (paymentType == PaymentType.Type_Pending) {
            ((BaseActivity) activity).trackEvent("", "", "school_confirm_pay", "");
        } else {
            ((BaseActivity) activity).trackEvent("", "", "plaza_confirm_pay", "");
        }
        ((BaseActivity) activity).logFirebaseEvent("purchase", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("add_payment_info", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("begin_checkout", new Bundle());
        ((BaseActivity) activity).logFirebaseEvent("add_shipping_info", new Bundle());
    }

    /**
     * Picks the order to pay: the intent's order_id when opened from an intent, else the row at
     * selectedPosition. When neither applies, orderId keeps its value.
     */
    private void resolveOrderId() {
        if (isShowFromIntent) {
            orderId = activity.getIntent().getStringExtra("order_id");
        } else if (dataList != null && dataList.optJSONObject(selectedPosition) != null) {
            orderId = dataList.optJSONObject(selectedPosition).optString("id");
        }
    }

    /**
     * Result dialog for onPayDone. It shows the order number, with one button to reload this list
     * and one to switch the host activity to its record tab.
     */
    private void showPaySuccessDialog(String orderNo) {
        View successView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_pay_success, null);
        Dialog payResultDialog = new Dialog(activity, R.style.AwardDialog);
        payResultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        payResultDialog.setContentView(successView);

        TextView moneyText = payResultDialog.findViewById(R.id.money_text);
        moneyText.setText(orderNo);
        ((TextView) payResultDialog.findViewById(R.id.money_text)).setText(orderNo);

        View leftButton = payResultDialog.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.refresh();
                payResultDialog.dismiss();
            }
        });

        // 5 dp converted to pixels, used as the corner radius of the right button's background.
        int radius = DensityUtils.dpToPx(activity, 5.0F);
        TextView rightButton = payResultDialog.findViewById(R.id.right_btn);
        rightButton.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#64A5F4"), new float[]{0, 0, 0, 0, radius, radius, 0, 0}));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PaymentActivity) activity).selectRecordTab();
                payResultDialog.dismiss();
            }
        });

        payResultDialog.show();
        DialogUtils.setDialogWidth(payResultDialog, getContext(), DensityUtils.dpToPx(getContext(), 280.0F), Gravity.CENTER);
    }

    /**
     * Result dialog for onPaySuccess. Confirming moves the activity's pager to page 2 when it
     * holds four fragments, else to page 0; any failure there, such as the host not being a
     * PaymentActivity, is caught and printed.
     */
    private void showPayConfirmDialog(String orderNo, int isPay, String msg, String amt) {
        PaySuccessDialog paySuccessDialog = new PaySuccessDialog(activity, orderNo, isPay, msg, amt);
        paySuccessDialog.setListener(new PaySuccessDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                try {
                    PaymentActivity paymentActivity = (PaymentActivity) getActivity();
                    if (paymentActivity != null && paymentActivity.fragments != null && paymentActivity.viewPager != null) {
                        if (paymentActivity.fragments.size() == 4) {
                            paymentActivity.viewPager.setCurrentItem(2);
                        } else {
                            paymentActivity.viewPager.setCurrentItem(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        paySuccessDialog.showDialog();
    }

    /**
     * Single handler for every reply. It returns early once the fragment is detached so no view is
     * touched; otherwise it first stops the list's loading state, treats an Error as failure, and
     * then branches on taskType.
     */
    @Override
    public void onResult2(TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        if (activity == null || !isAdded()) {
            return;
        }
        listView.stopLoading();
        if (result instanceof Error) {
            if (taskType == TaskType.TaskType_Order_Amount) {
                Error error = (Error) result;
                // When the server rejects the chosen channel with this message, in either
                // language, while a channel is saved, that channel is held in channelInfo and
                // cleared, and the chain restarts once from the pay-channel request so a default
                // channel gets picked.
                // channelInfo is saved back only once a payment dialog opens.
                JSONObject savedChannel = RequestParams.getInstance(getActivity()).loadChannel();
                if ((error.getMessage().equals("該訂單不能使用此支付方式") || error.getMessage().equals("This payment method cannot be used for placing an order"))
                        && savedChannel != null) {
                    channelInfo = savedChannel;
                    RequestParams.getInstance(getActivity()).saveChannel(null);
                    requestOrderAmountById();
                    return;
                }
            }
            // On failure the intent-driven payment is dropped, so the next list reply does not
            // start it again, and the user sees the server's message.
            isShowFromIntent = false;
            showMsgDialog(((Error) result).getMessage(), null, null);
            loadingDialog2.dismiss();
            return;
        }
        // Non-error replies are expected as JSON objects; anything else leaves contentObject null,
        // which the branches check.
        JSONObject contentObject = null;
        if (result instanceof JSONObject) {
            contentObject = (JSONObject) result;
        }
        switch (taskType) {
            // Record replies hold month groups; pageSize counts their orders across all groups to
            // tell whether a full page of 20 came back.
            case TaskType_Pay_Record:
                if (contentObject != null) {
                    // For example, groups of 8, 7 and 5 orders give 20, so pageNum advances and
                    // load-more stays on; 19 orders end paging.
                    int pageSize = 0;
                    JSONArray newDataList = contentObject.optJSONArray("list");
                    if (newDataList != null) {
                        for (int i = 0; i < newDataList.length(); i++) {
                            JSONArray orderList = newDataList.optJSONObject(i).optJSONArray("orders");
                            for (int j = 0; j < orderList.length(); j++) {
                                pageSize += 1;
                            }
                        }
                    }
                    // Load more: a group whose month is already shown gets the page's orders
                    // appended to it, and a group for a new month is appended whole, so a month
                    // split across pages stays one group.
                    if(!isRefreshing){
                        // tempArray holds the same month objects as dataList and covers only the
                        // groups present before this page.
                        JSONArray tempArray = new JSONArray();
                        for (int i = 0; i<dataList.length(); i++) {
                            tempArray.put(dataList.optJSONObject(i));
                        }
                        for (int i = 0; i<tempArray.length(); i++) {
                            JSONObject tempObj = tempArray.optJSONObject(i);
                            if (newDataList != null) {
                                for (int j = 0; j < newDataList.length(); j++) {
                                    JSONObject jsonObj = newDataList.optJSONObject(j);
                                    if (tempObj.optString("month").equals(jsonObj.optString("month"))) {
                                        for (int k = 0; k < jsonObj.optJSONArray("orders").length(); k++) {
                                            if (dataList.optJSONObject(i).optJSONArray("orders").length()==
                                                    tempObj.optJSONArray("orders").length()) {
                                                dataList.optJSONObject(i).optJSONArray("orders").
                                                        put(jsonObj.optJSONArray("orders").optJSONObject(k));
                                            }

                                        }
                                    } else {
                                        // This branch runs for every existing group with a
                                        // different month, so the month is added only if no group
                                        // in dataList has it yet.
                                        boolean monthShown = false;
                                        for (int k = 0; k < dataList.length(); k++) {
                                            if (dataList.optJSONObject(k).optString("month").equals(jsonObj.optString("month"))){
                                                monthShown = true;
                                            }
                                        }
                                        if (!monthShown) {
                                            dataList.put(jsonObj);
                                        }

                                    }
                                }
                            }

                        }

                        if(pageSize == 20){
                            pageNum++;
                            listView.setRemoreable(true);
                        }else{
                            listView.setRemoreable(false);
                        }
                        ((TextView)headerView.findViewById(R.id.head_peyment_price)).setText("$"+contentObject.optString("total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab1_price_tv)).setText("$"+contentObject.optString("notice_total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab2_price_tv)).setText("$"+contentObject.optString("school_service_total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab3_price_tv)).setText("$"+contentObject.optString("b2c_total_amount"));
                        recordAdapter.setData(dataList);
                    } else {
                        // Refresh replaces all rows with the new page.
                        dataList = CommonUtils.mergeJsonArrays(null, newDataList);
                        if(pageSize == 20){
                            pageNum++;
                            listView.setRemoreable(true);
                        }else{
                            listView.setRemoreable(false);
                        }
                        ((TextView)headerView.findViewById(R.id.head_peyment_price)).setText("$"+contentObject.optString("total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab1_price_tv)).setText("$"+contentObject.optString("notice_total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab2_price_tv)).setText("$"+contentObject.optString("school_service_total_amount"));
                        ((TextView)headerView.findViewById(R.id.tab3_price_tv)).setText("$"+contentObject.optString("b2c_total_amount"));
                        recordAdapter.setData(dataList);
                    }
                    // An empty reply shows the empty layout and drops the header with the totals.
                    if(contentObject.optJSONArray("list")==null||contentObject.optJSONArray("list").length() == 0){
                        emptyLayout.setVisibility(View.VISIBLE);
                        listView.removeHeaderView(headerView);
                    } else {
                        listView.removeHeaderView(headerView);
                        listView.addHeaderView(headerView);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    // The cursor moves to the last order of the last group now shown; an empty
                    // page leaves it unchanged.
                    if (newDataList != null && newDataList.length() > 0) {
                        JSONArray lastOrderList = dataList.optJSONObject(dataList.length() - 1).optJSONArray("orders");
                        lastOrderId = lastOrderList.optJSONObject(lastOrderList.length() - 1).optString("id");
                    }
                }
                break;
            // Pending and service lists share this branch; a null reply returns without changing
            // the list.
            case TaskType_Pay_Query:
            case TaskType_Order_List:
                if (contentObject == null) {
                    return;
                }
                if(contentObject.optJSONArray("list")==null||contentObject.optJSONArray("list").length() == 0){
                    emptyLayout.setVisibility(View.VISIBLE);
                    headerView.findViewById(R.id.total_tip_layout).setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.total_tip_layout).setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                final JSONArray adverts = contentObject.optJSONArray("advertising_list");
                Banner banner = headerView.findViewById(R.id.banner);
                if(adverts == null || adverts.length() == 0){
                    banner.setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.titleView).setVisibility(View.GONE);
                    banner.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
                    // Height keeps a 428:137 ratio to the screen width with integer division; for
                    // example a 1080 px screen gives 1080*137/428 = 345 px.
                    params.height = (activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 137) / 428;
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    banner.setLayoutParams(params);
                    //设置 Banner 是否自动轮播
                    banner.setAutoPlay(true);
                    //设置 Banner 切换时间间隔
                    banner.setDelayTime(5000);
                    //设置指示器的位置
                    banner.setIndicatorGravity(0);
                    //设置图片加载器，Banner 会把图⽚的加载过程转交给 BannerImageLoader 中的displayImage()
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            if(CalberioApp.isActivityDead(activity)){
                                return;
                            }
                            Glide.with(activity).load((String)path).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(imageView);
                        }
                    });
                    // Images come from each advert's bannerImage and the titles stay empty; a
                    // click passes the advert at that position to CommonEventUtil.
                    List<String> images = new ArrayList<String>();
                    ArrayList<String> titles = new ArrayList<>();
                    for(int i=0; i<adverts.length();i++){
                        images.add(adverts.optJSONObject(i).optString("bannerImage"));
                    }
                    banner.setImages(images);
                    banner.setBannerTitles(titles); //标题
                    banner.start(); //设置完毕调用
                    //设置图片点击事件
                    banner.setOnBannerListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            CommonEventUtil.handleDataClick(adverts.optJSONObject(position), activity, true);
                        }
                    });

                }

                // Load more merges the page into dataList and keeps load-more on while the merged
                // count is below total; with total 25, a second page of 5 after 20 reaches 25 and
                // turns it off. Header totals are written only on refresh.
                if (!isRefreshing) {
                    JSONArray newDataList = contentObject.optJSONArray("list");
                    dataList = CommonUtils.mergeJsonArrays(dataList, newDataList);
                    if(dataList!=null&&dataList.length() < contentObject.optInt("total")){
                        pageNum++;
                        listView.setRemoreable(true);
                    }else{
                        listView.setRemoreable(false);
                    }
                    paymentAdapter.setData(dataList);
                } else {
                    JSONArray newDataList = contentObject.optJSONArray("list");
                    dataList = CommonUtils.mergeJsonArrays(null, newDataList);
                    // Here the page alone is compared with total, which equals the merged count
                    // because the old rows were dropped; with total 25, a first page of 20 turns
                    // load-more on.
                    if(newDataList!=null && newDataList.length() < contentObject.optInt("total")){
                        pageNum++;
                        listView.setRemoreable(true);
                    }else{
                        listView.setRemoreable(false);
                    }
                    ((TextView)headerView.findViewById(R.id.head_peyment_price)).setText("$"+contentObject.optString("total_amount"));
                    ((TextView)headerView.findViewById(R.id.tab1_price_tv)).setText("$"+contentObject.optString("notice_total_amount"));
                    ((TextView)headerView.findViewById(R.id.tab2_price_tv)).setText("$"+contentObject.optString("school_service_total_amount"));
                    ((TextView)headerView.findViewById(R.id.tab3_price_tv)).setText("$"+contentObject.optString("b2c_total_amount"));
                    paymentAdapter.setData(dataList);
                }
                // With isShowFromIntent set, the first list reply starts the payment chain for the
                // intent's order without a tap.
                resolveOrderId();
                if (isShowFromIntent) {
                    loadingDialog2.show();
                    requestOrderAmountById();
                }
                break;
            // Stores the channels and the first channel's cards, settles orderId, then asks for
            // lock-coupon data. An empty channel list ends the chain with a message.
            case TaskType_Pay_Channel:
                if (contentObject == null) {
                    loadingDialog2.dismiss();
                    return;
                }
                showChargeHint = contentObject.optInt("show_charge_hint");
                if(contentObject.optJSONArray("list")==null || contentObject.optJSONArray("list").length() == 0){
                    showMsgDialog(getString(R.string.payment_channel_failed), null, null);
                    loadingDialog2.dismiss();
                } else {
                    payChannels = contentObject.optJSONArray("list");
                    // Cards are read from the first channel's cardlist only; it is null when that
                    // channel has none.
                    cardList = payChannels.optJSONObject(0).optJSONArray("cardlist");
                    if (isShowFromIntent) {
                        // The intent's order_id wins and an empty one falls back to the first row;
                        // the flag is cleared so this happens only once.
                        orderId = activity.getIntent().getStringExtra("order_id");
                        if (dataList != null && dataList.length() > 0 && TextUtils.isEmpty(orderId)) {
                            orderId = dataList.optJSONObject(0).optString("id");
                        }
                        isShowFromIntent = false;
                    } else if (dataList != null && dataList.optJSONObject(selectedPosition) != null) {
                        orderId = dataList.optJSONObject(selectedPosition).optString("id");
                    }
                    requestPayChannels(orderId);
                }
                break;
             // Last step of the chain. Coupon data from the lock-coupon reply is merged into this
             // reply object, and only status 2 opens PayDetailFragment; any other status reloads
             // the list instead.
             case TaskType_Order_Amount:
                loadingDialog2.dismiss();
                     orderAmountInfo = contentObject;
                     if (lockCouponInfo != null) {
                         try {
                             orderAmountInfo.put("coupon_list", lockCouponInfo.optJSONArray("coupon_list"));
                             orderAmountInfo.put("lock_coupon", lockCouponInfo.optJSONObject("lock_coupon"));
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }
                     if(orderAmountInfo.optInt("status") == 2){
                         // cardList is null when the first channel listed no cards, so an empty
                         // array is passed then.
                         PayDetailFragment paymentDialog = PayDetailFragment.newInstance(orderAmountInfo, cardList == null ? new JSONArray() : cardList, payChannels, isSpecialPay, isCardPay, showChargeHint);
                         paymentDialog.setResultListener(this);
                         paymentDialog.show(getChildFragmentManager(), "payDetailFragment");
                         if(channelInfo != null) {
                             RequestParams.getInstance(activity).saveChannel(channelInfo);
                         }
                         activity.getIntent().getBooleanExtra("is_show", false);
                         // Writes is_show false into the activity's intent, so a fragment created
                         // later from that intent does not reopen payment.
                         activity.getIntent().putExtra("is_show", false);
                     } else {
                         listView.refresh();
                     }
                break;
            // Chooses the channel or card to preselect and requests the order amount with it.
            // Without a locked coupon, the channel saved in RequestParams is matched against this
            // order's channels and cards, falling back to the first card or first channel; with
            // one, the coupon's pay_type decides.
            case TaskType_OrderLockCoupon:
                 if (contentObject == null || contentObject.optJSONObject("lock_coupon") == null) {
                     lockCouponInfo = null;
                     // Nothing saved: prefer the first card when the first channel lists any, else
                     // use the first channel.
                     if (RequestParams.getInstance(activity).loadChannel() == null) {
                         if (cardList != null && cardList.length() > 0) {
                             try {
                                 cardList.optJSONObject(0).put("isCheck", 1);
                                 isSpecialPay = true;
                                 isCardPay = true;
                                 requestOrderAmountWithPayType(orderId, payChannels.optJSONObject(0).optString("code"));
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         } else {
                             try {
                                 isSpecialPay = needsChargeHint(payChannels.optJSONObject(0));
                                 isCardPay = false;
                                 payChannels.optJSONObject(0).put("isCheck", 1);
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                             requestOrderAmountWithPayType(orderId, payChannels.optJSONObject(0).optString("code"));
                         }
                     } else {
                         JSONObject payChannel = RequestParams.getInstance(activity).loadChannel();
                         int flag =0;
                         int index =0;
                         // Saved card: find the card with the same cardid, the last match winning,
                         // or fall back to the first card. Card payments request with the fixed
                         // code "01".
                         if (payChannel.optInt("isCard")==1){
                             // The order offers no cards this time, so the first channel is used
                             // instead.
                             if (cardList == null || cardList.length()==0){
                                 try {
                                     isSpecialPay = needsChargeHint(payChannels.optJSONObject(0));
                                     isCardPay = false;
                                     payChannels.optJSONObject(0).put("isCheck", 1);
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 requestOrderAmountWithPayType(orderId, payChannels.optJSONObject(0).optString("code"));
                             }else {
                                 for (int i = 0; i < cardList.length(); i++) {
                                     if (payChannel.optString("cardid").equals(cardList.optJSONObject(i).optString("cardid"))) {
                                         flag = 1;
                                         index = i;
                                     }
                                 }
                                 if (flag == 1) {
                                     try {
                                         isSpecialPay = true;
                                         isCardPay = true;
                                         cardList.optJSONObject(index).put("isCheck", 1);
                                         requestOrderAmountWithPayType(orderId, "01");
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                     }
                                 } else {
                                     try {
                                         isSpecialPay = true;
                                         isCardPay = true;
                                         cardList.optJSONObject(0).put("isCheck", 1);
                                         requestOrderAmountWithPayType(orderId, "01");
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                         } else {
                             boolean isExistPay = false;
                             int paypos = 0;
                             // Saved channel: look for the same code among this order's channels,
                             // the last match winning, and fall back to the first channel when it
                             // is absent.
                             for (int i = 0; i < payChannels.length(); i++) {
                                 if (payChannel.optString("code").equals(payChannels.optJSONObject(i).optString("code"))) {
                                     isExistPay = true;
                                     paypos = i;
                                 }
                             }
                             if (isExistPay) {
                                 try {
                                     isSpecialPay = needsChargeHint(payChannel);
                                     isCardPay = false;
                                     payChannels.optJSONObject(paypos).put("isCheck", 1);
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 requestOrderAmountWithPayType(orderId, payChannels.optJSONObject(paypos).optString("code"));
                             } else {
                                 try {
                                     isSpecialPay = needsChargeHint(payChannels.optJSONObject(0));
                                     isCardPay = false;
                                     payChannels.optJSONObject(0).put("isCheck", 1);
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 requestOrderAmountWithPayType(orderId, payChannels.optJSONObject(0).optString("code"));
                             }
                         }
                     }
                    // Return rather than break, so the locked-coupon path below is skipped.
                    return;
                 }
                // Locked coupon: channels whose code equals its pay_type are marked, and the
                // amount is asked for with that pay_type and the coupon id. lockCouponInfo is kept
                // for the Order_Amount branch to merge.
                isSpecialPay = true;
                isCardPay = false;
                 JSONObject lockCoupon = contentObject.optJSONObject("lock_coupon");
                 JSONArray couponList = contentObject.optJSONArray("coupon_list");
                if (payChannels != null){
                    for (int i=0; i<payChannels.length();i++){
                        if (payChannels.optJSONObject(i).optString("code").equals(lockCoupon.optString("pay_type"))){
                            try {
                                payChannels.optJSONObject(i).put("isCheck", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                lockCouponInfo = contentObject;
                 HashMap<String, Object> params = RequestParams.orderAmountParams(orderId,
                         lockCoupon.optString("pay_type"), lockCoupon.optString("id"));
                RequestParams.getInstance(activity).startTask(params, PaymentFragment.this);

                break;
            // After receipt confirmation the list reloads and the comment screen opens for the
            // order saved by the action listener.
            case TaskType_Set_Complete_State:
                loadingDialog2.dismiss();
                listView.refresh();
                Intent intent = new Intent(activity, CommentListActivity.class);
                intent.putExtra("dataType", dataType);
                intent.putExtra("orderNumber", orderNumber);
                startActivity(intent);

                break;
            // Years arrive on the first resume in record mode; initTimeFilter puts the current
            // year into selectedYear before the refresh, so the first page is for that year. A
            // null reply leaves selectedYear empty, so the next onResume asks again.
            case TaskType_Get_Current_School_Year:
                loadingDialog2.dismiss();
                if (contentObject != null) {
                    yearsList = contentObject.optJSONArray("years_list");
                    initTimeFilter();
                    listView.refresh();
                  }
                break;
        }
    }

    /**
     * Paid outcome: after logging, the confirm dialog can move the pager to another page.
     */
    @Override
    public void onPaySuccess(String orderNo, int isPay, String msg, String amt) {
        trackCheckoutEvents();
        showPayConfirmDialog(orderNo, isPay, msg, amt);
    }
    public void requestPayConfig() {
        HashMap<String, Object> params = RequestParams.cardListParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }
    @Override
    public void onPayDone(String orderNo) {
        trackCheckoutEvents();
        showPaySuccessDialog(orderNo);
    }

    /**
     * Waiting outcome: shows the message, and confirming it reloads the list.
     */
    @Override
    public void onPayWaiting(String msg) {
        trackCheckoutEvents();
        showMsgDialog(msg, new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                listView.refresh();
            }
        }, null);
    }

    /**
     * Inflates rootView and builds the header and list here, before any request runs. paymentType
     * falls back to Type_Pending when setPaymentType was not called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_payment, null);
        emptyLayout = rootView.findViewById(R.id.null_layout);
        emptyTipView = rootView.findViewById(R.id.null_tip);
        if(paymentType==null)
            paymentType = PaymentType.Type_Pending;
        if (paymentType == PaymentType.Type_Pending){
            ((BaseActivity)activity).trackEvent("", "", "enter_calberio_pay_unpaidbill", "");
            // Only pending and service modes read is_show; record mode never starts payment from
            // the intent.
            isShowFromIntent = activity.getIntent().getBooleanExtra("is_show", false);
            listType = "1";
            emptyTipView.setText(R.string.payment_no_waitings);
        }else if (paymentType == PaymentType.Type_Record){
            ((BaseActivity)activity).trackEvent("", "", "enter_calberio_pay_paymentrecords", "");
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            listType = "2";
            emptyTipView.setText(R.string.payment_no_records);

        }else{
            ((BaseActivity)activity).trackEvent("", "", "enter_calberio_pay_serviceorder", "");
            isShowFromIntent = activity.getIntent().getBooleanExtra("is_show", false);
            emptyTipView.setText(R.string.payment_no_waitings);
        }

        // The loading dialog can be cancelled with Back but not by touching outside it.
        loadingDialog2 = new LoadingDialog(activity);
        loadingDialog2.setCancelable(true);
        loadingDialog2.setCanceledOnTouchOutside(false);
        // Header first, since initListView attaches or reads it.
        initHeader();
        initListView();
    }
    /**
     * Record mode without a year asks for school years first, and that reply does the refresh;
     * every other case refreshes at once. User info is reloaded on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (paymentType == PaymentType.Type_Record && TextUtils.isEmpty(selectedYear)) {
            requestCurrentSchoolYear();
        } else {
            listView.refresh();
        }
        loginInfo = RequestParams.getInstance(activity).loadUserInfo();
        userInfo = loginInfo.optJSONObject("user");
    }

    /**
     * The page reloads each time it becomes visible; this can be called before onCreate, hence the
     * null check on listView. Pending and service pages may also show a notice, record pages
     * never.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (listView != null) {
                listView.refresh();
            }
            if (paymentType == PaymentType.Type_Pending){
                showNoticeDialog(7);
            }
            if (paymentType == PaymentType.Type_Service){
                showNoticeDialog(8);
            }
        }
    }

    /**
     * Takes full effect only before onCreate, which builds the header, adapter and listType for
     * the mode then in place.
     */
    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }
    /**
     * Posts the notice 500 ms later and skips it if activity is null by then.
     */
    public void showNoticeDialog(int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity == null) {
                    return;
                }
                AdvertiseDialog advertiseDialog = new AdvertiseDialog(activity, position);
                advertiseDialog.showAdIfNeeded();
            }
        }, 500);
    }
    private TextView timeTextView;
    private View timeLine;
    private LinearLayout timeLayout;
    /**
     * Reveals the year row, opens the picker on tap, and selects the entry whose status is 1. With
     * several such entries the last wins; with none, selectedYear keeps its value.
     */
    private void initTimeFilter() {
        timeLayout = rootView.findViewById(R.id.time_layout);
        timeTextView  = rootView.findViewById(R.id.time_tv);
        timeLine = rootView.findViewById(R.id.time_line);
        timeLayout.setVisibility(View.VISIBLE);
        timeLine.setVisibility(View.VISIBLE);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearPicker();
            }
        });
        if (yearsList!=null && yearsList.length()>0){
            for (int i=0; i<yearsList.length();i++){
                if (yearsList.optJSONObject(i).optInt("status")==1){
                    timeTextView.setText(yearsList.optJSONObject(i).optString("year_name"));
                    selectedYear = yearsList.optJSONObject(i).optString("year");
                }
            }
        }

    }
    /**
     * Lists yearsList in a drop-down under timeLine. A pick updates the label and selectedYear and
     * refreshes, which restarts at page 1 with the cursor at "0".
     */
    public void showYearPicker() {
        View view = (LinearLayout) View.inflate(activity,
                R.layout.function_payment_time_list, null);
        ListView timeListView = (ListView) view.findViewById(R.id.listview);
        timeListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return yearsList == null ? 0 : yearsList.length();
            }
            @Override
            public Object getItem(int position) {
                return null;
            }
            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows handed back by the ListView are reused; a new one is inflated only when
                // none is given.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.item_choose_record_time, null);
                }
                 // This local shadows the field timeTextView; the click listener below writes the
                 // field's label, not this row's.
                 TextView timeTextView = (TextView) convertView
                        .findViewById(R.id.time_tv);

                 timeTextView.setText(yearsList.optJSONObject(position).optString("year_name"));
                return convertView;
            }
        });
        final DropDownPopup popup = new DropDownPopup(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(timeLine);

        timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                timeTextView.setText(yearsList.optJSONObject(position).optString("year_name"));
                selectedYear = yearsList.optJSONObject(position).optString("year");
                listView.refresh();
                popup.dismiss();
            }
        });
    }
}
