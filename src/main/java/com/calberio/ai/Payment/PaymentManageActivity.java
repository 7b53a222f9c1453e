/*
 * Drives a fingerprint-payment switch and a coupon field from the locally saved user record. A
 * switch tap leads to one of three things: a disable request to the server, a trip to set the pay
 * password first, or a fingerprint check whose callback decides what happens next. Only a verified
 * finger leads to the enable request. Server replies come back into onResult2, which writes
 * has_fingerprint into the saved user info and redraws the switch from it, so the saved record,
 * not the switch, holds the real state. Any fingerprint check started here is cancelled when the
 * page pauses.
 */
package com.calberio.ai.Payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.ParentRegisterActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Payment management, opened from the payment centre's menu and from the fingerprint prompt.
 * Fingerprint payment is turned on only after the pay password exists and the finger is
 * verified, then registered for this device on the server (user/set_fingerprint), or turned off
 * (user/disabled_fingerprint); the user's has_fingerprint follows the server's answer. A coupon
 * code redeemed here answers the payment centre with "giveCoupon", which shows its coupon page.
 */
public class PaymentManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The result code the payment centre waits for.
     */
    public static final int RESULT_MANAGE = 101;
    /**
     * Request code for the pay-password page, which is opened from the switch when pay_pwd is not
     * 1.
     */
    private static final int REQUEST_PAY_PASSWORD = 1001;

    /**
     * Its checked state only asks for a change: refusals, cancels, errors and server replies reset
     * it from the saved has_fingerprint.
     */
    private CompoundButton fingerSwitch;
    private EditText couponEdit;

    /**
     * Handles one fingerprint check started from onClick. Refusals, cancel and error put the
     * switch back, success sends the enable request, and a failed match only shows a tip.
     */
    private final FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onStart() {
            ToastUtils.show(getString(R.string.fingerdialog_verify));
        }

        @Override
        public void onCancel() {
            showSwitch();
        }

        @Override
        public void onNoPasscode() {
            fingerprintRefused(R.string.fingerprint_tips3);
        }

        @Override
        public void onError(int error, CharSequence errString) {
            // The concatenation turns the CharSequence into the String the toast takes.
            ToastUtils.show(errString + "");
            showSwitch();
        }

        @Override
        public void onHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // A verified finger is the only way to reach the enable request, and the switch stays
            // checked while that request runs.
            requestFingerprint(true);
        }

        @Override
        public void onFailed() {
            // Only a tip is shown here, and the switch is not reset, so it stays checked.
            ToastUtils.show(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onHardwareUnsupported() {
            fingerprintRefused(R.string.fingerprint_tips1);
        }

        @Override
        public void onUnavailable() {
            fingerprintRefused(R.string.fingerprint_tips2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_manage);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.verify_finger));
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.coupon_btn).setOnClickListener(this);
        couponEdit = findViewById(R.id.coupon_edit);
        fingerSwitch = findViewById(R.id.finger_switch);
        showSwitch();
        // The listener is for clicks, not checked changes, so the setChecked calls in showSwitch
        // never start a request.
        fingerSwitch.setOnClickListener(this);
    }

    private JSONObject currentUser() {
        // Reads the saved user info on each call and returns its "user" object, or null when there
        // is none; the activity keeps no copy.
        return RequestParams.getInstance(this).loadUserInfo().optJSONObject("user");
    }

    /**
     * Shows the saved state, so a refused or failed change leaves the switch as it was.
     */
    private void showSwitch() {
        JSONObject user = currentUser();
        // A missing user counts as off: has_fingerprint 1 checks the switch, and 0 or a missing
        // value unchecks it.
        fingerSwitch.setChecked(user != null && user.optInt("has_fingerprint") == 1);
    }

    private void fingerprintRefused(int tipRes) {
        ToastUtils.show(getString(tipRes));
        showSwitch();
    }

    /**
     * Enable and disable send the same device fingerprint value from RequestParams and differ only
     * in task type. The loading dialog shown here is closed in onResult2.
     */
    private void requestFingerprint(boolean on) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", on ? ApiTask.TaskType.TaskOrMethod_User_Set_Fingerprint : ApiTask.TaskType.TaskOrMethod_User_Disabled_Fingerprint);
        params.put("params_fingerprint", RequestParams.getInstance(this).getFingerprint());
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.finger_switch:
                // CompoundButton toggles itself before the click listener runs, so isChecked is
                // already the state the user wants: unchecked means turn it off.
                JSONObject user = currentUser();
                if (!fingerSwitch.isChecked()) {
                    // Turning fingerprint payment off needs neither a finger nor the password and
                    // goes straight to the server.
                    requestFingerprint(false);
                } else if (user == null || user.optInt("pay_pwd") != 1) {
                    // Fingerprint payment stands in for the pay password, so that must be set first.
                    showSwitch();
                    Intent intent = new Intent(this, ParentRegisterActivity.class);
                    intent.putExtra("type_tag", 6);
                    // The switch was reset above, so once the password exists the user has to tap
                    // again to enable.
                    startActivityForResult(intent, REQUEST_PAY_PASSWORD);
                } else {
                    // The outcome arrives in fingerprintCallback; the third argument is passed as
                    // null.
                    FingerprintHelper.authenticate(this, fingerprintCallback, null);
                }
                break;
            case R.id.coupon_btn:
                // Trimming makes a code of only spaces count as empty, so nothing is sent.
                String code = couponEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                showLoading(DIALOG_LOADING);
                // The coupon reply arrives in the same onResult2 as the fingerprint replies, and
                // its task type picks the branch.
                RequestParams.getInstance(this).startTask(RequestParams.couponSystemGiveCouponParams(code), this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any fingerprint check once the page leaves the foreground; after returning, the
        // user needs a new switch tap to check again.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog from either request is closed for every reply, error or not.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            ToastUtils.show(((Error) result).getMessage());
            // After a failed request the switch goes back to the saved state.
            showSwitch();
            return;
        }
        switch (taskType) {
            case TaskOrMethod_User_Set_Fingerprint:
            case TaskOrMethod_User_Disabled_Fingerprint:
                // has_fingerprint is taken from which task succeeded, not from the result: 1 after
                // set and 0 after disable. The whole user info is saved back so currentUser and
                // showSwitch read the new value.
                JSONObject userInfo = RequestParams.getInstance(this).loadUserInfo();
                try {
                    userInfo.optJSONObject("user").put("has_fingerprint", taskType == ApiTask.TaskType.TaskOrMethod_User_Set_Fingerprint ? 1 : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(this).saveUserInfo(userInfo);
                showSwitch();
                break;
            case TaskType_CouponSystem_GiveCoupon:
                // The payment centre reads the giveCoupon extra under RESULT_MANAGE, and finishing
                // here returns to it.
                Intent intent = new Intent();
                intent.putExtra("giveCoupon", true);
                setResult(RESULT_MANAGE, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
