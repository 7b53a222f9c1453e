/*
 * Screen for removing one bank card, reached from the card list with the card id and number in its
 * extras. Tapping remove checks the stored user profile: with a payment password and fingerprint
 * set up it starts fingerprint authentication; with a password only it opens the password page;
 * otherwise it sends the user to registration first. A successful fingerprint runs two requests in
 * turn, a fingerprint check and then the card removal, chained through onResult2. The screen
 * returns RESULT_OK to its caller when the removal completes, or when the password or registration
 * screen it opened reports RESULT_OK.
 */
package com.calberio.ai.Payment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.ParentRegisterActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BankCardRelieveActivity extends BaseActivity implements View.OnClickListener {

    private String cardNumber;
    private String cardId;
    private TextView defaultTv;
    private TextView cardNumberTv;

    private Dialog mFingerprintDialog;
    private static final int PASSWORD_REQUEST_CODE = 102;
    /**
     * Receives events from FingerprintHelper.authenticate. The dialog is created in onStart, so
     * onSucceeded and onError depend on onStart having run first.
     */
    private FingerprintHelper.FingerprintCallback fingerprintCallback = new FingerprintHelper.FingerprintCallback() {
        @Override
        public void onStart() {
            // Avoids stacking a second dialog when authentication restarts, for example from
            // onResume while the old dialog is still showing.
            if (mFingerprintDialog == null) {
                showFingerprintDialog(getString(R.string.fingerdialog_verify));
            } else if (!mFingerprintDialog.isShowing()) {
                showFingerprintDialog(getString(R.string.fingerdialog_verify));
            }
        }

        @Override
        public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // The dialog is dismissed before the network chain starts, and the loading dialog
            // replaces it.
            mFingerprintDialog.dismiss();
            relieveCard();
        }

        @Override
        public void onError(int errMsgId, CharSequence errString) {
            // Only error code 7 closes the dialog and shows the error text; other codes leave the
            // dialog open and are ignored.
            if (errMsgId == 7) {
                mFingerprintDialog.dismiss();
                showMessageDialog("" + errString, null, null);
            }
        }

        @Override
        public void onHelp(int helpMsgId, CharSequence helpString) {
        }

        @Override
        public void onFailed() {
            ToastUtils.show(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onCancel() {
            showMessageDialog(getString(R.string.fingerprint_tips1), null, null);
        }

        @Override
        public void onHardwareUnsupported() {
            showMessageDialog(getString(R.string.fingerprint_tips2), null, null);
        }

        @Override
        public void onNoPasscode() {
            showMessageDialog(getString(R.string.fingerprint_tips3), null, null);
        }

        @Override
        public void onUnavailable() {
            showMessageDialog(getString(R.string.fingerprint_tips4), null, null);
        }
    };

    /**
     * First step of the chain. It shows the loading dialog and sends the stored fingerprint for
     * verification; the card itself is removed only after onResult2 sees that request finish.
     */
    private void relieveCard() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildCheckFingerprintParams(RequestParams.getInstance(this).getFingerprint());
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Second step, called from onResult2. It sends the removal request for cardId, and the loading
     * dialog from the first step stays up until the removal reply.
     */
    private void checkFingerprint() {
        HashMap<String, Object> params = RequestParams.buildRelieveCardParams(cardId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType tag, Object obj) {
        super.onResult2(tag, obj);
        // Any failure in either step closes the loading dialog and hands the message to
        // openNoticeLink, which stops the chain.
        if (obj instanceof Error) {
            removeDialog(DIALOG_LOADING);
            openNoticeLink(((Error) obj).getMessage());
            return;
        }

        switch (tag) {
            case TaskOrMethod_User_Check_Fingerprint:
                checkFingerprint();
                break;

            // Removal is done, so the result is reported as RESULT_OK for the list screen to
            // refresh, and the screen closes.
            case TaskType_Relieve_Card:
                removeDialog(DIALOG_LOADING);
                Intent intent = new Intent(this, BankCardActivity.class);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers both the password page (102) and the registration page (1001): any OK result is
        // passed straight back to this screen's caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showFingerprintDialog(String content) {

        // A new non-cancellable dialog is built on each call, so only its two buttons can close
        // it.
        mFingerprintDialog = new Dialog(this, R.style.AwardDialog);
        mFingerprintDialog.setCancelable(false);
        mFingerprintDialog.setCanceledOnTouchOutside(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        mFingerprintDialog.setContentView(contentView);
        mFingerprintDialog.show();
        DialogUtils.setDialogLayout(mFingerprintDialog, this, DensityUtils.dp2px(this, 240.0F), Gravity.CENTER);
        TextView tv = contentView.findViewById(R.id.message_tv);
        tv.setText(content);
        TextView confirmBtn = contentView.findViewById(R.id.confirm_btn);
        confirmBtn.setText(getString(R.string.fingerprint_verify));
        // The confirm button moves to password entry: it stops the fingerprint scan and closes the
        // dialog before opening the password page.
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                mFingerprintDialog.dismiss();
                openPasswordPage();
            }
        });
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the scan as well as closing the dialog, so no later callback
                // reaches a closed dialog.
                FingerprintHelper.cancelAuthentication();
                mFingerprintDialog.dismiss();
            }
        });
    }

    private void openPasswordPage() {
        // The password page gets the card id and type 2, and its RESULT_OK is handled in
        // onActivityResult.
        Intent intent = new Intent(new Intent(this, PaymentPassWordActivity.class));
        intent.putExtra("cardid", cardId);
        intent.putExtra("type", 2);
        startActivityForResult(intent, PASSWORD_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_relieve);
        setTopPaddingHeight(Color.parseColor("#64A5F4"));
        initView();
    }

    private void initView() {
        // Read once at creation; the same cardId is later used by the removal request and the
        // password page.
        cardId = getIntent().getStringExtra("cardid");
        cardNumber = getIntent().getStringExtra("cardNum");

        defaultTv = findViewById(R.id.default_tv);
        cardNumberTv = findViewById(R.id.card_number_tv);

        cardNumberTv.setText(cardNumber);

        View relieveView = findViewById(R.id.relieve_btn);

        relieveView.setOnClickListener(BankCardRelieveActivity.this);
        findViewById(R.id.btn_left).setOnClickListener(BankCardRelieveActivity.this);

        defaultTv.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;

            case R.id.relieve_btn:
                JSONObject userObj = RequestParams.getInstance(this).loadUserInfo().optJSONObject("user");
                // Reads the profile again for the fingerprint flag; a missing "user" object is not
                // handled here.
                if (userObj.optInt("pay_pwd") == 1) {
                    if (RequestParams.getInstance(this).loadUserInfo().optJSONObject("user").optInt("has_fingerprint") == 1) {
                        FingerprintHelper.authenticate(this, fingerprintCallback, null);
                    } else {
                        openPasswordPage();
                    }
                } else {
                    // With no payment password set, the user is sent to registration with type_tag
                    // 6 before any removal can happen.
                    Intent intent = new Intent(this, ParentRegisterActivity.class);
                    intent.putExtra("type_tag", 6);
                    startActivityForResult(intent, 1001);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan whenever the screen leaves the foreground; onResume restarts it if the
        // dialog is still up.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerprintDialog != null && mFingerprintDialog.isShowing()) {
            FingerprintHelper.authenticate(this, fingerprintCallback, null);
        }
    }

}
