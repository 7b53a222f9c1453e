/*
 * Re-authenticates the most recently stored account with a password button, a fingerprint or a
 * gesture pattern, then replays that account's saved credentials as a second-login request.
 * loadLastUser picks the last entry of the stored user list and its per-account VerifyBean, and
 * initView binds the views and chooses the verification mode from that bean. Each successful local
 * check calls login(), which sends the request with this activity as callback. onResult2 then
 * either opens a second verification dialog or goes straight to completeLogin, which stores the
 * session, rewrites the saved account list and opens MainActivity. login() fills the account,
 * password and userArea fields that completeLogin and the unlock dialog read later, so it must run
 * before them.
 */
package com.calberio.ai.biometrics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.SecondVerifyDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.TUILogin;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.GestureLockView;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyLoginActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Verification settings for lastAccount: mode, gesture password and lock flag. Replaced
     * whenever the account is switched, and saved back once the gesture lock is set.
     */
    VerifyBean verifyBean;

    private GestureLockView gestureLockView;
    private ImageView fingerImage;
    /**
     * Saved user list; its last entry is the most recent login, because completeLogin appends the
     * fresh entry at the end.
     */
    JSONArray accounts;
    /**
     * Entry whose stored credentials login() submits; it stays null when no accounts are saved,
     * and then login() does nothing.
     */
    JSONObject lastAccount;

    /**
     * Last accepted second-login response, kept so completeLogin can still read it after the
     * second verification dialog succeeds.
     */
    private JSONObject loginResponse;
    /**
     * Kept so onResume can tell whether authentication was still in progress when the activity
     * paused.
     */
    private Dialog fingerprintDialog;

    private ImageView accountImage;
    private TextView accountNameText;
    private TextView accountTypeText;
    private TextView titleText;
    private TextView tipText;
    private TextView loginButton;
    /**
     * Wrong gesture attempts, held only in memory; only the lock flag it triggers is persisted.
     */
    private int errorCount;

    /**
     * Copied from lastAccount by login() and read back by completeLogin when it saves the last
     * user and the account list.
     */
    private String account,password;
    /**
     * Index into the phone code list, not a code itself.
     */
    private int userArea;
    private static final int REQUEST_SWITCH_USER = 101;
    //------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_login);
        setTopPaddingHeight(Color.parseColor("#f1f5fa"));
        // Must run before initView, which reads lastAccount and verifyBean to fill the header and
        // pick the mode.
        loadLastUser();
        initView();
    }

    /**
     * Runs only after the server accepted the second login, with loginResponse already set by
     * onResult2 or kept for the second verification dialog.
     */
    private void completeLogin(){
        JSONObject user = null;
        if (loginResponse != null) {
            user = loginResponse.optJSONObject("user");
            // Without a token no session, heartbeat or IM setup happens, although a present user
            // object is still saved below.
            if (loginResponse.has("token")) {
                RequestParams requestParams = RequestParams.getInstance(context);
                requestParams.setUserInfo(loginResponse);
                CalberioApp.getInstance().triggerHeartbeat();
                if (requestParams.hasIm()) {
                    // A type 2 user whose IM is switched off is logged out of IM; otherwise an IM
                    // user signature is requested.
                    if (requestParams.getUserType() == 2 && !requestParams.isImOn()) {
                        TUILogin.logout(null);
                    } else {
                        requestParams.startTask(RequestParams.buildImUserSigParams(), null);
                    }
                } else {
                    TUILogin.logout(null);
                }
                RequestParams.getInstance(context).startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
            }
        }
        // A response without a user object saves nothing and does not navigate.
        if (user != null) {
            RequestParams.getInstance(this).startTask(RequestParams.schoolTermsParams(), null);
            int userType = user.optInt("type");
            JSONArray phoneCodeList = RequestParams.getInstance(this).getPhoneCodes();
            String phoneCode = null;
            if (phoneCodeList != null && phoneCodeList.length() > 0) {
                // userArea selects by position: an area of 1 takes the second entry's code, and an
                // index past the end leaves phoneCode null.
                JSONObject object = phoneCodeList.optJSONObject(userArea);
                if (object != null) {
                    phoneCode = object.optString("code");
                }
            }
            LastUser lastUser = new LastUser();
            lastUser.userName = account;
            lastUser.phoneCode = phoneCode;
            lastUser.userType = userType;
            if (password != null)
                lastUser.pwd = password;
            AppPreferenceStore preferenceStore = new AppPreferenceStore();
            preferenceStore.saveLastUser(this, lastUser);

            // The account list is only rewritten when a password is known, so the list always
            // holds credentials that login() can resend.
            if (!TextUtils.isEmpty(password)) {
                JSONArray accounts = new AppPreferenceStore().getUserList(this);
                JSONArray updatedAccounts = new JSONArray();
                // Drops every entry for this account, ignoring case, before appending the new one;
                // for example [A, B, C] after logging in as b becomes [A, C, b], so loadLastUser
                // picks b next time.
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject accountItem = accounts.optJSONObject(i);
                    if (!accountItem.optString("account").equalsIgnoreCase(account)) {
                        updatedAccounts.put(accounts.optJSONObject(i));
                    }
                }
                JSONObject accountItem = new JSONObject();
                try {
                    accountItem.put("account", account);
                    accountItem.put("password", password);
                    accountItem.put("user_type", userType);
                    accountItem.put("user_img", user.optString("head_img"));
                    accountItem.put("user_area", userArea);
                    accountItem.put("name_zh", user.optString("name_zh"));
                    accountItem.put("name_en", user.optString("name_en"));
                    updatedAccounts.put(accountItem);
                    JSONArray reversedAccounts = new JSONArray();
                    for (int i = updatedAccounts.length() - 1; i >= 0; i--) {
                        reversedAccounts.put(updatedAccounts.optJSONObject(i));
                    }
                    // The list is persisted in the order built above, with the current account
                    // last.
                    new AppPreferenceStore().saveUserList(this, updatedAccounts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Every user type other than 1 has its school code saved from the current user that
            // RequestParams now holds.
            if (userType != 1) {
                JSONObject jsonObject = RequestParams.getInstance(this).getCurrentUser();
                if (jsonObject != null) {
                    RequestParams.getInstance(this).saveSchoolCode(jsonObject.optString("school_code"));
                }
            }

            // This activity is not finished here; the back key and back button are handled
            // separately below.
            RequestParams.getInstance(this).refreshData(this);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Loads the saved accounts, picks the newest one, and opens the switch screen first when there
     * is more than one.
     */
    private void loadLastUser(){
        accounts = new AppPreferenceStore().getUserList(this);
        if (accounts != null) {
            if (accounts.length() > 0) {
                lastAccount = accounts.optJSONObject(accounts.length() - 1);
                // With two or more accounts and no "not_intent" extra, the switch screen opens at
                // once; its pick arrives in onActivityResult, which replaces lastAccount.
                if (accounts.length() > 1 && !getIntent().getBooleanExtra("not_intent", false)){
                    switchAccount();
                }
            }
        }
        if (lastAccount != null) {
            // Verification settings are stored per account, keyed by the account string.
            verifyBean = new AppPreferenceStore().getVerifyBean(this, lastAccount.optString("account"));
        } else {
            verifyBean = new VerifyBean();
        }
    }

    /**
     * Called again after an account switch, so every view and listener is rebound for the new
     * lastAccount and verifyBean.
     */
    private void initView(){
        TextView topTitle =  (TextView)findViewById(R.id.toolbar_title);
        topTitle.setText(R.string.verify_title_login);

        TextView switchAccount = (TextView) findViewById(R.id.right_btn);
        switchAccount.setVisibility(View.VISIBLE);
        switchAccount.setText(R.string.verify_switch_account);
        switchAccount.setOnClickListener(this);

        accountImage = findViewById(R.id.account_img);
        accountNameText = findViewById(R.id.account_tv);
        accountTypeText = findViewById(R.id.account_type);

        if(lastAccount != null){
            ImageLoader2.loadImage(lastAccount.optString("user_img"), accountImage, ImageLoader2.STYLE_HEAD);
            accountNameText.setText(lastAccount.optString("account"));
            int type = lastAccount.optInt("user_type");
            // A type with no case here, such as 4, leaves the label text unchanged.
            switch (type){
                case 1:
                    accountTypeText.setText(R.string.account_set_teacher);
                    break;
                case 2:
                    accountTypeText.setText(R.string.addnew_msg_student);
                    break;
                case 3:
                    accountTypeText.setText(R.string.addnew_msg_patriarch);
                    break;
                case 5:
                    accountTypeText.setText(R.string.user_type_visitor);
                    break;
            }
        }

        titleText = findViewById(R.id.title_tv);
        tipText = findViewById(R.id.tip_tv);

        //finger
        fingerImage = (ImageView)findViewById(R.id.finger_img);
        fingerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprintAuth();
            }
        });

        //gesture lock
        gestureLockView = (GestureLockView)findViewById(R.id.gestureLockview);
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {
            }
            @Override
            public void onComplete(String pwd) {

                // Once locked, every gesture is rejected before it is compared, so further
                // attempts cannot unlock it.
                if (verifyBean.isGestureLock()) {
                    tipText.setTextColor(Color.parseColor("#f7598f"));
                    tipText.setText(R.string.verify_tips7);
                    gestureLockView.reset();
                    showMessageDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                    return;
                }

                // Compares the drawn pattern string with the stored gesture password; a match
                // resets the view and sends the login request.
                if (pwd.equals(verifyBean.getGesturePassword())) {
                    gestureLockView.reset();
                    login();
                } else {
                    gestureLockView.showError();
                    errorCount++;
                    // five wrong gestures lock gesture verification
                    if (errorCount > 4) {
                        verifyBean.setGestureLock(true);
                        new AppPreferenceStore().saveVerifyBean(context, verifyBean);
                        tipText.setTextColor(Color.parseColor("#f7598f"));
                        tipText.setText(R.string.verify_tips7);
                        showMessageDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {

                            }
                        }, null);
                    } else {
                        tipText.setTextColor(Color.parseColor("#f7598f"));
                        // Shows the remaining attempts: after the second miss errorCount is 2, so
                        // the tip reads 3.
                        tipText.setText(context.getString(R.string.verify_tips6, (5 - errorCount) + ""));
                    }
                }
            }
            @Override
            public void onProgress(int count) {}
            @Override
            public void onError() {
                // A drawing error only changes the tip and does not count as a wrong attempt.
                tipText.setTextColor(Color.parseColor("#f7598f"));
                tipText.setText(R.string.verify_tips5);
            }
        });

        loginButton = (TextView) findViewById(R.id.login_tv);
        loginButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1c84ec"), 30));
        loginButton.setOnClickListener(this);

        // The saved mode is only used when the bean reports isLogin; otherwise the password button
        // is shown.
        if (verifyBean.isLogin()) {
            showVerifyMode(verifyBean.verifyType);
        } else {
            showVerifyMode(VerifyBean.TYPE_PASSWORD);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sensor while paused; onResume restarts it if the fingerprint dialog is still
        // on screen.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the scan only when it was interrupted mid-dialog, not on every resume.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            startFingerprintAuth();
        }
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Both loading dialogs are cleared first, so any result, including an error, ends the
        // spinner started by login().
        removeDialog(DIALOG_LOADING_FINISHABLE);
        removeDialog(DIALOG_LOADING);
        if (result != null) {

            // An Error result is shown as a message and skips the task handling.
            if(result instanceof Error){
                showMessageDialog(((Error) result).getMessage(), null, null);
                return;
            }

            JSONObject resultJson = null;
            if (result instanceof JSONObject) {
                resultJson = (JSONObject) result;
            }

            switch (taskType) {

                case TaskType_UserSecondLogin:
                    if (resultJson != null) {
                        // A code of 305 offers a dialog whose confirm button opens the unlock page
                        // of BlankActivity for the current account, with its type and phone code.
                        if (resultJson.optInt("code") == 305) {
                            try {
                                CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.cancel), getString(R.string.confirm), resultJson.optString("msg"));
                                customerMsgDialog.setLeftListener(null);
                                customerMsgDialog.setRightListener(new CustomerMsgDialog.OnRightClickListener() {
                                    @Override
                                    public void onClick() {
                                        Intent intent = new Intent(VerifyLoginActivity.this, BlankActivity.class);
                                        intent.putExtra("type", BlankActivity.UNLOCK_PAGE);
                                        intent.putExtra("account", lastAccount.optString("account"));
                                        intent.putExtra("userType", lastAccount.optInt("user_type"));
                                        JSONArray phoneCodeList = RequestParams.getInstance(context).getPhoneCodes();
                                        String phoneCode = "";
                                        if (phoneCodeList != null && phoneCodeList.length() > 0) {
                                            // userArea here is the value login() copied from
                                            // lastAccount.
                                            JSONObject object = phoneCodeList.optJSONObject(userArea);
                                            if (object != null) {
                                                phoneCode = object.optString("code");
                                            }
                                        }
                                        intent.putExtra("phone_code", phoneCode);
                                        startActivityForResult(intent, 10021);
                                    }
                                });
                                customerMsgDialog.showCentered();
                            } catch (Exception e) {
                            }
                            return;
                        }

                        // Any other code except 200 goes to openNoticeLink; a response with no
                        // "code" field is treated as accepted.
                        if (resultJson.has("code") && resultJson.optInt("code") != 200) {
                            openNoticeLink(resultJson.optString("msg"));
                            return;
                        }
                        // 检查是否需要二次验证
                        loginResponse = resultJson;
                        // The session id is taken from the "maintain_msg" field of the accepted
                        // response.
                        RequestParams.getInstance(this).setSessionId(resultJson.optString("maintain_msg"));
                        if (loginResponse != null && loginResponse.optBoolean("secondVerify")) {
                            showSecondVerifyDialog();    // 弹出二次验证
                        } else {
                            // 不需要二次验证，直接完成登录
                            completeLogin();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The login is only completed from the dialog's success callback; completeLogin runs before
     * the dialog is dismissed.
     */
    private void showSecondVerifyDialog() {
        SecondVerifyDialog secondVerifyDialog = new SecondVerifyDialog(context);
        secondVerifyDialog.setOnVerifySuccessListener(new SecondVerifyDialog.OnVerifySuccessListener() {
            @Override
            public void onSuccess() {
                completeLogin();
                secondVerifyDialog.dismiss();
            }
        });
        secondVerifyDialog.showAtCenter();
    }

    //-------------------------------------------------------------------------------------------
    public void showVerifyMode(int mode){
        // An unknown mode value changes no views.
        switch (mode) {
            case VerifyBean.TYPE_PASSWORD:
                showPasswordMode();
                break;
            case VerifyBean.TYPE_FINGER:
                showFingerprintMode();
                break;
            case VerifyBean.TYPE_GESTURE:
                showGestureMode();
                break;
        }

    }
    /**
     * Password mode hides the title, tip, gesture view and fingerprint image; the button then logs
     * in with the stored password, not with typed input.
     */
    private void showPasswordMode(){
        titleText.setText(R.string.verify_password);
        tipText.setText(R.string.verify_password_tips);
        tipText.setTextColor(Color.parseColor("#646464"));
        titleText.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        fingerImage.setVisibility(View.GONE);
    }
    /**
     * Entering fingerprint mode starts a scan at once, without waiting for a tap on the image.
     */
    private void showFingerprintMode(){
        fingerImage.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.verify_finger);
        tipText.setText(R.string.verify_finger_tips);
        tipText.setTextColor(Color.parseColor("#646464"));
        startFingerprintAuth();
    }
    private void showGestureMode(){
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImage.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.verify_gesture);
        // A locked bean shows the lock warning as soon as gesture mode is entered.
        if (verifyBean.isGestureLock()) {
            tipText.setTextColor(Color.RED);
            tipText.setText(R.string.verify_tips7);
        } else {
            tipText.setText(R.string.verify_gesture_tips);
            tipText.setTextColor(Color.parseColor("#646464"));
        }
    }


    /**
     * Starts a fingerprint scan; onStart shows the dialog only if none is showing, and success
     * dismisses it and calls login().
     */
    public void startFingerprintAuth() {
        FingerprintHelper.authenticate(context, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onHardwareUnsupported() {
                showMessageDialog(context.getString(R.string.fingerprint_tips1), null, null);
            }

            @Override
            public void onNoPasscode() {
                showMessageDialog(context.getString(R.string.fingerprint_tips2), null, null);
            }

            @Override
            public void onCancel() {
                showMessageDialog(context.getString(R.string.fingerprint_tips4), null, null);
            }

            @Override
            public void onFailed() {
                // A rejected finger only raises a toast and leaves the dialog open.
                ToastUtils.show(context.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onUnavailable() {
                showMessageDialog(context.getString(R.string.fingerprint_tips3), null, null);
            }

            @Override
            public void onStart() {
                if (fingerprintDialog == null) {
                    showFingerprintDialog();
                } else if (!fingerprintDialog.isShowing()) {
                    showFingerprintDialog();
                }
            }

            @Override
            public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (fingerprintDialog != null) {
                    fingerprintDialog.dismiss();
                }
                login();
            }

            @Override
            public void onError(int errMsgId, CharSequence errString) {
                // 7: too many attempts, fingerprint sensor locked out
                if (errMsgId == 7) {
                    // Only this error code is shown; every other error code is ignored.
                    showMessageDialog(errString + "", new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            if (fingerprintDialog != null) {
                                fingerprintDialog.dismiss();
                            }
                        }
                    }, null);
                }
            }

            @Override
            public void onHelp(int helpMsgId, CharSequence helpString) {
            }
        }, null);
    }
    /**
     * Builds a new dialog on each call; its dismiss listener cancels the scan, so closing it with
     * the cancel button or the back key also stops authentication.
     */
    private void showFingerprintDialog() {
        fingerprintDialog = new Dialog(this, R.style.AwardDialog);
        fingerprintDialog.setCancelable(true);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        View confirmButton = root.findViewById(R.id.confirm_btn);
        // The confirm button is hidden, so the only way out is cancelling or a successful scan.
        confirmButton.setVisibility(View.GONE);
        root.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerprintDialog.dismiss();
            }
        });
        fingerprintDialog.setContentView(root);
        fingerprintDialog.show();
        // Set after show(), but it still fires on every later dismiss, including the one in
        // onSucceeded.
        fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });
        DialogUtils.setWindowLayout(fingerprintDialog, this, DensityUtils.dpToPx(context, 240f), Gravity.CENTER);
    }


    /**
     * The chosen account comes back through onActivityResult under REQUEST_SWITCH_USER.
     */
    public void switchAccount(){
        Intent intent = new Intent(this, VerifySwitchUserActivity.class);
        startActivityForResult(intent, REQUEST_SWITCH_USER);
    }




    /**
     * Sends the second-login request with lastAccount's stored account, password, area and type;
     * the reply arrives in onResult2.
     */
    public void login() {
        if (lastAccount == null) {
            return;
        }
        account = lastAccount.optString("account");
        password = lastAccount.optString("password");
        userArea = lastAccount.optInt("user_area");
        int userType = lastAccount.optInt("user_type");
        // The phone id sent with the request is the value AppPreferenceStore stores as the
        // location address.
        String phoneId = AppPreferenceStore.getLocationAddress(this);
        // Only user types 3 and 5 send a phone code, taken by userArea index; all other types send
        // null.
        if (userType == 3 || userType == 5) {
            JSONArray phoneCodeList = RequestParams.getInstance(this).getPhoneCodes();
            String phoneCode = null;
            if (phoneCodeList != null && phoneCodeList.length() > 0) {
                JSONObject object = phoneCodeList.optJSONObject(userArea);
                if (object != null) phoneCode = object.optString("code");
            }
            showLoading(DIALOG_LOADING_FINISHABLE);
            RequestParams.getInstance(this).startTask(RequestParams.buildSecondLoginParams(null, account, password, false, userType, phoneCode, phoneId), VerifyLoginActivity.this);
        } else {
            showLoading(DIALOG_LOADING_FINISHABLE);
            RequestParams.getInstance(this).startTask(RequestParams.buildSecondLoginParams(null, account, password, false, userType, null, phoneId), VerifyLoginActivity.this);
        }
    }







    //-------------------------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key down finishes both LoginActivity and this screen and consumes the event, so
        // the default back handling never runs.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            CalberioApp.getInstance().finishActivityByClassName(LoginActivity.class.getName());
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch screen either asks to close this screen or returns the chosen account as a
        // JSON string under "userInfo".
        if (requestCode == REQUEST_SWITCH_USER && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("isFinish", false)) {
                finish();
            } else {
                try {
                    // If the JSON cannot be parsed, the previous account and settings stay in
                    // place.
                    lastAccount = new JSONObject(data.getStringExtra("userInfo"));
                    verifyBean = new AppPreferenceStore().getVerifyBean(this, lastAccount.optString("account"));
                    // Rebuilding the view re-applies the mode for the new account and may start a
                    // fingerprint scan again.
                    initView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onBtnBackClick(View button) {
        // Like the back key, the toolbar back button also finishes LoginActivity before this
        // screen closes.
        CalberioApp.getInstance().finishActivityByClassName(LoginActivity.class.getName());
        super.onBtnBackClick(button);
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; only right_btn and login_tv get this listener in initView.
        if (v.getId() == R.id.right_btn) {
            switchAccount();
        } else if (v.getId() == R.id.identify_visitor) {
            Intent intent = new Intent(this, ParentRegisterActivity.class);
            intent.putExtra("isRegister", true);
            startActivity(intent);
        } else if (v.getId() == R.id.switch_tv) {
            finish();
        } else if (v.getId() == R.id.login_tv) {
            login();
        }
    }

}
