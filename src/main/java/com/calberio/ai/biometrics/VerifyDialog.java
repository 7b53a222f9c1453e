/*
 * Gates an action behind identity verification by fingerprint, gesture pattern or account
 * password, and reports the outcome through VerifyListener. The constructors read the stored
 * VerifyBean to choose the starting mode, while views are looked up and wired only in onCreate,
 * which ends in switchVerifyType. Fingerprint and gesture failures lead, through message dialogs,
 * to password mode. The password is checked by a server login-verify request; on success it clears
 * the gesture lock and can replace a third-party saved login with the verified account. The mode
 * methods and callbacks share verifyType, initialVerifyType, verifyBean and errorCount.
 */
package com.calberio.ai.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.GestureLockView;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private View contentView;
    private ImageView closeBtn;
    private TextView titleTv;
    private TextView tipTv;
    private TextView switchTv;
    private TextView confirmTv;
    private LinearLayout passwordLayout;
    private EditText passwordEdit;
    private ImageView showNumImg;
    /**
     * Toggled by the show_num click; false means the password field is masked.
     */
    private boolean passwordVisible;
    private ImageView fingerImg;
    private GestureLockView gestureLockView;
    private LinearLayout guideLayout;
    private TextView goVerifySetTv;
    /**当前验证方式*/
    private int verifyType;
    /**加载状态*/
    private LoadingDialog loadingDialog;
    /**
     * Prompt shown while the fingerprint sensor is listening; showFingerDialog builds a new one on
     * each call, and it stays null until fingerprint authentication first starts.
     */
    private Dialog fingerDialog;
    private VerifyListener listener;
    /**Configured verify type, target of the switch button in password mode*/
    private int initialVerifyType;
    /**验证配置信息*/
    private VerifyBean verifyBean;
    /**
     * Wrong gestures counted since construction; neither loadVerifyState nor reinitialize resets
     * it.
     */
    private int errorCount;
    /**是否引导跳转*/
    private boolean guideMode;

    /**
     * Mode codes compared with VerifyBean.getVerifyType() and with the type passed to the second
     * constructor.
     */
    public static final int VERIFY_TYPE_PASSWORD=0;
    public static final int VERIFY_TYPE_FINGER=1;
    public static final int VERIFY_TYPE_GESTURE=2;

    /**
     * The current and the initial mode both come from the stored configuration. Only the layout is
     * inflated here, and view lookups wait for onCreate. Back and outside touches do not close the
     * dialog, so it ends through the close button, the settings link or a successful verification.
     */
    public VerifyDialog(Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        this.context = context;

        loadVerifyState();
        contentView = View.inflate(context, R.layout.layout_verify_dialog, null);

    }
    /**
     * Runs from onCreate and again from reinitialize. Each call creates a new LoadingDialog,
     * re-registers every listener and ends by showing the widgets for the current verifyType.
     */
    private void initViews() {
        loadingDialog=new LoadingDialog(this.context);
        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(this.context, Color.WHITE, 10));
        closeBtn = contentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        titleTv = contentView.findViewById(R.id.title_tv);
        tipTv = contentView.findViewById(R.id.tip_tv);

        switchTv = contentView.findViewById(R.id.switch_tv);
        switchTv.setOnClickListener(this);
        confirmTv = contentView.findViewById(R.id.confirm_tv);
        confirmTv.setOnClickListener(this);

        passwordLayout = contentView.findViewById(R.id.password_layout);
        passwordLayout.setBackground(DrawableUtils.createBorderedDrawable(this.context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        passwordEdit=contentView.findViewById(R.id.password_edit);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard Done action runs the same check as the confirm button, and returning true
        // consumes the event.
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyPassword();
                return true;
            }
            return false;
        });

        showNumImg= contentView.findViewById(R.id.show_num);
        showNumImg.setOnClickListener(this);

        fingerImg = contentView.findViewById(R.id.finger_img);

        gestureLockView = contentView.findViewById(R.id.gestureLockview);
        gestureLockView.init();
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener(){

            @Override
            public void onGestureComplete(String password) {
                // A correct gesture dismisses the dialog and reports success only when a listener
                // is set; with no listener the dialog stays open.
                if(password.equals(verifyBean.getGesturePassword())){
                    if (listener != null) {
                        dismiss();
                        listener.onVerified();
                    }
                }else {
                    gestureLockView.clearGesture();
                    errorCount++;
                    // after five wrong gestures the gesture lock is locked
                    if (errorCount > 4) {
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        tipTv.setText(context.getString(R.string.verify_tips7));
                        showMessage(context.getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                // The lock flag is persisted before reinitialize reloads the bean
                                // and rebuilds the views for the stored type; in gesture mode
                                // showGestureMode then sees isGestureLock and routes the user to
                                // password.
                                verifyBean.setGestureLock(true);
                                new AppPreferenceStore().saveVerifyBean(context, verifyBean);
                                reinitialize();
                            }
                        }, null);
                    } else {
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        // Shows the attempts left as 5 - errorCount. After the first wrong gesture
                        // errorCount is 1 and the tip shows 4; on the fifth wrong gesture
                        // errorCount becomes 5, which passes the > 4 check and takes the lock
                        // branch above.
                        tipTv.setText(context.getString(R.string.verify_tips6, "" + (5 - errorCount)));
                    }
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onPointsChanged(int count){

            }

            // The lock view's own error shows verify_tips5 without counting an attempt.
            @Override
            public void onError() {
                tipTv.setTextColor(Color.parseColor("#f7598f"));
                tipTv.setText(R.string.verify_tips5);
            }
        });

        guideLayout = contentView.findViewById(R.id.guide_layout);
        goVerifySetTv= contentView.findViewById(R.id.go_verify_set);
        goVerifySetTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        goVerifySetTv.getPaint().setAntiAlias(true);
        // Leaves for the settings screen and dismisses without calling the listener.
        goVerifySetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, VerifySetActivity.class));
                dismiss();
            }
        });
        switchVerifyType(verifyType);
    }
    /**
     * Read only by showPasswordMode, so it must be set before that method runs, at the latest
     * before the dialog is first shown in password mode.
     */
    public void setGuideMode(boolean mode){
        guideMode=mode;
    }
    /**
     * Also resets initialVerifyType to the stored type; the second constructor overrides both
     * values after calling this.
     */
    private void loadVerifyState(){
        verifyBean=new AppPreferenceStore().getCurrentVerifyBean(context);
        verifyType=verifyBean.getVerifyType();
        initialVerifyType=verifyType;
    }
    /**
     * Needs contentView, which every constructor sets. For a dialog built with an explicit type,
     * this replaces that type with the stored one.
     */
    private void reinitialize(){
        loadVerifyState();
        initViews();
    }
    /**
     * Uses the password field's window token, which works while the field is hidden.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }
    private void switchToPassword(){
        switchVerifyType(VERIFY_TYPE_PASSWORD);
    }

    /**
     * Tapping the fingerprint image restarts authentication, and authentication also starts at
     * once when this mode is shown.
     */
    private void showFingerprintMode(){
        hideKeyboard();
       titleTv.setText(R.string.verify_finger);
        tipTv.setText(R.string.verify_finger_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        switchTv.setVisibility(View.VISIBLE);
        confirmTv.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        gestureLockView.setVisibility(View.GONE);
        fingerImg.setVisibility(View.VISIBLE);
        fingerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprintAuth();
            }
        });
        startFingerprintAuth();
    }

    private void showGestureMode(){
        hideKeyboard();
        titleTv.setText(R.string.verify_gesture);
        tipTv.setText(R.string.verify_gesture_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        switchTv.setVisibility(View.VISIBLE);
        confirmTv.setVisibility(View.GONE);
        guideLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        // While gesture input is locked, the user is only offered a message whose confirmation
        // switches to password mode.
        if(verifyBean.isGestureLock){
            showMessage(context.getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    switchToPassword();
                }
            },null);
        }
    }

    /**
     * The switch link is hidden when the configured mode is password, because there is nothing to
     * switch back to. Guide mode also hides it and shows the guide layout instead.
     */
    private void showPasswordMode(){
        showKeyboardDelayed();
        titleTv.setText(R.string.verify_password);
        tipTv.setText(R.string.verify_password_tips);
        tipTv.setTextColor(Color.parseColor("#646464"));
        passwordEdit.setText("");
        passwordLayout.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        fingerImg.setVisibility(View.GONE);
        confirmTv.setVisibility(View.VISIBLE);
        if(initialVerifyType==VERIFY_TYPE_PASSWORD){
            switchTv.setVisibility(View.GONE);
        }else {
            switchTv.setVisibility(View.VISIBLE);
        }
        if(guideMode){
            guideLayout.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.GONE);
        }
    }
    /**
     * Focus and the keyboard toggle run 200 ms later on a Handler, after this call returns.
     * toggleSoftInput flips the keyboard's state instead of forcing it open.
     */
    private void showKeyboardDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                passwordEdit.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }
    /**
     * Does nothing when the hosting Activity is finishing. Otherwise it shows the dialog, then
     * passes 320 dp converted to pixels and centre gravity to DialogUtils.setDialogPosition.
     */
    public void showCentered(){
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        DialogUtils.setDialogPosition(this, context,  DensityUtils.dpToPx(context, 320.0F), Gravity.CENTER);
    }
    /**
     * The prompt can be closed with back or with its cancel button, and any dismissal cancels the
     * fingerprint authentication through the dismiss listener. Its show is posted 100 ms later
     * inside a try, so a failure to show only prints a stack trace.
     */
    public void showFingerDialog(){
        fingerDialog=new Dialog(context, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_finger, null);
        view.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        View cancelBtn=view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(view);
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fingerDialog.show();
                    DialogUtils.setDialogPosition(fingerDialog, context, DensityUtils.dpToPx(context, 240.0F), Gravity.CENTER);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }, 100);

    }

    /**
     * The outcomes are routed as follows: onStart shows the prompt, and success closes both
     * dialogs and notifies. Unsupported hardware, no passcode, an unavailable sensor and
     * cancellation each show a message whose confirm switches to password. A failed match only
     * toasts. Among errors only lockout is handled, and help messages are ignored.
     */
    public void startFingerprintAuth() {
        FingerprintHelper.authenticate(context, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onStart() {
                showFingerDialog();
            }

            @Override
            public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if(fingerDialog!=null){
                    fingerDialog.dismiss();
                }
                // Unlike the gesture path, this dismissal happens whether or not a listener is
                // set.
                dismiss();
                if (listener != null) {
                    listener.onVerified();
                }
            }

            @Override
            public void onHardwareUnsupported() {
                showMessage(context.getString(R.string.fingerprint_tips2), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        switchToPassword();
                    }
                },null);
            }

            @Override
            public void onNoPasscode() {
                showMessage(context.getString(R.string.fingerprint_tips3),new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        switchToPassword();
                    }
                },null);
            }

            @Override
            public void onUnavailable() {
                showMessage(context.getString(R.string.fingerprint_tips4), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        switchToPassword();
                    }
                },null);
            }

            @Override
            public void onHelp(int helpMsgId, CharSequence helpString) {

            }

            @Override
            public void onError(int errMsgId, CharSequence errString) {
                // Other error codes are ignored. errString + "" turns the CharSequence into a
                // String, and a null value becomes "null".
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    showMessage(errString + "", new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            if(fingerDialog!=null){
                                fingerDialog.dismiss();
                            }
                            switchVerifyType(VERIFY_TYPE_PASSWORD);
                        }
                    },null);
                }
            }

            @Override
            public void onFailed() {
                ToastUtils.showToast(context.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onCancel() {
                showMessage(context.getString(R.string.fingerprint_tips1),new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        switchToPassword();
                    }
                },null);
            }
        }, null);
    }
    /**
     * The message cannot be dismissed by back or an outside touch, and null listeners are simply
     * not attached. The show is posted 100 ms later, so only exceptions from building the dialog
     * reach the catch.
     */
    private void showMessage(String msg, MsgDialog.ConfirmListener clickListener, MsgDialog.CancelListener cancelListener){
        try {
            MsgDialog dialog = new MsgDialog(context, null, null, msg);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (clickListener != null) {
                dialog.setConfirmListener(clickListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.showCentered();
                }
            }, 100);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void verifyPassword() {
        // Surrounding spaces are trimmed, so " abc " is sent as "abc"; an empty result only shows
        // a toast and sends nothing.
        String password=passwordEdit.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            ToastUtils.showToast(context.getString(R.string.login_tips28));
        }else {
            loadingDialog.show();
            LastUser lastUser=new AppPreferenceStore().getLastUser(context);
            // The request combines the last saved user's school code, name, type and phone code
            // with the typed password.
            HashMap<String, Object> map = RequestParams.createLoginOnlyVerifyParams(lastUser.schoolCode, lastUser.userName, password, null, lastUser.userType, lastUser.phoneCode);
            RequestParams.getInstance(context).startTask(map, new ApiTask.TaskCallback() {
                @Override
                public void onStart2(ApiTask.TaskType taskType) {

                }

                @Override
                public void onProgress2(ApiTask.TaskType taskType, int progress, int progressPercent) {

                }

                @Override
                public void onResult2(ApiTask.TaskType taskType, Object result) {
                    loadingDialog.dismiss();
                    // A null result only hides the loading dialog. An Error result shows its
                    // message, and any other non-JSONObject result does nothing.
                    if (result != null) {
                        if (result instanceof Error) {
                            Error error = (Error) result;
                            showMessage(error.getMessage(), null, null);
                            return;
                        }

                        JSONObject root = result instanceof JSONObject ? (JSONObject) result : null;
                        switch (taskType) {
                            case TaskType_UserLoginOnlyVerify:
                                if (root != null) {
                                    // A 305 code shows the server's msg, and confirming it clears
                                    // the field and opens BlankActivity as UNLOCK_PAGE with the
                                    // last user's account, type and phone code.
                                    if (root.optInt("code") == 305) {
                                        showMessage(root.optString("msg"), new MsgDialog.ConfirmListener() {
                                            @Override
                                            public void onClick() {
                                                passwordEdit.setText("");
                                                Intent intent = new Intent(context, BlankActivity.class);
                                                intent.putExtra("type", BlankActivity.UNLOCK_PAGE);
                                                intent.putExtra("account", lastUser.userName);
                                                intent.putExtra("userType", lastUser.userType);
                                                intent.putExtra("phone_code", lastUser.phoneCode);
                                                context.startActivity(intent);
                                            }
                                        }, null);
                                        return;
                                    }
                                    // A code other than 200 shows the server's msg. A response
                                    // with no code field is treated as success.
                                    if (root.has("code")) {
                                        int code = root.optInt("code");
                                        if (code != 200) {
                                            showMessage(root.optString("msg"), null, null);
                                            return;
                                        }
                                    }
                                    // Success is acted on only when a listener is set. It clears
                                    // and saves the gesture lock, then hides the keyboard, which
                                    // requires the context to be an Activity, and only then
                                    // dismisses and notifies.
                                    if(listener!=null){
                                        verifyBean.setGestureLock(false);
                                        new AppPreferenceStore().saveVerifyBean(context, verifyBean);
                                        DialogUtils.hideKeyboard((Activity) context);
                                        dismiss();
                                        listener.onVerified();
                                        // a third-party login is replaced by the verified account
                                        if (lastUser.th_type != null && lastUser.th_code != null) {
                                            JSONObject userJson = RequestParams.getInstance(context).loadUserInfo().optJSONObject("user");
                                            if (userJson != null) {
                                                String phone = userJson.optString("account");
                                                String areaCode = userJson.optString("phone_code");
                                                // The MD5-signed password is stored both as
                                                // lastUser.pwd and as the "password" entry in the
                                                // saved user list.
                                                String token=RequestParams.md5Sign(password);
                                                String head_img = userJson.optString("head_img");
                                                String name_zh = userJson.optString("name_zh");
                                                String name_en = userJson.optString("name_en");

                                                int userType=lastUser.userType;

                                                // area becomes the index of the phone-code entry
                                                // whose code equals areaCode, and a later match
                                                // overwrites an earlier one. For example, a match at
                                                // index 3 gives 3, while no match keeps the default
                                                // 1.
                                                int area= 1;
                                                JSONArray jsonArray = RequestParams.getInstance(context).getPhoneCodes();
                                                for(int p=0;p<jsonArray.length();p++){
                                                    JSONObject phoneJson=jsonArray.optJSONObject(p);
                                                    String code = phoneJson.optString("code");
                                                    if(code.equals(areaCode)){
                                                        area=p;
                                                    }
                                                }

                                                lastUser.th_type=null;
                                                lastUser.th_code=null;
                                                lastUser.userName=phone;
                                                lastUser.phoneCode=areaCode;
                                                lastUser.pwd=token;

                                                new AppPreferenceStore().saveLastUser(context, lastUser);

                                                // Rebuilds the saved user list without any entry
                                                // whose account equals phone, ignoring case, then
                                                // appends the new entry so this account appears
                                                // once, at the end.
                                                JSONArray newArray=new AppPreferenceStore().getUserList(context);
                                                JSONArray oldArray=new JSONArray();
                                                for(int i=0;i<newArray.length();i++){
                                                    JSONObject oldJson=newArray.optJSONObject(i);
                                                    if(!oldJson.optString("account").equalsIgnoreCase(phone)){
                                                        oldArray.put(oldJson);
                                                    }
                                                }
                                                JSONObject newObj=new JSONObject();
                                                try {
                                                    newObj.put("account",phone);
                                                    newObj.put("password",token);
                                                    newObj.put("user_type",userType);
                                                    newObj.put("user_img",head_img);
                                                    newObj.put("user_area",area);
                                                    newObj.put("name_zh",name_zh);
                                                    newObj.put("name_en",name_en);
                                                    oldArray.put(newObj);
                                                    new AppPreferenceStore().saveUserList(context,oldArray);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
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
                public void onCancel2(ApiTask.TaskType taskType) {

                }

                @Override
                public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag2) {

                }
            });
        }
    }
    /**
     * Every dismissal path, including those inside callbacks, goes through here, so fingerprint
     * authentication is cancelled when in fingerprint mode.
     */
    @Override
    public void dismiss() {
        cancelFingerDialog();
        super.dismiss();
    }
    /**
     * Returns the mode on screen, which changes with each switch, not the configured one.
     */
    public int getVerifyType(){
        return verifyType;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_btn:
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
                break;
            case R.id.switch_tv:
                // Toggles between password and the configured mode. With gesture configured:
                // gesture, then password, then gesture.
                if(verifyType==VERIFY_TYPE_PASSWORD){
                    switchVerifyType(initialVerifyType);
                }else {
                    switchVerifyType(VERIFY_TYPE_PASSWORD);
                }
                break;
            case R.id.confirm_tv:
                verifyPassword();
                break;
            case R.id.show_num:
                if(!passwordVisible){
                    showNumImg.setImageResource(R.drawable.icon_verify_pwsd_show);
                    passwordVisible=true;
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Moves the cursor to the end of the trimmed text, so a value ending in spaces
                    // puts the cursor before them.
                    passwordEdit.setSelection(passwordEdit.getText().toString().trim().length());
                }else {
                    passwordVisible=false;
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordEdit.setSelection(passwordEdit.getText().toString().trim().length());
                    showNumImg.setImageResource(R.drawable.icon_verify_pwsd_hint);
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after initViews here, so switchVerifyType and the mode methods need
        // the dialog to have been shown first.
        this.setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }
    public void switchVerifyType(int type){
        // Cancelling before verifyType is overwritten matters, since cancelFingerDialog tests the
        // old mode to decide whether fingerprint authentication is running.
        if(type==VERIFY_TYPE_PASSWORD){
            cancelFingerDialog();
        }
        // Any type other than the three constants is stored but changes no views.
        verifyType=type;
        switch (type){
            case VERIFY_TYPE_FINGER:
                showFingerprintMode();
                break;
            case VERIFY_TYPE_GESTURE:
                showGestureMode();
                break;
            case VERIFY_TYPE_PASSWORD:
                showPasswordMode();
                break;
        }
    }
    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }
    /**
     * onVerified comes after a successful check and dismissal; onClose comes from the close button
     * before dismissal.
     */
    public interface VerifyListener {
        void onVerified();
        void onClose();
    }

    /**
     * The stored bean is still loaded for the gesture password and lock flag, but both the current
     * and the switch-target mode become the given type.
     */
    public VerifyDialog(Context context,int type) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        this.context = context;

        loadVerifyState();
        initialVerifyType=type;
        verifyType=type;
        contentView = View.inflate(context, R.layout.layout_verify_dialog, null);
    }

    /**
     * Acts only in fingerprint mode and calls cancel without checking whether authentication is
     * running.
     */
    public void cancelFingerDialog(){
        if(verifyType==VERIFY_TYPE_FINGER){
            FingerprintHelper.cancelAuthentication();
        }
    }
}
