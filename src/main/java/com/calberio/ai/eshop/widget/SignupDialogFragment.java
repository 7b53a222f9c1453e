/*
 * Presents a bottom-anchored dialog where the user picks one activity period and ticket
 * quantities, sees a running price, and passes the selection on to a signup submission screen.
 * onCreateDialog builds the window and then calls initViews, which binds views and adapters,
 * followed by initData, which parses the JSON argument and calls bindData. The period and ticket
 * adapters change the shared JSON objects in place through their "isCheck" and "count" keys. After
 * each change they re-run buildSelectionText, updateBuyButton and updateTotal. submitSignup starts
 * SubmitSignupActivity with request code 101, and an OK result or an order-submit task result
 * opens a success dialog whose buttons also dismiss this fragment.
 */
package com.calberio.ai.eshop.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.eshop.SubmitSignupActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.model.ApiTask;
import com.utils.MathUtil;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

/**
 * Of the ApiTask.TaskCallback methods implemented here, only onResult2 does any work, and it
 * reacts to just one task type.
 */
public class SignupDialogFragment extends DialogFragment implements View.OnClickListener, ApiTask.TaskCallback {
    private Window window;

    /**
     * Set to 25dp in pixels by initData; every gradient call repeats it eight times, which gives
     * an x and y radius for each of the four corners.
     */
    private float cornerRadius;

    //region 控件
    private ImageView goodsImg;
    private TextView nameTv;
    private TextView chooseTv;
    private TextView priceTv;
    private NoScrollListView periodListView;
    private NoScrollListView ticketsListView;

    private TextView tipTv;
    private TextView tip2Tv;

    private TextView buyBtn;
    private LoadingDialog loadingDialog;

    private PeriodAdapter periodAdapter;
    private TicketAdapter ticketAdapter;
    //endregion
    //region 变量
    private int ticketLimit;
    /**
     * Stays null when the "data" argument is missing or fails to parse, and every binding step
     * then skips the goods fields.
     */
    private JSONObject goodsData;
    private JSONArray ticketsList;
    /**
     * Taken from goodsData without copying, so an "isCheck" flag written here is also visible
     * through goodsData.
     */
    private JSONArray periodList;

    /**
     * Maps keys of the form "periodId_ticketId" to specification objects, and refreshGoodsList
     * looks entries up by that key.
     */
    private JSONObject specifications;
    /**
     * Holds the specification objects for the checked period; because optJSONObject returns the
     * stored objects, counts put on them stay in specifications and come back when the user
     * switches to another period and back.
     */
    private JSONArray goodsList = new JSONArray();

    /**
     * Updated by updateTotal and read both when submitting and when choosing the payment tab after
     * success.
     */
    private double totalPrice = 0;
    /**
     * buildSelectionText only overwrites these two summaries when it has non-empty text, so an
     * earlier value stays when the new text is empty.
     */
    private String goods_period = "";
    private String goods_tickets = "";

    //endregion


    private static SignupDialogFragment sharedInstance;

    /**
     * Remembers the newest instance in a static field, which onDestroy clears only if it still
     * points to the instance being destroyed; passing null data leaves the "data" key out of the
     * arguments.
     */
    public static SignupDialogFragment newInstance(JSONObject data) {
        sharedInstance = new SignupDialogFragment();
        final Bundle args = new Bundle();
        if (null != data) {
            args.putString("data", data.toString());
        }
        sharedInstance.setArguments(args);
        return sharedInstance;
    }

