/*
 * A form for adding or editing one delivery address, chosen by the int extra "type" (TYPE_ADD or
 * TYPE_EDIT). initView fills the fields, from the current user's name when adding or from the JSON
 * "data" extra when editing, and wires the save and delete buttons. Saving runs validateInput and,
 * on a first-time add, also requires the terms checkbox. Save and delete both send a request whose
 * answer reaches onResult2, which sets RESULT_OK and closes the screen. isDefault mirrors the
 * default switch and is the value sent.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.widget.SwitchButton;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加地址
 */

public class ShipAddAddressActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_ADD = 1;
    public static final int TYPE_EDIT = 2;

    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText nameEdit;
    private EditText addressEdit;
    private SwitchButton defaultSwitch;
    private LinearLayout deleteLayout;
    /**
     * Null when adding; in edit mode, the id read from the data extra, which is sent with both
     * save and delete.
     */
    private String addressId;
    /**
     * The "type" extra, or 0 when it is missing, in which case neither the add nor the edit setup
     * runs.
     */
    private int addressType;
    /**
     * Mirrors the default switch and is kept in sync by its listener and by populateFromIntent; it
     * is sent as "1" or "0".
     */
    private boolean isDefault = false;
    private LinearLayout tncLayout;
    private CheckBox agreeCheck;
    private TextView agreeText, agreeTncLink, agreeLastText;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.delete_layout:
                deleteAddress();
                break;
            case R.id.navbar_top_right_text:
                saveAddress();
                break;
        }
    }

    /**
     * Only the email is trimmed; phone, name and address are sent as typed. If the first-time
     * terms have not been accepted and this is an add, the request is sent only when the agree box
     * is checked; otherwise a toast asks for it. Every other case sends directly. agreeCheck is
     * set only by setupTncAgreement, which runs under the same condition, so it is non-null here.
     */
    private void saveAddress() {
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString();
        String name = nameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String is_default = isDefault ? "1" : "0";
        if (!validateInput(email, phone, name, address)) {
            return;
        }
        if (!RequestParams.getInstance(this).isFirstEShopTnc() && addressType == TYPE_ADD) {
            if (agreeCheck.isChecked()) {
                showLoading(DIALOG_LOADING);
                HashMap<String, Object> params = RequestParams.saveUserAddressParams(addressId, email, phone, address, name, is_default);
                RequestParams.getInstance(this).startTask(params, this);
            } else {
                ToastUtils.show(getString(R.string.terms_check_tip));
            }
        } else {
            showLoading(DIALOG_LOADING);
            HashMap<String, Object> params = RequestParams.saveUserAddressParams(addressId, email, phone, address, name, is_default);
            RequestParams.getInstance(this).startTask(params, this);
        }
    }

    /**
     * Deletes by addressId; the delete row is only visible in edit mode, where addressId has been
     * read from the data extra.
     */
    private void deleteAddress() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.deleteUserAddressParams(addressId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ship_address);
        initView();
    }

    /**
     * Parses the address JSON passed as the "data" extra. If the JSON is malformed, the exception
     * is printed and the fields are left unfilled.
     */
    private void populateFromIntent() {
        try {
            String dataStr = getIntent().getStringExtra("data");
            JSONObject json = new JSONObject(dataStr);
            addressId = json.optString("id");
            emailEdit.setText(json.optString("email"));
            phoneEdit.setText(json.optString("phone"));
            nameEdit.setText(json.optString("user_name"));
            addressEdit.setText(json.optString("address"));
            // Only is_default == 1 counts as default; a missing or any other value clears the
            // switch.
            if (json.optInt("is_default") == 1) {
                defaultSwitch.setChecked(true);
                isDefault = true;
            } else {
                defaultSwitch.setChecked(false);
                isDefault = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tip box in both modes and makes its two address lines open AppConfig URLs through
     * ACTION_VIEW. If starting the activity fails, for example because no app handles the URL, a
     * toast is shown instead of crashing.
     */
    private void setupAddressLinks() {
        findViewById(R.id.sf_msg_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.sf_msg_layout).setBackground(DrawableUtils.createRoundedBackground(context, 8, Color.parseColor("#F5FCE9"),
                Color.parseColor("#EBF6C3"), 1));
        findViewById(R.id.sf_address1_tv).setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = Uri.parse(AppConfig.sfLockerUrl);
                intent.setData(url);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.show("無效地址");
                e.printStackTrace();
            }
        });
        findViewById(R.id.sf_address2_tv).setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = Uri.parse(AppConfig.sfStoreAddressUrl);
                intent.setData(url);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.show("無效地址");
                e.printStackTrace();
            }
        });
    }

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        // This type decides which setup block below runs.
        addressType = getIntent().getIntExtra("type", 0);
        TextView saveBtn = (TextView) findViewById(R.id.navbar_top_right_text);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setText(getString(R.string.eshop_store));
        saveBtn.setOnClickListener(this);

        emailEdit = (EditText) findViewById(R.id.email_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        addressEdit = (EditText) findViewById(R.id.address_edit);
        defaultSwitch = (SwitchButton) findViewById(R.id.switchview);
        defaultSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton obj, boolean isChecked) {
                isDefault = isChecked;
            }
        });

        deleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(this);
        if (addressType == TYPE_ADD) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_add_address));
            JSONObject userObj = RequestParams.getInstance(this).getCurrentUser();
            // Prefills the name from the current user: Chinese locales use name_zh; other locales
            // use name_en unless it is empty, in which case name_zh is used.
            if (RequestParams.isChineseLocale(this)) {
                nameEdit.setText(userObj.optString("name_zh"));
            } else {
                String enName = userObj.optString("name_en");
                nameEdit.setText(enName.equalsIgnoreCase("") ? userObj.optString("name_zh") : userObj.optString("name_en"));
            }
            deleteLayout.setVisibility(View.GONE);
            // The terms row appears only until the first successful add; onResult2 then sets the
            // flag so it stays hidden.
            if (!RequestParams.getInstance(this).isFirstEShopTnc() && addressType == TYPE_ADD) {
                setupTncAgreement();
            }
        }
        if (addressType == TYPE_EDIT) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_edit_address));
            deleteLayout.setVisibility(View.VISIBLE);
            // Edit mode shows the delete row and fills the form from the data extra, which also
            // sets addressId.
            populateFromIntent();
        }
        setupAddressLinks();
    }

    /**
     * Checks in a fixed order and stops at the first failure, each with its own toast: empty name;
     * empty or malformed email; empty phone; phone shorter than 8 characters (so "1234567" fails);
     * then any field holding a character outside the accepted set.
     */
    private boolean validateInput(String email, String phone, String name, String address) {
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(getString(R.string.eshop_tip5));
            return false;
        }

        if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            ToastUtils.show(getString(R.string.eshop_tip2));
            return false;
        } else {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(getString(R.string.eshop_tip4));
                return false;
            } else {
                if (phone.length() < 8) {
                    ToastUtils.show(getString(R.string.eshop_tip20));
                    return false;
                }
            }
        }
        if (containsInvalidChar(name) || containsInvalidChar(phone) || containsInvalidChar(email) || containsInvalidChar(address)) {
            ToastUtils.show(getString(R.string.eshop_tip21));
            return false;
        }
        return true;
    }

    /**
     * Accepts NUL, tab, line feed, carriage return and the XML 1.0 character ranges. Java chars
     * are UTF-16 units, so surrogate halves D800–DFFF match none of the ranges, and text with
     * emoji is rejected.
     */
    private static boolean isValidXmlChar(final char c) {
        return c == 0x0 || c == 0x9 || c == 0xA || c == 0xD ||
                c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD ||
                c >= 0x10000 && c <= 0x10FFFF;
    }

    public static boolean containsInvalidChar(final String input) {
        final int max = input.length();
        for (int i = 0; i < max; i++) {
            if (!isValidXmlChar(input.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a local part of letters, digits, underscore, hyphen and dot, then @, then either a
     * bracketed numeric prefix or dot-ended labels. It ends with 2–4 letters or 1–3 digits and an
     * optional closing bracket. So a ".com" ending passes, while a six-letter ending such as
     * ".museum" fails.
     */
    public boolean isValidEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        return Pattern.compile(regex).matcher(email).matches();
    }

    /**
     * Shows the terms row and keeps the checkbox for saveAddress; the underlined link opens
     * AppConfig.conditionsUrl in WebViewActivity.
     */
    private void setupTncAgreement() {
        tncLayout = (LinearLayout) findViewById(R.id.confirm_tnc_layout);
        tncLayout.setVisibility(View.VISIBLE);
        agreeCheck = (CheckBox) findViewById(R.id.bottom_check);
        agreeText = (TextView) findViewById(R.id.agree_text);
        agreeLastText = (TextView) findViewById(R.id.agree_last);
        agreeTncLink = (TextView) findViewById(R.id.agree_tnc);
        agreeTncLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        agreeTncLink.getPaint().setAntiAlias(true);//抗锯齿
        agreeTncLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShipAddAddressActivity.this, WebViewActivity.class);
                intent.putExtra("url", AppConfig.conditionsUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * Errors close the loading dialog and show their message, and the form stays open for another
     * try. Successful save and delete share one path that sets the result and closes the screen;
     * the intent names ShipSelectAddressActivity but carries no extras.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (obj instanceof Error) {
            removeDialog(DIALOG_LOADING);
            showMessageDialog(((Error) obj).getMessage(), null, null);
            return;
        }
        removeDialog(DIALOG_LOADING);
        switch (taskType) {
            case TaskType_Delete_User_Address:
            case TaskType_Save_Or_Update_User_Address:
                // After a first-time add succeeds, the terms flag is set so the agreement row and
                // the checkbox requirement do not come back.
                if (!RequestParams.getInstance(this).isFirstEShopTnc() && addressType == TYPE_ADD) {
                    RequestParams.getInstance(this).setFirstEShopTnc(true);
                }
                Intent intent = new Intent(this, ShipSelectAddressActivity.class);
                setResult(RESULT_OK, intent); //告诉页面数据发生了变化
                finish();
                break;
        }
    }

}
