/*
 * Lets the user pick a coupon for an order and returns it to the caller. The list first shows the
 * JSON array passed in the "data" extra. It is then replaced by "coupon_list" from the
 * order-amount request, built from orderId, payCode and couponId, which runs in `onCreate` and on
 * each pull-to-refresh. A coupon code can be typed or scanned by QR; when the server accepts it,
 * the list refresh is restarted. Tapping a row returns that coupon and the whole array as JSON
 * strings with `RESULT_OK`.
 */
package com.calberio.ai.Payment.coupon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.coupon.coupondialog.CouponAdapter;
import com.calberio.ai.Payment.coupon.coupondialog.CouponItemView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCouponSelectActivity extends BaseActivity implements View.OnClickListener {

    private EditText couponCodeEdit;
    private TextView couponCodeSubmit;
    private LinearLayout emptyLayout;
    private TextView emptyTip;
    private ImageView qrButton;
    private FullListView listView;
    private CouponAdapter adapter;
    private String orderId;
    private String payCode;
    private String couponId;
    /**
     * Must stay the same array the adapter shows, because row clicks index into it by position.
     */
    private JSONArray coupons;

    private void initView() {

        couponCodeEdit = findViewById(R.id.coupon_code_edit);
        couponCodeSubmit = findViewById(R.id.coupon_code_submit);
        couponCodeEdit.setBackground(DrawableUtils.createStrokeDrawable(this, 5, Color.WHITE, Color.parseColor("#ededed"), 1));
        couponCodeSubmit.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#E99D3D"), 5));
        couponCodeSubmit.setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.qr_btn).setOnClickListener(this);
        emptyLayout = findViewById(R.id.null_layout);
        emptyTip = findViewById(R.id.null_tip);

        initListView();
    }

    /**
     * If "data" is not valid JSON the exception is logged, and the orderId, payCode and couponId
     * reads after it are skipped, leaving them null.
     */
    private void parseIntentExtras() {
        try {
            if (getIntent().getStringExtra("data") != null) {
                coupons = new JSONArray(getIntent().getStringExtra("data"));
            }
            orderId = getIntent().getStringExtra("orderId");
            payCode = getIntent().getStringExtra("payCode");
            couponId = getIntent().getStringExtra("couponId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more stays off because the order-amount response returns the whole list at once.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onRefresh() {
                requestCouponList();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new CouponAdapter(this);
        adapter.setDisplayMode(0);
        adapter.setSelectMode(true);
        // Shows the coupons passed in by the caller until the server's list arrives.
        adapter.setData(coupons);
        listView.setAdapter(adapter);
        adapter.setListener(new CouponItemView.CouponActionListener() {
            @Override
            public void onReceiveCoupon(String couponCode) {

            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                // Returns both the chosen coupon and the full current array as strings in the
                // result intent.
                JSONObject coupon = coupons.optJSONObject(position);
                intent.putExtra("data",coupon.toString());
                intent.putExtra("couponArray",coupons.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void submitCouponCode(String code) {
        // Empty or null codes, including a scan result without "couponCode", only show a notice
        // and send nothing.
        if (TextUtils.isEmpty(code)) {
            openNoticeLink("請輸入優惠券碼");
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.couponSystemGiveCouponParams(code);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void requestCouponList() {
        // The same request serves the first load and every pull-to-refresh.
        HashMap<String, Object> body = RequestParams.orderAmountParams(orderId, payCode, couponId);
        RequestParams.getInstance(this).startTask(body, this);
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Every result, success or error, stops the list's loading state and keeps load-more off.
        listView.setRemoreable(false);
        listView.onLoadComplete();

        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }


            // Results that are not a `JSONObject` are ignored, leaving the list as it was.
            if (jsonObject != null) {

                switch (taskType) {
                    case TaskType_CouponSystem_GiveCoupon:
                        // A successfully given coupon restarts the list's refresh instead of
                        // editing `coupons` directly.
                        listView.startRefresh();
                        break;
                    case TaskType_Order_Amount:
                        // `optJSONArray` yields null when "coupon_list" is absent, and that null
                        // replaces the held list.
                        coupons = jsonObject.optJSONArray("coupon_list");
                        adapter.setData(coupons);
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any `RESULT_OK` result is treated as the scanner's answer; 1005 is the only request code
        // this activity starts.
        if (resultCode == RESULT_OK) {
            String code = intent.getStringExtra("couponCode");
            submitCouponCode(code);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qr_btn:
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                // The scanner is asked, through the "getCouponCode" extra, to return a coupon code
                // instead of handling the scan itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getCouponCode", true);
                startActivityForResult(intent, 1005);
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.coupon_code_submit:
                String inputCode = couponCodeEdit.getText().toString();
                submitCouponCode(inputCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_payment_coupon_select);
        setTopPaddingHeight(Color.parseColor("#64A5F4"));
        // The extras are parsed before `initView` so the adapter receives the passed-in coupons,
        // and before `requestCouponList` so the request carries orderId.
        parseIntentExtras();
        initView();
        requestCouponList();
    }
}
