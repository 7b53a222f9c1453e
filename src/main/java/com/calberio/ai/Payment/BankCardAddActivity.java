/*
 * Runs a card-adding screen: the user types a card number, holder name, expiry and CVC, and the
 * screen checks the card's scheme and region with the app's API before binding it or returning it
 * to the caller. A Next click stores the four inputs in fields and sends the scheme check. Its
 * reply is handled in onResult2, which either returns the typed card or asks for fingerprint or
 * payment-password verification. After verification the card goes to Stripe, then to the bind
 * request, whose reply ends the screen. A local "CHECK_PAY_STATE" broadcast can also start the
 * bind step directly.
 */
package com.calberio.ai.Payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.widget.CardNumberWatcher;
import com.calberio.ai.widget.ExpDateWatcher;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.stripe.android.Stripe;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.model.PaymentMethodCreateParams.Card;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.Logger;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utils.DensityUtils;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.util.HashMap;

import org.json.JSONObject;

@TargetApi(16)
public class BankCardAddActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Input fields, looked up once in initView; onClick copies their text into the String fields
     * below.
     */
    private EditText cardNumberEdit;
    private EditText userNameEdit;
    private EditText expDateEdit;
    private EditText cardCvcEdit;

    /**
     * Recreated on every verifyThreeDs call with the publishable key read from RequestParams at
     * that moment.
     */
    private Stripe stripe;
    private PaymentMethod pendingResult;

    /**
     * Values of the "pageType" extra; any other value, including the default 0, matches neither
     * branch of the scheme-check handling.
     */
    public static final int PAGE_TYPE_MASTERCARD = 1; // 选择mastercard
    public static final int PAGE_TYPE_CARD = 2; // 选择hk 信用卡
    /**
     * Read from the intent in initView and consulted again when results arrive, so it decides
     * labels, card rules and which result broadcasts go out.
     */
    private int pageType = 0;


    /**
     * Only REQUEST_PAYMENT_PASSWORD is matched in onActivityResult; a RESULT_OK from that page
     * resumes the flow the same way a server fingerprint check does.
     */
    private static final int REQUEST_PAYMENT_PASSWORD=101;
    private static final int REQUEST_FINGERPRINT=102;
    /**
     * Created by showFingerDialog and reused by the lifecycle and fingerprint callbacks to tell
     * whether a verification prompt is on screen.
     */
    private Dialog fingerDialog;

    /**
     * Snapshot of the inputs taken at the last Next click; later asynchronous steps (Stripe, bind,
     * result intents) read these, not the live EditTexts.
     */
    String cardNum;
    String userName;
    String expDate;
    String cardCvc;
    String cardBrand;
    String extraCode;


    /**
     * Receives FingerprintHelper events; only onSucceeded moves the flow on, by sending the server
     * fingerprint check, while the other callbacks only report a message.
     */
    private FingerprintHelper.FingerprintCallback fingerListener = new FingerprintHelper.FingerprintCallback() {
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

        @Override
        public void onFailed() {
            ToastUtils.show(getString(R.string.fingerprint_tips5));
        }

        @Override
        public void onHelp(int helpCode, CharSequence helpString) {

        }

        @Override
        public void onError(int errorCode, CharSequence errString) {
            // Only the lockout error closes the prompt and shows the system text; every other
            // error code leaves the dialog up and shows nothing.
            if (errorCode==FingerprintManager.FINGERPRINT_ERROR_LOCKOUT){
                fingerDialog.dismiss();
                showMessageDialog(errString+"", null, null);
            }
        }

        @Override
        public void onStart() {
            // Guards against stacking prompts: a new dialog is built only when none exists yet or
            // the last one has been dismissed.
            if (fingerDialog == null) {
                showFingerDialog(getString(R.string.fingerdialog_verify));
            } else {
                if (!fingerDialog.isShowing()) {
                    showFingerDialog(getString(R.string.fingerdialog_verify));
                }
            }
        }

        @Override
        public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Success hides the prompt first, then loadCheckInData shows the loading dialog and
            // sends the fingerprint check.
            fingerDialog.dismiss();
            loadCheckInData();
        }
    };

    /**
     * Listens for the pay-state broadcast; "chargeable" skips verification and binds the card with
     * the already stored fields, while "failed" and "canceled" only show a message. States are
     * compared case-insensitively and empty or missing states are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CHECK_PAY_STATE")) {
                String state = intent.getStringExtra("state");
                if (!TextUtils.isEmpty(state)) {
                    if (state.equalsIgnoreCase("chargeable")) {
                        showLoading(DIALOG_LOADING);
                        submitCardBinding();
                    }
                    if (state.equalsIgnoreCase("failed")) {
                        showMessageDialog(getString(R.string.payment_verification_failed), null, null);
                    }
                    if (state.equalsIgnoreCase("canceled")) {
                        showMessageDialog(getString(R.string.payment_operation_expired), null, null);
                    }
                }
            }
        }
    };


    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_card_add);

        setTopPaddingHeight(Color.parseColor("#64A5F4"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("CHECK_PAY_STATE");
        // Registered as not exported, so only broadcasts sent from within this app reach the
        // receiver; it is unregistered in onDestroy to match this call.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate, otherwise the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finger取消验证
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cancels fingerprint listening, so if the prompt is still visible on return the
        // sensor must be started again here.
        if (fingerDialog != null && fingerDialog.isShowing()) {
            FingerprintHelper.authenticate(this, fingerListener, null);
        }
    }

    /**
     * Returns the typed card without binding it; "code" and "name" are passed through unchanged
     * from the launching intent and "brand" is the scheme from the last scheme check.
     */
    private void finishWithCardResult() {
        Intent intent = new Intent();
        intent.putExtra("cardNum", cardNum);
        intent.putExtra("userName", userName);
        intent.putExtra("expDate", expDate);
        intent.putExtra("cardCVC", cardCvc);
        intent.putExtra("code",getIntent().getStringExtra("code"));
        intent.putExtra("name",getIntent().getStringExtra("name"));
        intent.putExtra("brand", cardBrand);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Creates a Stripe payment method from the raw card data; only a non-null result moves on to
     * binding, and the loading dialog shown by the caller stays up through that bind request.
     */
    private void verifyThreeDs(String cardNumber, int month, int year, String cvc) {
        String pk_test = RequestParams.getInstance(BankCardAddActivity.this).getStripeKey();
        PaymentConfiguration.init(pk_test);
        stripe = new Stripe(BankCardAddActivity.this, pk_test);
        Logger.info("3ds===創建卡" + month + ":" + year);
        // Month and year come straight from the expiry split in verifyFingerprintResult, so
        // "08/27" arrives here as month 8 and year 27.
        PaymentMethodCreateParams confirmParams = PaymentMethodCreateParams.create(new PaymentMethodCreateParams.Card(cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvc));
        stripe.createPaymentMethod(confirmParams, new ApiResultCallback<PaymentMethod>() {
            @Override
            public void onSuccess(PaymentMethod stripeIntent) {
                if (stripeIntent != null) {
                    submitCardBinding();
                } else {
                    removeDialog(DIALOG_LOADING);
                    showMessageDialog(getString(R.string.payment_3ds_error2), null, null);
                    Logger.info("3ds檢查卡返回為空");
                }
            }

            @Override
            public void onError(Exception e) {
                // Any Stripe failure ends the flow on this screen: loading is removed and the
                // exception message is shown as is.
                removeDialog(DIALOG_LOADING);
                Logger.info("3ds檢查卡出錯" + e.getMessage());
                showMessageDialog(e.getMessage(), null, null);
            }
        });
    }


    /**
     * Sends the stored fingerprint value to the server; a non-error JSON reply is routed to
     * verifyFingerprintResult in onResult2.
     */
    private void loadCheckInData() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> param = RequestParams.fingerprintCheckParams(RequestParams.getInstance(this).getFingerprint());
        RequestParams.getInstance(this).startTask(param, this);
    }

    /**
     * Binding is the last request; its reply is handled under TaskType_Create_Card. The loading
     * dialog is expected to be showing already, since this method does not open one.
     */
    private void submitCardBinding() {
        // Spaces are removed before sending, so "4242 4242 4242 4242" is bound as
        // "4242424242424242"; the scheme check, by contrast, gets the number as typed.
        String number = cardNum.replaceAll(" ", "");
        HashMap<String, Object> param = RequestParams.cardBindParams(number, expDate, cardCvc);
        RequestParams.getInstance(this).startTask(param, this);
    }

    /**
     * Asks the server for the card's scheme and region; the reply drives every branch under
     * TaskType_Order_Checkiin.
     */
    private void checkCardScheme(String cardNum) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> param = RequestParams.orderCheckinParams(cardNum);
        RequestParams.getInstance(this).startTask(param, this);
    }


    /**
     * An Error object aborts whatever step is running and shows its message; only JSONObject data
     * is dispatched by task type, and other data types are dropped.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);

        if (data instanceof Error) {
            removeDialog(DIALOG_LOADING);
            showMessageDialog(((Error) data).getMessage(), null, null);
            return;
        }

        // json is assigned twice, so it is not effectively final; that is why the error branch
        // below copies it into response before using it inside the listener.
        JSONObject json = null;
        if (data instanceof JSONObject) {
            json = (JSONObject) data;
        }
        if (json != null) {
            switch (taskType) {
                // Only reached after a Next click; loading is cleared first because every branch
                // below ends in a dialog, a new screen or a result.
                case TaskType_Order_Checkiin:
                    removeDialog(DIALOG_LOADING);
                    JSONObject jsonData = json.optJSONObject("data");
                    if (jsonData != null) {
                        // Saved before any checks so that finishWithCardResult can return the
                        // brand on whichever branch ends with it.
                        cardBrand = jsonData.optString("scheme");
                        // Card page rules: the region must be HK; code "01" accepts only
                        // MASTERCARD and asks before verification, code "02" accepts only VISA and
                        // returns the card at once. Both code checks run one after the other, so
                        // this path expects a non-null "code" extra.
                        if (pageType == PAGE_TYPE_CARD) {
                            if (jsonData.optString("region").equalsIgnoreCase("HK")) {
                                if (getIntent().getStringExtra("code").equals("01")){
                                    if (jsonData.optString("scheme").equalsIgnoreCase("MASTERCARD")) {
                                        showMessageDialog(getString(R.string.payment_card_tip3), new MsgDialog.ConfirmListener() {
                                            @Override
                                            public void onClick() {
                                                // When the user's pay_pwd flag is 1, verification
                                                // uses fingerprint if has_fingerprint is 1 and the
                                                // payment password page otherwise; any other pay_pwd
                                                // value opens ParentRegisterActivity with type_tag 6
                                                // under request 1001, a code onActivityResult does
                                                // not act on.
                                                if (RequestParams.getInstance(BankCardAddActivity.this).loadUserInfo().optJSONObject("user").optInt("pay_pwd")==1){
                                                    if (RequestParams.getInstance(BankCardAddActivity.this).loadUserInfo().optJSONObject("user").optInt("has_fingerprint")==1){
                                                        FingerprintHelper.authenticate(BankCardAddActivity.this, fingerListener, null);
                                                    }else {
                                                        openPaymentPasswordPage();
                                                    }
                                                }else{
                                                    // Opened as an anonymous listener, so the outer
                                                    // activity is named explicitly for the Context.
                                                    Intent intent=new Intent(BankCardAddActivity.this, ParentRegisterActivity.class);
                                                    intent.putExtra("type_tag",6);
                                                    startActivityForResult(intent,1001);
                                                }
                                            }
                                        }, new MsgDialog.CancelListener() {
                                            @Override
                                            public void onClick() {
                                                // 把当前的卡号返回
                                                finishWithCardResult();
                                            }
                                        });
                                    } else {
                                        showMessageDialog(getString(R.string.payment_card_tip5), null, null);
                                    }
                                }
                                // Example: an HK card whose scheme is "visa" with code "02"
                                // returns straight away, since the comparison ignores case; a
                                // MASTERCARD here shows the tip6 message instead.
                                if (getIntent().getStringExtra("code").equals("02")) {
                                    if (jsonData.optString("scheme").equalsIgnoreCase("VISA")) {
                                        finishWithCardResult();
                                    } else {
                                        showMessageDialog(getString(R.string.payment_card_tip6), null, null);
                                    }
                                }
                            } else {
                                showMessageDialog(getString(R.string.payment_card_tip4), null, null);
                            }
                        }
                        // Mastercard page rules: an HK MASTERCARD goes straight into the same
                        // pay_pwd / has_fingerprint choice as above, with no confirmation dialog
                        // first.
                        if (pageType == PAGE_TYPE_MASTERCARD) {
                            if (jsonData.optString("region").equalsIgnoreCase("HK")) {
                                if (jsonData.optString("scheme").equalsIgnoreCase("MASTERCARD")) {
                                    // A missing "user" object in the stored user info would make
                                    // optJSONObject return null here, so this path relies on that
                                    // info being present.
                                    if (RequestParams.getInstance(this).loadUserInfo().optJSONObject("user").optInt("pay_pwd")==1){
                                        if (RequestParams.getInstance(BankCardAddActivity.this).loadUserInfo().optJSONObject("user").optInt("has_fingerprint")==1){
                                            FingerprintHelper.authenticate(BankCardAddActivity.this, fingerListener, null);
                                        }else {
                                            openPaymentPasswordPage();
                                        }
                                    }else{
                                        Intent intent=new Intent(this, ParentRegisterActivity.class);
                                        intent.putExtra("type_tag",6);
                                        startActivityForResult(intent,1001);
                                    }
                                } else {
                                    showMessageDialog(getString(R.string.payment_card_tips2), null, null);
                                }
                            } else {
                                showMessageDialog(getString(R.string.payment_card_tip4), null, null);
                            }
                        }
                    }
                    break;

                // A bind reply with no error_msg inside "data" is a success; with give_type above
                // 0 the gift dialog takes over and sets the result only when its button is
                // pressed.
                case TaskType_Create_Card:
                    trackEvent("", "", "binding_credit_card_sucess", "");
                    removeDialog(DIALOG_LOADING);
                    if (!json.optJSONObject("data").has("error_msg")) {
                        // 判断是否获赠
                        if (json.optJSONObject("data").optInt("give_type") > 0) {
                            showGiftDialog(json.optJSONObject("data"));
                            return;
                        }else{
                            // Plain success: the new cardid goes back to the caller, and on the
                            // Mastercard page also out as an in-app "MASTERCARD_BIND_RESULT"
                            // broadcast.
                            Intent intent = new Intent();
                            intent.putExtra("cardid", json.optJSONObject("data").optString("cardid"));
                            setResult(RESULT_OK, intent);
                            if (pageType == PAGE_TYPE_MASTERCARD) {
                                Intent intent2 = new Intent("MASTERCARD_BIND_RESULT");
                                intent2.setPackage(getPackageName());
                                intent2.putExtra("cardid", json.optJSONObject("data").optString("cardid"));
                                sendBroadcast(intent2);
                            }
                            finish();
                        }
                    } else {
                        // When the server sends error_msg, its msg is shown, and confirming it
                        // still returns whatever cardid the reply holds and finishes like the
                        // success path.
                        JSONObject response=json;
                        showMessageDialog(json.optJSONObject("data").optJSONObject("error_msg").optString("msg"), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent();
                                intent.putExtra("cardid", response.optJSONObject("data").optString("cardid"));
                                setResult(RESULT_OK, intent);
                                if (pageType == PAGE_TYPE_MASTERCARD) {
                                    Intent intent2 = new Intent("MASTERCARD_BIND_RESULT");
                                    intent2.setPackage(getPackageName());
                                    intent2.putExtra("cardid", response.optJSONObject("data").optString("cardid"));
                                    sendBroadcast(intent2);
                                }
                                finish();
                            }
                        }, null);

                    }

                    break;

                // Any non-error JSON reply to the fingerprint check moves on; the reply's contents
                // are not read here.
                case TaskOrMethod_User_Check_Fingerprint:
                    verifyFingerprintResult();
                    break;
            }
        }
    }

    /**
     * Shared next step after either verification route (server fingerprint check or payment
     * password page).
     */
    private void verifyFingerprintResult(){
        String number = cardNum.replaceAll(" ", "");
        // Relies on the "/" checked in onClick; both sides must parse as integers, so "08/27"
        // gives 8 and 27, while a non-numeric part would make parseInt throw here.
        String[] strs = expDate.split("/");
        showLoading(DIALOG_LOADING);
        verifyThreeDs(number, Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), cardCvc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the payment password page continues to Stripe; cancelling that
        // page leaves the user on this form.
        if (resultCode==RESULT_OK){
            if (requestCode==REQUEST_PAYMENT_PASSWORD){
                verifyFingerprintResult();
            }
        }
    }

    /**
     * The password page receives the same four typed values; type 1 is passed as is.
     */
    private void openPaymentPasswordPage(){
        Intent intent=new Intent(new Intent(this, PaymentPassWordActivity.class));
        intent.putExtra("cardNum", cardNum);
        intent.putExtra("userName", userName);
        intent.putExtra("expDate", expDate);
        intent.putExtra("cardCVC", cardCvc);
        intent.putExtra("type",1);
        startActivityForResult(intent,REQUEST_PAYMENT_PASSWORD);
    }

    /**
     * Builds a fresh non-cancelable prompt each time and replaces the fingerDialog reference, so
     * callers check isShowing before calling to avoid a second one.
     */
    private void showFingerDialog(String msg) {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(false);
        fingerDialog.setCanceledOnTouchOutside(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        fingerDialog.setContentView(contentView);
        fingerDialog.show();
        DialogUtils.setWidthAndGravity(fingerDialog, this, DensityUtils.dpToPx(this, 240.0F), Gravity.CENTER);
        TextView messageTv = contentView.findViewById(R.id.message_tv);
        messageTv.setText(msg);
        ((TextView)contentView.findViewById(R.id.confirm_btn)).setText(getString(R.string.fingerprint_verify));
        // The confirm button switches from fingerprint to the payment password page;
        // authentication is cancelled first so the sensor stops listening.
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
                openPaymentPasswordPage();
            }
        });
        // Cancel only stops listening and closes the prompt; the card form stays filled for
        // another try.
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintHelper.cancelAuthentication();
                fingerDialog.dismiss();
            }
        });
    }

    /**
     * Sets up labels from the intent and attaches the input formatters; must run after
     * setContentView, which onCreate guarantees.
     */
    private void initView() {
        // Defaults to 0 when the extra is missing, which takes the else branch below.
        pageType = getIntent().getIntExtra("pageType", 0);
        if (pageType == PAGE_TYPE_MASTERCARD) {
            trackEvent("", "", "binding_credit_card", "");
            findViewById(R.id.card_img).setVisibility(View.GONE);
            findViewById(R.id.card_img).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.next_tv)).setText(getString(R.string.next_leave));
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_add_mastercard));

            ((TextView) findViewById(R.id.tip_tv)).setText(getString(R.string.payment_card_tips3));
        } else {
            findViewById(R.id.card_img).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tip_tv)).setText(getIntent().getStringExtra("cardTip"));

            ((TextView) findViewById(R.id.next_tv)).setText(getString(R.string.confirm));

            // Both branches set the same title, so code "01" only adds hiding card_img again.
            if (getIntent().getStringExtra("code").equals("01")){
                findViewById(R.id.card_img).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_cardit_pay));
            }else{
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_cardit_pay));
            }
        }
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.next_tv).setOnClickListener(this);

        cardNumberEdit = findViewById(R.id.card_number_ed);
        CardNumberWatcher.attach(cardNumberEdit);
        // Puts the cursor at the end of any text already in the field.
        cardNumberEdit.setSelection(cardNumberEdit.getText().length());
        userNameEdit = findViewById(R.id.user_name_ed);

        expDateEdit = findViewById(R.id.exp_date_ed);
        // Attached before any input so the expiry text is shaped as it is typed;
        // verifyFingerprintResult later splits that text on "/".
        ExpDateWatcher.attach(expDateEdit);
        cardCvcEdit = findViewById(R.id.card_cvs_ed);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen with no result set; Next validates the form and starts the scheme
        // check.
        switch (v.getId()) {
            case R.id.btn_left: {
                finish();
            }
            break;

            case R.id.next_tv: {
                // The fields are captured here once; every later step, however delayed, uses these
                // copies.
                cardNum = cardNumberEdit.getText().toString();
                userName = userNameEdit.getText().toString();
                expDate = expDateEdit.getText().toString();
                cardCvc = cardCvcEdit.getText().toString();
                if (TextUtils.isEmpty(cardNum)) {
                    showMessageDialog(getString(R.string.payment_input_cardnum), null,null);
                    return;
                }
                if (TextUtils.isEmpty(userName)) {
                    showMessageDialog(getString(R.string.payment_input_name),null,null);
                    return;
                }
                if (TextUtils.isEmpty(expDate )) {
                    showMessageDialog(getString(R.string.payment_input_expiry),null,null);
                    return;
                }
                if (TextUtils.isEmpty(cardCvc)) {
                    showMessageDialog(getString(R.string.payment_input_cvc),null,null);
                    return;
                }
                // Requires a "/" and more than three characters: "08/27" passes, "8/2" fails on
                // length, and "0827" fails for lack of "/". The number itself is not checked here;
                // the server check decides.
                if (!(expDate.contains("/")&&expDate.length()>3)){
                    showMessageDialog(getString(R.string.payment_date_incorrect),null,null);

                    return;
                }
                checkCardScheme(cardNum);
            }
            break;
        }
    }

    /**
     * Overrides the base dialog so messages cannot be dismissed by back or an outside touch;
     * listeners are set only when given, leaving MsgDialog's own default buttons otherwise.
     */
    @Override
    protected void showMessageDialog(String msg, final MsgDialog.ConfirmListener listener, final MsgDialog.CancelListener cancelListener) {
        // Any failure while building or showing the dialog is printed and swallowed, so a message
        // can be lost but the flow does not crash.
        try {
            final MsgDialog dialog = new MsgDialog(this, null, null, msg);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (listener!=null){
                dialog.setConfirmListener(listener);
            }
            if (cancelListener!=null){
                dialog.setCancelListener(cancelListener);
            }
            dialog.showCentered();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shown after a successful bind that carries a gift; the dialog cannot be dismissed, so its
     * button is the only way to return the cardid and leave the screen.
     */
    public void showGiftDialog(JSONObject jsonObject){
        Dialog dialog=new Dialog(this, R.style.AwardDialog);
        dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);
        View contentView= LayoutInflater.from(this).inflate(R.layout.dialog_mastercard_final,null);
        TextView titleTv=contentView.findViewById(R.id.title_tv);
        TextView tip2Tv=contentView.findViewById(R.id.tip2_tv);
        ImageView imageView=contentView.findViewById(R.id.price_img);
        TextView tip3Tv=contentView.findViewById(R.id.tip3_tv);
        tip3Tv.setText(getString(R.string.coupon_dialog_tip3));
        TextView moreBtn=contentView.findViewById(R.id.more_tv);

        // give_type 1, 2 and 3 fill in the amounts "40", "20" and "60" with matching images, and
        // type 3 also picks its image by locale; any other value leaves tip2 and the image as the
        // layout sets them.
        switch (jsonObject.optInt("give_type")){
            case 1:{
                tip2Tv.setText(String.format(context.getString(R.string.coupon_dialog_tip2),"40"));
                imageView.setImageResource(R.drawable.icon_price_40);
            }
            break;

            case 2:{
                tip2Tv.setText(String.format(context.getString(R.string.coupon_dialog_tip2),"20"));
                imageView.setImageResource(R.drawable.icon_price_20);
            }
            break;

            case 3:{
                tip2Tv.setText(String.format(context.getString(R.string.coupon_dialog_tip2),"60"));
                if (RequestParams.isChineseLocale(this)){
                    imageView.setImageResource(R.drawable.icon_price_60);
                }else {
                    imageView.setImageResource(R.drawable.icon_price_60_en);
                }
            }
            break;
        }

        // more 按鈕
        int dashWidth=DensityUtils.dpToPx(BankCardAddActivity.this,5.0F);
        // Two colours go to the gradient, and the float array keeps its first four entries at 0
        // and its last four at the 5dp width in pixels.
        moreBtn.setBackground(DrawableUtils.createGradient(new int[]{0xFFEF9420,0xFFE88406},new float[]{0,0,0,0,dashWidth,dashWidth,dashWidth,dashWidth}));
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    // optString returns a string rather than throwing, so this catch only guards
                    // putExtra.
                    intent.putExtra("cardid", jsonObject.optString("cardid"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                setResult(RESULT_OK, intent);
                // Here the broadcast goes out for PAGE_TYPE_CARD and PAGE_TYPE_MASTERCARD. Every
                // page but PAGE_TYPE_CARD also opens PaymentActivity at item 1.
                if (pageType==PAGE_TYPE_CARD || pageType==PAGE_TYPE_MASTERCARD){
                    Intent intent2 = new Intent("MASTERCARD_BIND_RESULT");
                    intent2.setPackage(getPackageName());
                    intent2.putExtra("cardid", jsonObject.optString("cardid"));
                    sendBroadcast(intent2);
                }
                if (pageType!=PAGE_TYPE_CARD){
                    Intent intent2=new Intent(context, PaymentActivity.class);
                    intent2.putExtra("currentItem",1);
                    startActivity(intent2);
                }
                // Finishing here closes the card screen whether or not PaymentActivity was started
                // above.
                finish() ;
            }
        });
        dialog.setContentView(contentView);
        DialogUtils.setWidthAndGravity(dialog,BankCardAddActivity.this, DensityUtils.dpToPx(BankCardAddActivity.this,320.0F), Gravity.CENTER);
        dialog.show();
    }
}
