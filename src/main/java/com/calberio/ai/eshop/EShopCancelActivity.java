/*
 * Lets the user cancel an order passed in as a JSON string extra named "data". onCreate wires the
 * views, then populateOrder fills the order card from that JSON. Tapping the reason row opens
 * ChooseReasonActivity, and its result supplies the reason label and code. The cancel button asks
 * for confirmation, then sends an orderCancelParams request with this activity as the callback.
 * onResult2 hides the loading dialog, records an analytics event and shows a success dialog.
 * Confirming it returns RESULT_OK and finishes. orderData and reasonCode carry state between these
 * steps, and reasonCode stays null until a reason is picked.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EShopCancelActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Matches the ChooseReasonActivity result in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_REASON = 101;
    /**
     * Parsed once in populateOrder, then read by submitCancel and onResult2.
     */
    private JSONObject orderData;
    private TextView cancelBtn;
    private TextView changeReasonTv;
    /**
     * Set only from the picker result, and sent as the cancel reason.
     */
    private String reasonCode;
    private EditText cancelReasonEd, remarkEd;

    private void initView() {
        TextView title = (TextView) findViewById(R.id.navbar_top_title);
        title.setText(R.string.eshop_order_cancel);
        findViewById(R.id.btn_left).setOnClickListener(this);
        changeReasonTv = findViewById(R.id.change_reason_tv);
        changeReasonTv.setOnClickListener(this);
        cancelReasonEd = findViewById(R.id.cancel_reason_ed);
        remarkEd = findViewById(R.id.remark_ed);
        cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
    }

    private void populateOrder() {
        try {
            // On a JSONException the trace is printed and orderData stays null, so the card below
            // is left unfilled.
            orderData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (orderData != null) {
            TextView orderTitle = (TextView) findViewById(R.id.order_title);
            LinearLayout merchantLayout = (LinearLayout) findViewById(R.id.order_merchant_layout);
            TextView merchantTitle = (TextView) findViewById(R.id.order_merchant_title);
            ImageView merchantHead = (ImageView) findViewById(R.id.order_merchant_head);
            // Data type 3 shows a merchant header with a rounded image (10 dp corners). Tapping it
            // opens MerchantIndexActivity for that supplier. Every other type shows a plain title
            // instead.
            if (orderData.optInt("data_type") == 3) {
                orderTitle.setVisibility(View.GONE);
                merchantLayout.setVisibility(View.VISIBLE);
                merchantTitle.setText(orderData.optString("name"));
                ImageLoader2.loadRoundedImage(orderData.optString("supplier_image"),
                        merchantHead, DensityUtils.dp2px(context, 10.0F), R.drawable.bg_default_rounds);
                merchantLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", orderData.optString("supplier_name"));
                        intent.putExtra("merchants_code", orderData.optString("merchants_code"));
                        context.startActivity(intent);
                    }
                });
            } else {
                orderTitle.setVisibility(View.VISIBLE);
                merchantLayout.setVisibility(View.GONE);
                orderTitle.setText(orderData.optString("name"));
            }
            TextView orderContent = (TextView) findViewById(R.id.order_cetent);
            orderContent.setText(orderData.optString("expiration_date"));
            TextView order_num = (TextView) findViewById(R.id.order_num);
            TextView order_label = (TextView) findViewById(R.id.order_lable);
            // The raw amount string gets a dollar sign, so "12.50" shows as "$12.50".
            order_num.setText("$" + orderData.optString("amount"));
            // Statuses 1, 7 and 10 share the grey colour pair and differ only in label text. Any
            // other status gets the green pair and the plain payment label. The amount takes the
            // top corners and the label the bottom corners, radius 5, so together they form one
            // rounded block.
            if (orderData.optInt("status") == 1) {
                order_num.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#A3B5CD"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.TOP_ALL)));
                order_label.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#B5C6D7"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                order_label.setText(R.string.payment_approved);
            } else if (orderData.optInt("status") == 7) {
                order_num.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#A3B5CD"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.TOP_ALL)));
                order_label.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#B5C6D7"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                order_label.setText(R.string.payment_school_process);
            } else if (orderData.optInt("status") == 10) {
                order_num.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#A3B5CD"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.TOP_ALL)));
                order_label.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#B5C6D7"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                order_label.setText(R.string.payment_no_charge);
            } else {
                order_num.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#75A714"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.TOP_ALL)));
                order_label.setBackground(DrawableUtils.createRoundDrawable(Color.parseColor("#9BC941"), DrawableUtils.getCornerRadii(context, 5, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                order_label.setText(R.string.payment);
            }
        }
    }

    private void submitCancel() {
        // These values are captured before the dialog, so the request sends the values present
        // when the cancel button was pressed.
        final String tradeNo = orderData.optString("tradeno");
        final String reason = reasonCode;
        final String remark = remarkEd.getText().toString();
        showMessageDialog(getString(R.string.eshop_order_cancel_tip), new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                // The loading dialog shown here is removed in onResult2 when the response arrives.
                showLoading(DIALOG_LOADING);
                HashMap<String, Object> param = RequestParams.orderCancelParams(tradeNo, reason, remark);
                RequestParams.getInstance(EShopCancelActivity.this).startTask(param, EShopCancelActivity.this);
            }
        }, new MsgDialog.CancelListener() {
            // Declining sends no request.
            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        // Removed for every result, including errors, before the type is checked.
        removeDialog(DIALOG_LOADING);
        // A failed task arrives as an Error object; its message is shown and no further handling
        // happens.
        if (obj instanceof Error) {
            showMessageDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        JSONObject response = null;
        if (obj instanceof JSONObject) {
            response = (JSONObject) obj;
        }
        switch (type) {
            case TaskType_Order_Cancel:
                // Data types 3, 4 and 5 count as plaza orders; all other types are logged as
                // school cancellations.
                if (orderData.optInt("data_type") != 3 && orderData.optInt("data_type") != 4 && orderData.optInt("data_type") != 5) {
                    // 学堂 - 订单取消
                    trackEvent("", "", "school_cancel_order", "");
                } else {
                    // 广场 - 订单取消
                    trackEvent("", "", "plaza_cancel_order", "");
                }
                showMessageDialog(getString(R.string.eshop_cancel_success), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        // The caller gets RESULT_OK only after the user confirms the success
                        // dialog.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored, so the previous label and code stay in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHANGE_REASON:
                    // "val" is the text shown to the user, while "code" is what submitCancel
                    // sends.
                    changeReasonTv.setText(data.getStringExtra("val"));
                    reasonCode = data.getStringExtra("code");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.cancel_btn:
                submitCancel();
                break;
            case R.id.change_reason_tv:
                Intent intent = new Intent(this, ChooseReasonActivity.class);
                // The value 2 is passed through to ChooseReasonActivity unchanged.
                intent.putExtra("type", 2);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_REASON);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView and populateOrder, since both look up views in this layout.
        setContentView(R.layout.activity_eshop_cancel);
        initView();
        populateOrder();
    }
}
