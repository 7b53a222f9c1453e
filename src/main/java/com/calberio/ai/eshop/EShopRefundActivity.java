/*
 * A refund request form for one order, which arrives as two JSON strings in the "data" and
 * "detail" intent extras. loadOrderDetail fills the contact fields from the detail's user_address
 * and fills the order header and status label from the order data. The refund reason is chosen in
 * ChooseReasonActivity and comes back through onActivityResult, which stores its code in
 * reasonCode. submitRefund checks the required inputs, asks for confirmation, and then sends the
 * request. onResult2 either shows the error or, after a success message, returns RESULT_OK and
 * closes. orderData and reasonCode are the state shared by these steps.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EShopRefundActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code for the reason picker; onActivityResult matches it to read back the chosen
     * reason.
     */
    private static final int REQUEST_CODE_REASON = 101;

    private TextView changeReasonTv;
    private EditText refundReasonEd;
    private EditText contactEd;
    private EditText phoneEd;
    private EditText emailEd;
    private EditText remarkEd;

    private TextView refundBtn;

    /**
     * Parsed from the "data" extra; it supplies the header, status, tradeno and items used by
     * submitRefund.
     */
    private JSONObject orderData;
    /**
     * Parsed from the "detail" extra; it is used only to prefill the contact fields.
     */
    private JSONObject detailData;

    /**
     * Set only from the reason picker's result, so it stays null until a reason is chosen, and
     * submitRefund refuses to send while it is empty.
     */
    private String reasonCode;

    private void initView() {
        ((TextView)findViewById(R.id.navbar_top_title)).setText(R.string.eshop_refund_app);

        findViewById(R.id.btn_left).setOnClickListener(this);

        changeReasonTv = findViewById(R.id.change_reason_tv);
        changeReasonTv.setOnClickListener(this);

        refundReasonEd = findViewById(R.id.refund_reason_ed);

        contactEd = findViewById(R.id.contact_ed);
        phoneEd = findViewById(R.id.phone_ed);
        emailEd = findViewById(R.id.email_ed);

        remarkEd = findViewById(R.id.remark_ed);

        refundBtn = findViewById(R.id.refund_btn);
        refundBtn.setOnClickListener(this);

    }

    private void loadOrderDetail() {
        try {
            // Both extras are parsed in one try block, so a JSONException on "data" also skips
            // parsing "detail", and that field stays null.
            orderData = new JSONObject(getIntent().getStringExtra("data"));
            detailData = new JSONObject(getIntent().getStringExtra("detail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(detailData!=null){
            // Name, phone and email are all read from the nested user_address object and can still
            // be edited before submitting.
            contactEd.setText(detailData.optJSONObject("user_address").optString("name"));
            phoneEd.setText(detailData.optJSONObject("user_address").optString("phone"));
            emailEd.setText(detailData.optJSONObject("user_address").optString("email"));
        }

        if (orderData != null) {
            ((TextView)this.findViewById(R.id.order_cetent)).setText(orderData.optString("complate_time"));
            ((TextView)this.findViewById(R.id.order_num)).setText("$"+orderData.optString("amount"));
            TextView titleTv = (TextView)this.findViewById(R.id.order_title);
            LinearLayout merchanLl=(LinearLayout)EShopRefundActivity.this.findViewById(R.id.order_merchant_layout);
            TextView merchantTv=(TextView)EShopRefundActivity.this.findViewById(R.id.order_merchant_title);
            ImageView merchantIv=(ImageView)EShopRefundActivity.this.findViewById(R.id.order_merchant_head);
            // A data_type of 3 hides the plain title and shows the merchant row, with the supplier
            // image loaded at a corner radius of 10dp converted to pixels. Any other type shows
            // only the order name as the title.
            int type = orderData.optInt("data_type");
            if (type == 3) {
                titleTv.setVisibility(View.GONE);
                merchanLl.setVisibility(View.VISIBLE);
                merchantTv.setText(orderData.optString("name"));
                ImageLoader2.loadRoundedImage(orderData.optString("supplier_image"),merchantIv, DensityUtils.dpToPx(context,10.0F),R.drawable.bg_default_rounds);
            }else{
                titleTv.setVisibility(View.VISIBLE);
                merchanLl.setVisibility(View.GONE);
                titleTv.setText(orderData.optString("name"));
            }
        }
        // The status string is compared with fixed codes, and since the codes differ, at most one
        // block below runs. Status "3" shows the amount and label in the lighter blue and formats
        // pay_type_name into the payment_pay_with text.
        if(orderData.optString("status").equals("3")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#64A5F4"));
            ((TextView)this.findViewById(R.id.order_statu)).setText(String.format(context.getString(R.string.payment_pay_with),orderData.optString("pay_type_name")));
            ((TextView)this.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#64A5F4"));
        }
        // Only the codes "3", "31" and "32" make the status label visible. The later codes set
        // only its text and color, so its visibility is left as the layout defines it.
        if(orderData.optString("status").equals("31")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText(R.string.payment_process);
            ((TextView)this.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
        }
        if(orderData.optString("status").equals("32")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText("支付失败");
            ((TextView)this.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
        }
        if(orderData.optString("status").equals("4")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
        }
        if(orderData.optString("status").equals("6")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText(context.getString(R.string.payment_expired));
        }
        if(orderData.optString("status").equals("7")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText(R.string.payment_school_process);
        }
        // Codes 5, 51, 52 and 53 use literal text here rather than string resources, so these
        // labels are not localized.
        if(orderData.optString("status").equals("5")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText("退款完成");
        }
        if(orderData.optString("status").equals("51")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText("申請退款");
        }
        if(orderData.optString("status").equals("52")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText("退款通过");
        }
        if(orderData.optString("status").equals("53")){
            ((TextView)this.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
            ((TextView)this.findViewById(R.id.order_statu)).setText("退款不通过");
        }
    }

    private void submitRefund() {
        String tradeno = orderData.optString("tradeno");
        // itemIds becomes the list's toString form; for items with ids "12" and "15" it is "[12,
        // 15]".
        String itemIds;
        JSONArray items = orderData.optJSONArray("items");
        if (items != null) {
            List<String> array = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String id = item.optString("id");
                array.add(id);
            }
            itemIds = array.toString();
        } else {
            // An order without an "items" array sends an empty string for itemIds.
            itemIds = "";
        }

        String reason = reasonCode;
        String name = contactEd.getText().toString();
        String phone = phoneEd.getText().toString();
        String email = emailEd.getText().toString();
        String remark = remarkEd.getText().toString();

        // The checks run in order (reason, then name, then phone), and only the first empty one
        // shows a toast before the method returns. Email and remark may be left empty.
        if (TextUtils.isEmpty(reason)) {
            ToastUtils.showToast(getString(R.string.eshop_change_reason_tip));
            return;
        } else if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(getString(R.string.eshop_input_name));
            return;
        } else if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(getString(R.string.eshop_input_phone));
            return;
        }

        // The request is sent only from the confirm button; cancelling closes the dialog and sends
        // nothing.
        showMessageDialog(getString(R.string.eshop_refund_confirm_tip), new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                // The loading dialog opened here is closed at the start of onResult2.
                showLoading(DIALOG_LOADING);
                HashMap<String, Object> params = RequestParams.refundParams(tradeno, itemIds, reason, name, phone, email, remark);
                RequestParams.getInstance(EShopRefundActivity.this).startTask(params, EShopRefundActivity.this);
            }
        }, new MsgDialog.CancelListener() {
            @Override
            public void onClick() {

            }
        });

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        // The dialog is removed before the branch so that it also closes when the request fails.
        removeDialog(DIALOG_LOADING);
        if (data instanceof Error) {
            Error error = (Error)data;
            showMessageDialog(error.getMessage(), null, null);
        } else {
            JSONObject result = data instanceof JSONObject ? (JSONObject)data : null;
            switch (taskType) {
                case TaskType_Order_Refund: {
                    // Logs a "refund" analytics event with no parameters before the success
                    // message is shown.
                    logFirebaseEvent("refund",new Bundle());
                    showMessageDialog(getString(R.string.eshop_app_success), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            // RESULT_OK is set only after the user acknowledges the success
                            // dialog, which tells the calling screen that the refund was
                            // submitted.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, null);
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the previous reason text and code unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REASON:
                    // "val" is the text shown to the user and "code" is the value sent as the
                    // refund reason; both come from the same result.
                    String val = data.getStringExtra("val");
                    changeReasonTv.setText(val);
                    reasonCode = data.getStringExtra("code");
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.change_reason_tv: {
                Intent intent = new Intent(this, ChooseReasonActivity.class);
                // Type 1 is passed to the picker, which uses it to decide which reason list to
                // show.
                intent.putExtra("type", 1);
                startActivityForResult(intent, REQUEST_CODE_REASON);
            }
                break;
            case R.id.refund_btn: {
                submitRefund();
            }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_refund);

        // initView must run first because loadOrderDetail writes into the fields it looks up.
        initView();
        loadOrderDetail();
    }
}
