/*
 * Confirmation screen for signing up to an activity. It shows goods details passed in the intent,
 * selects a delivery address and submits the sign-up. onCreate binds the views and the intent
 * data, then requests the user's address page, and onResult2 takes the entry marked is_default as
 * selectedAddress. Tapping the address, name, email or phone opens ShipSelectAddressActivity in
 * choose mode, and its JSON result replaces selectedAddress in onActivityResult. The pay button's
 * submitOrder reads selectedAddress and will not send until it is set, and a successful submit
 * ends the screen with RESULT_OK.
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
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class SubmitSignupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Has to match the check in onActivityResult; ShipSelectAddressActivity returns the chosen
     * address under "data".
     */
    private static final int REQUEST_SELECT_ADDRESS = 101;

    private TextView approveText;
    private ImageView goodsImage;
    private TextView goodsNameText;
    private TextView goodsPeriodText;
    private TextView goodsSpecText;
    private TextView goodsPriceText;
    private TextView totalPriceText;
    private TextView payButton;

    private LinearLayout nameLayout;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout addressLayout;

    private View nameLine;
    private View emailLine;
    private View phoneLine;

    private TextView nameText;
    private TextView emailText;
    private TextView phoneText;
    private TextView addressText;
    private TextView chooseAddressText;

    private EditText remarkEdit;    // 留言

    /**
     * Stays null until a default address arrives or the user picks one; submitOrder sends nothing
     * while it is null.
     */
    private JSONObject selectedAddress;

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_delivery_message));
        goodsImage = (ImageView) findViewById(R.id.goods_img);
        goodsNameText = (TextView) findViewById(R.id.goods_name_tv);
        goodsPeriodText = (TextView) findViewById(R.id.goods_period_tv);
        goodsSpecText = (TextView) findViewById(R.id.goods_spec_tv);
        goodsPriceText = (TextView) findViewById(R.id.goods_price_tv);
        remarkEdit = (EditText) findViewById(R.id.remark_ed);

        chooseAddressText = (TextView) findViewById(R.id.choose_address_tv);
        chooseAddressText.setOnClickListener(this);

        nameLayout = (LinearLayout) findViewById(R.id.name_layout);
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
        addressLayout = (LinearLayout) findViewById(R.id.address_layout);

        nameLine = findViewById(R.id.name_line);
        emailLine = findViewById(R.id.email_line);
        phoneLine = findViewById(R.id.phone_line);

        nameText = (TextView) findViewById(R.id.name_tv);
        emailText = (TextView) findViewById(R.id.email_tv);
        phoneText = (TextView) findViewById(R.id.phone_tv);
        addressText = (TextView) findViewById(R.id.address_tv);

        nameText.setOnClickListener(this);
        emailText.setOnClickListener(this);
        phoneText.setOnClickListener(this);

        totalPriceText = (TextView) findViewById(R.id.total_price_tv);
        approveText = (TextView) findViewById(R.id.isApprove_tv);

        payButton = (TextView) findViewById(R.id.pay_btn);
        payButton.setOnClickListener(this);
        // 设置背景
        payButton.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#E99D3D"), 50));
    }

    /**
     * Every displayed value comes from intent extras. The item price and the total show the same
     * goods_price with a "$HK" prefix. isApprove 1 shows the approval label; any other value
     * leaves its visibility unchanged.
     */
    private void bindGoodsInfo() {
        goodsNameText.setText(getIntent().getStringExtra("goods_name"));
        goodsPeriodText.setText(getIntent().getStringExtra("goods_period"));
        goodsSpecText.setText(getIntent().getStringExtra("goods_tickets"));
        goodsPriceText.setText("$HK" + getIntent().getStringExtra("goods_price"));
        totalPriceText.setText("$HK" + getIntent().getStringExtra("goods_price"));
        if (getIntent().getIntExtra("isApprove", 0) == 1)
            approveText.setVisibility(View.VISIBLE);
        String url = getIntent().getStringExtra("goods_img");
        // The 5dp corner radius is converted to pixels for this screen's density, and
        // bg_banner_null is the placeholder image.
        ImageLoader2.loadRoundedImage(url, goodsImage, DensityUtils.dp2px(this, 5.0F), R.drawable.bg_banner_null);
    }


    private void submitOrder() {
        // Without an address, a notice is shown and no request is made.
        if (selectedAddress == null) {
            openNoticeLink(getString(R.string.eshop_tip17));
            return;
        }
        // The acitivtyId, periodId and orderArray extras are passed through unchanged. The address
        // fields come from selectedAddress, and the remark is the typed text, which may be empty.
        String activityId = getIntent().getStringExtra("acitivtyId");
        String periodId = getIntent().getStringExtra("periodId");
        String orderArray = getIntent().getStringExtra("orderArray");

        String delivery_address_id = selectedAddress.optString("id");
        String user_name = selectedAddress.optString("user_name");
        String address = selectedAddress.optString("address");
        String phone = selectedAddress.optString("phone");
        String email = selectedAddress.optString("email");
        String remark = remarkEdit.getText().toString();

        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.orderActivitySubmitParams(activityId, periodId, orderArray, delivery_address_id, user_name, address, phone, email, remark);
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * A null selection leaves the fields showing whatever they held before.
     */
    private void showSelectedAddress() {
        if (selectedAddress != null) {
            nameText.setText(selectedAddress.optString("user_name"));
            emailText.setText(selectedAddress.optString("email"));
            phoneText.setText(selectedAddress.optString("phone"));
            addressText.setText(selectedAddress.optString("address"));
        }
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            // Errors appear in a message dialog and the screen stays open.
            showMessageDialog(((Error) object).getMessage(), null, null);
        } else {
            JSONObject result = null;
            if (object instanceof JSONObject) {
                result = (JSONObject) object;
            }
            switch (type) {
                case TaskType_OrderActivitySubmit:// 提交报名
                    // The caller gets RESULT_OK with no data, and this screen closes.
                    setResult(RESULT_OK);
                    finish();

                    break;
                case TaskType_Query_User_Address_Page: {
                    // Every entry with is_default 1 overwrites selectedAddress, so when there are
                    // several the last one wins. With no default, the selection stays null until
                    // the user picks an address.
                    JSONArray array = result.optJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object1 = array.optJSONObject(i);
                            if (object1.optInt("is_default") == 1) {
                                selectedAddress = object1;
                                showSelectedAddress();
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_ADDRESS) {
            try {
                // The chooser sends the address as a JSON string. If parsing fails, the previous
                // selection and display are kept.
                selectedAddress = new JSONObject(data.getStringExtra("data"));
                showSelectedAddress();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The address, name, email and phone views all open the chooser in choose mode.
            case R.id.choose_address_tv:
            case R.id.name_tv:
            case R.id.email_tv:
            case R.id.phone_tv: {
                Intent intent = new Intent(this, ShipSelectAddressActivity.class);
                intent.putExtra("isChoose", true);
                startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
            }
            break;
            case R.id.pay_btn: {
                submitOrder();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_signup);
        initView();
        bindGoodsInfo();
        // The first address fetch preselects the default address through onResult2.
        HashMap<String, Object> params = RequestParams.buildUserAddressPageParams();
        RequestParams.getInstance(this).startTask(params, this);
    }
}