    /**
     * Has to run after initViews, because bindData writes to the views and adapters that initViews
     * creates.
     */
    private void initData() {
        cornerRadius = DensityUtils.dp2px(getActivity(), 25.0F);
        try{
            String data = getArguments().getString("data");
            if (null != data) {
                goodsData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bindData();
    }

    /**
     * Reads views from the layout that onCreateDialog set as the dialog's content; the loading
     * dialog can be dismissed only from code, not by the user.
     */
    private void initViews(Dialog dialog) {
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        //region 声明变量
        View closeBtn = dialog.findViewById(R.id.close_btn);
        goodsImg = (ImageView) dialog.findViewById(R.id.goods_img);
        nameTv = (TextView) dialog.findViewById(R.id.name_tv);
        chooseTv = (TextView) dialog.findViewById(R.id.choose_tv);
        priceTv = (TextView) dialog.findViewById(R.id.price_tv);

        periodListView = (NoScrollListView) dialog.findViewById(R.id.period_list);
        ticketsListView = (NoScrollListView) dialog.findViewById(R.id.tickets_list);

        periodAdapter = new PeriodAdapter(getActivity());
        ticketAdapter = new TicketAdapter(getActivity());
        periodListView.setAdapter(periodAdapter);
        ticketsListView.setAdapter(ticketAdapter);

        tipTv = (TextView) dialog.findViewById(R.id.tip_tv);
        tip2Tv = (TextView) dialog.findViewById(R.id.tip2_tv);

        buyBtn = (TextView) dialog.findViewById(R.id.buy_btn);
        //endregion
        //region 绑定事件
        closeBtn.setOnClickListener(this);
        buyBtn.setOnClickListener(this);
        //endregion
    }

    //提交报名
    private void submitSignup() {
        // If more than one period were flagged as checked, the last one found wins; bindData and
        // the period click handler keep exactly one flagged whenever the list is not empty.
        String acitivtyId = goodsData.optString("id");
        String periodId = "";
        for (int i = 0; i < periodList.length(); i++) {
            if(periodList.optJSONObject(i).optBoolean("isCheck")) {
                periodId = periodList.optJSONObject(i).optString("id");
            }
        }

        // Includes only specifications with a positive count; for example, counts of 2 and 0 give
        // a single entry with number 2, and specifications_id comes from that specification's own
        // "id".
        JSONArray orderArray = new JSONArray();
        if(null!=goodsList){
            for (int i = 0; i < goodsList.length(); i++) {
                if(goodsList.optJSONObject(i).optInt("count") > 0){
                    JSONObject data = goodsList.optJSONObject(i);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("goods_id", data.optString("goods_id"));
                        obj.put("specifications_id", data.optString("id"));
                        obj.put("number", data.optInt("count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    orderArray.put(obj);
                }
            }
        }

        Intent intent = new Intent(getActivity(), SubmitSignupActivity.class);
        intent.putExtra("acitivtyId", acitivtyId);
        intent.putExtra("periodId", periodId);
        intent.putExtra("orderArray", orderArray.toString());
        intent.putExtra("goods_name", goodsData.optString("title"));
        intent.putExtra("goods_img", goodsData.optString("thumbnail"));
        // The double is turned into text by concatenation, so a total of 240 is sent as "240.0".
        intent.putExtra("goods_price", totalPrice + "");
        intent.putExtra("goods_period", goods_period);
        intent.putExtra("goods_tickets", goods_tickets);
        intent.putExtra("isApprove", goodsData.optInt("audit"));//是否需要审核
        // Request code 101 is the one onActivityResult checks before it opens the success dialog.
        startActivityForResult(intent, 101);
    }

    /**
     * Decides whether buying is allowed: the button is orange and clickable when the total ticket
     * count is between 1 and the checked period's "restriction"; otherwise it turns grey and loses
     * its click listener.
     */
    private void updateBuyButton() {
        if (null == periodList || null == ticketsListView)
        {
            buyBtn.setBackground(DrawableUtils.gradient(new int[]{0xFF9B9B9B, 0xFF646464}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
            return;
        }

        // Stays 0 when no period is checked, and in that case every count is rejected below.
        int restriction = 0;
        for (int i = 0; i < periodList.length(); i++) {
            if(periodList.optJSONObject(i).optBoolean("isCheck")) {
                restriction = periodList.optJSONObject(i).optInt("restriction");
            }
        }


        int ticketCount = 0;
        for (int i = 0; i < goodsList.length(); i++) {
            ticketCount += goodsList.optJSONObject(i).optInt("count");
        }

        // Example: with a restriction of 4, counts of 2 and 3 add up to 5, so the button is
        // disabled; with counts of 2 and 2 it is enabled.
        if(ticketCount == 0 || ticketCount > restriction){
            buyBtn.setBackground(DrawableUtils.gradient(new int[]{0xFF9B9B9B, 0xFF646464}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
            buyBtn.setOnClickListener(null);
        }
        else{
            buyBtn.setBackground(DrawableUtils.gradient(new int[]{0xFFEF9420, 0xFFE88406}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
            buyBtn.setOnClickListener(this);
        }
    }

    /**
     * Fills the dialog from goodsData. When goodsData is null, only the selection text, button
     * state and total run, and they work on the empty goodsList.
     */
    private void bindData() {
        //region 基本属性
        if(null != goodsData){
            nameTv.setText(goodsData.optString("title"));

            specifications = goodsData.optJSONObject("goodsSpecifications");
            periodList = goodsData.optJSONArray("activityPeriodList");
            if(null != periodList){
                //判断有无选中项目
                boolean hasChecked = false;
                for (int i = 0; i < periodList.length(); i++) {
                    if(periodList.optJSONObject(i).optBoolean("isCheck")) {
                        hasChecked = true;
                    }
                }
                //如果没有选中项目，则默认选中第0个
                if(!hasChecked && periodList.length() != 0){
                    try {
                        periodList.optJSONObject(0).put("isCheck", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs even when periodList is null, so the adapter can be handed null.
            periodAdapter.setData(periodList);

            ticketsList = goodsData.optJSONArray("activityTicketsList");
            refreshGoodsList();
        }
        chooseTv.setText(buildSelectionText());
        //endregion

        //是否可购买
        updateBuyButton();

        //region 价格
        updateTotal();
        //endregion
    }
    /**
     * Adds sales_price times count over goodsList using MathUtil, and a missing value counts as 0.
     * Example: 2 × 50.5 plus 1 × 100 gives 201.0, shown as "HK$201.0".
     */
    private void updateTotal(){
        double total = 0;
        for (int i = 0; i < goodsList.length(); i++) {
            JSONObject data = goodsList.optJSONObject(i);
            total = MathUtil.add(total, MathUtil.multiply(data.optDouble("sales_price", 0),data.optDouble( "count", 0)));
        }
        priceTv.setText(new StringBuilder().append("HK$").append(total).toString());
        totalPrice = total;
    }

    /**
     * Builds a second dialog. With audit 0 it offers payment; with any other value it only
     * confirms. Cancelling, closing or confirming also dismisses this fragment.
     */
    private void showSuccessDialog() {
        int audit =  goodsData.optInt("audit");
        //无需审核时提供立即支付，否则提示等待审核
        final Dialog dialog = new Dialog(getActivity(), R.style.AwardDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_singup_success, null);
        ImageView icon_img = (ImageView) v.findViewById(R.id.icon_img);
        TextView title_tv = (TextView) v.findViewById(R.id.title_tv);
        TextView desc_tv = (TextView) v.findViewById(R.id.desc_tv);
        TextView confirm_btn = (TextView) v.findViewById(R.id.confirm_btn);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss();
            }
        });
        if(audit == 0){
            icon_img.setImageResource(R.drawable.icon_singup_success_2);
            title_tv.setText(R.string.signup_dialog_success);
            desc_tv.setText(R.string.signup_dialog_success_tip);
            confirm_btn.setText(R.string.pay_now);
            confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If a PaymentActivity is already open, it is finished together with the
                    // detail and list screens before a new one is started.
                    if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
                        CalberioApp.getInstance().finishActivityByClassName(PaymentActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByClassName( ActivityClassDetailActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByClassName( ActivityListActivity.class.getName());
                    }
                    Intent intent = new Intent(getContext(), PaymentActivity.class);
                    intent.putExtra("isGoods",true);
                    // Chooses tab 2 for a zero total and tab 3 otherwise, and adds is_show only
                    // when the total is not zero.
                    intent.putExtra("currentItem",totalPrice==0?2:3);
                    if(totalPrice!=0){
                        intent.putExtra("is_show",true);
                    }
                    getActivity().startActivity(intent);
                    dialog.dismiss();
                    dismiss();
                }
            });
        }
        else{
            icon_img.setImageResource(R.drawable.icon_singup_success);
            title_tv.setText(R.string.signup_dialog_wait);
            desc_tv.setText(R.string.signup_dialog_wait_tip);
            confirm_btn.setText(R.string.confirm);
            confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    dismiss();
                }
            });
        }
        v.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dismiss();
            }
        });
        LinearLayout content_layout = (LinearLayout) v.findViewById(R.id.content_layout);


        confirm_btn.setBackground(DrawableUtils.gradient(new int[]{0xFFEF9420, 0xFFE88406}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}));

        content_layout.setBackground(DrawableUtils.roundRect(getActivity(), Color.parseColor("#f5f5f7"), 4));

        dialog.setContentView(v);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // buy_btn only reaches this point while updateBuyButton has left the listener attached,
        // which means the count is allowed.
        int id = v.getId();

        if (id == R.id.close_btn) {
            dismiss();
        } else if (id == R.id.buy_btn) {
            submitSignup();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_signup_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = DensityUtils.dp2px(getActivity(),470);
        window.setAttributes(wlp);
        initViews(dialog);
        initData();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                window.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // Also closes a loading dialog that is still showing, so it does not stay up after this
        // fragment stops.
        window.setWindowAnimations(R.style.AnimBottomNone);
        if(null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The identity check stops a newer instance made by newInstance from being cleared by an
        // older one.
        super.onDestroy();
        if (sharedInstance == this) {
            sharedInstance = null;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }


    //选段事件
    private class PeriodAdapter extends BaseAdapter{

        public PeriodAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView == null)
                convertView= LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_actiivtyperiod_list, null);

            final JSONObject data = dataArray.optJSONObject(position);
            TextView name_tv = (TextView) convertView
                    .findViewById(R.id.name_tv);
            name_tv.setText(data.optString("name"));
            if(data.optBoolean("isCheck"))
            {
                ticketLimit = data.optInt("restriction");

                tipTv.setText(String.format(getString(R.string.signup_ticket_tip), data.optString("restriction")));
                // The second tip is shown only when the limit is 10 or lower.
                if(data.optInt("restriction") <= 10){
                    tip2Tv.setVisibility(View.VISIBLE);
                }
                else{
                    tip2Tv.setVisibility(View.GONE);
                }

                int color = Color.parseColor("#eca95e");
                name_tv.setTextColor(color);

                Drawable drawable = DrawableUtils.strokeRoundRect(getActivity(),
                        2, Color.parseColor("#fff6e1"), color, 1);
                name_tv.setBackground(drawable);
            }
            else
            {
                name_tv.setTextColor(Color.parseColor("#646464"));
                Drawable drawable = DrawableUtils.strokeRoundRect(getActivity(),
                        2, Color.parseColor("#ededed"), 0, 1);
                name_tv.setBackground(drawable);
            }

            // On a click, only this row is flagged as checked; the ticket list is then rebuilt for
            // the new period before the text, button and total are worked out again.
            name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        //修改数据
                        for (int i = 0; i <dataArray.length(); i++) {
                            if(position == i){
                                try {dataArray.optJSONObject(i).put("isCheck", true);} catch (JSONException e) {e.printStackTrace();}
                            } else {
                                try {dataArray.optJSONObject(i).put("isCheck", false);} catch (JSONException e) {e.printStackTrace();}
                            }
                        }
                        notifyDataSetChanged();
                        refreshGoodsList();
                        chooseTv.setText(buildSelectionText());
                        updateBuyButton();
                        updateTotal();
                }
            });
            return convertView;
        }
    }

    //票种数量
    private class TicketAdapter extends BaseAdapter{

        public TicketAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView == null)
                convertView= LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_activitytickets_list, null);

            TextView count_tv = (TextView) convertView
                    .findViewById(R.id.count_tv);
            TextView name_tv = (TextView) convertView
                    .findViewById(R.id.name_tv);
            ImageView less_btn = (ImageView) convertView.findViewById(R.id.less_btn);
            ImageView add_btn = (ImageView) convertView.findViewById(R.id.add_btn);

            final JSONObject data = dataArray.optJSONObject(position);

            count_tv.setText(data.optInt("count")+"");
            name_tv.setText(data.optString("name"));
            less_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Does nothing at 0, so a count never goes negative.
                    int count = data.optInt("count");
                    if(count ==0 ){
                        return;
                    }
                    //修改数据
                    try {
                        count--;
                        dataArray.optJSONObject(position).put("count", count);} catch (JSONException e) {e.printStackTrace();}
                    notifyDataSetChanged();
                    chooseTv.setText(buildSelectionText());
                    updateBuyButton();
                    updateTotal();
                }
            });
            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds up the counts of all rows, not just this one, and compares the sum with
                    // ticketLimit; for example, with a limit of 4 and counts of 3 and 1, the press
                    // is ignored.
                    int count = 0;
                    for (int i = 0; i < dataArray.length(); i++) {
                        count += dataArray.optJSONObject(i).optInt("count");
                    }
                    if(count >= ticketLimit){
                        return;
                    }

                    count = data.optInt("count");
                    //修改数据
                    try {
                        count++;
                        dataArray.optJSONObject(position).put("count", count);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                    chooseTv.setText(buildSelectionText());
                    updateBuyButton();
                    updateTotal();
                }
            });
            return convertView;
        }
    }

    /*
    * 更新列表
    * */
    public void refreshGoodsList() {
        String active = "";
        for (int i = 0; null != periodList && i < periodList.length(); i++) {
            if(periodList.optJSONObject(i).optBoolean("isCheck")) {
                active = periodList.optJSONObject(i).optString("id");
            }
        }

        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; null != ticketsList && i < ticketsList.length(); i++) {
            keys.add(active+"_"+ticketsList.optJSONObject(i).optString("id"));
        }

        // A new array is created, but the specification objects inside it are shared, so counts
        // set earlier for this period come back.
        goodsList = new JSONArray();
        for (int i = 0; i < keys.size(); i++) {
            if(null != specifications && specifications.has(keys.get(i))){
                goodsList.put(specifications.optJSONObject(keys.get(i)) );
            }
        }

        //初始化count属性
        if(null != goodsList){
            for (int i = 0; i < goodsList.length(); i++) {
                // A count is set only when missing, so an existing value is kept across rebuilds.
                if(!goodsList.optJSONObject(i).has("count")){
                    try {
                        goodsList.optJSONObject(i).put("count", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        ticketAdapter.setData(goodsList);
    }

    /*
    * 生成已选的描述，用于下单
    * */
    private String buildSelectionText() {
        String selectionText = "";
        if(periodList != null){
            for (int i = 0; i < periodList.length(); i++) {
                JSONObject data = periodList.optJSONObject(i);
                if(data.optBoolean("isCheck")) {
                    selectionText += data.optString("name")+":";
                }
            }
        }
        if(!TextUtils.isEmpty(selectionText)){
            // Drops the trailing ":" after the period name.
            goods_period = selectionText.substring(0, selectionText.length()-1);
        }

        String goods_tickets_tmp = "";
        if(null != goodsList){
            for (int i = 0; i < goodsList.length(); i++) {
                JSONObject data = goodsList.optJSONObject(i);
                if(data.optInt("count") != 0){
                    goods_tickets_tmp +=data.optString("name")+"*"+ data.optString("count")+"、";
                    selectionText += data.optString("name")+"x"+data.optString("count")+"、";
                }
            }
        }
        // With no period and no ticket counts, an empty string is returned without the label
        // prefix.
        if(TextUtils.isEmpty(selectionText)){
            return selectionText;
        }
        if(!TextUtils.isEmpty(goods_tickets_tmp)){
            goods_tickets = goods_tickets_tmp.substring(0, goods_tickets_tmp.length()-1);
        }

        // Removes the last character, which is either the trailing ticket separator or, when no
        // tickets are counted, the ":" after the period.
        return getString(R.string.eshop_choosed)+selectionText.substring(0, selectionText.length()-1);
    }




    /**
     * description：显示非正常提示的对话框，可以只传一个内容参数，点击事件可选
     *
     * @param text
     * @param onClickListener
     * @param onCancelListener
     */
    protected void showMessage(String text, MsgDialog.ConfirmListener onClickListener, final MsgDialog.CancelListener onCancelListener) {
        try {
            MsgDialog msgDialog = new MsgDialog(getActivity(), null, null, text);
            if (null != onClickListener) {
                msgDialog.setConfirmListener(onClickListener);
            }
            if (null != onCancelListener) {
                msgDialog.setCancelListener(onCancelListener);
            }
            msgDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

    }

    @Override
    public void onStart2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType taskType, int bytesWritten, int totalSize) {

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        if(null == getActivity()){
            return;
        }

        // An Error result closes the loading dialog and shows its message, whatever the task type.
        if (result instanceof Error) {
            loadingDialog.dismiss();
            String errorStr = ((Error) result).getMessage();
            showMessage(errorStr, null, null);
            return;
        }

        JSONObject jsonResult = null;
        if (result instanceof JSONObject) {
            jsonResult = (JSONObject) result;
        }

        // Only TaskType_OrderActivitySubmit is handled; other task types are ignored after the
        // Error check.
        switch (taskType) {
            case TaskType_OrderActivitySubmit:
                loadingDialog.dismiss();
                showSuccessDialog();
                break;
        }
    }

    @Override
    public void onCancel2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if(Activity.RESULT_OK == resultCode && requestCode == 101){
            showSuccessDialog();
        }
    }
}
