/*
 * Shows a full-screen dialog that cannot be cancelled, in which the user types an email
 * verification code for a second login check. The masked address comes from
 * CalberioApp.pendingNotice. The resend button asks the server to email a new code, and the
 * confirm button submits the typed code. Both requests report back through onResult2, which shows
 * errors and, on success, either starts a 60-second resend countdown or notifies the
 * OnVerifySuccessListener. Views are wired only in onCreate, which runs on the first show(), and
 * onStop resets any running countdown.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.MsgDialogHelper;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SecondVerifyDialog extends Dialog implements ApiTask.TaskCallback{

    /**
     * Must be an Activity, because the close button and the countdown ticks both cast it to one.
     */
    private Context context;
    /**
     * Shown before each request and dismissed first thing in onResult2, whatever the result.
     */
    private LoadingDialog loadingDialog;

    private TextView titleView;
    private TextView tipView;
    private EditText codeEdit;

    private TextView resetView;
    private TextView confirmView;
    private ImageView closeButton;

    private View contentView;

    /**
     * Filled from CalberioApp.pendingNotice in initViews; only its masked form is displayed.
     */
    private String email = "";

    /**
     * Seconds in one resend countdown; countdownRemaining returns to this value when the countdown
     * ends or the dialog stops.
     */
    int countdownTotal = 60;
    /**
     * Stays at 60 while no countdown runs; the resend handler treats any other value as a
     * countdown in progress and ignores the tap.
     */
    int countdownRemaining = 60;

    private OnVerifySuccessListener successListener;

    /**
     * Timer of the running countdown, or null; each tick compares its own timer to this so ticks
     * from a replaced or cancelled timer do nothing.
     */
    private Timer countdownTimer;

    public static String maskEmail(String email) {
        if (email == null || email.isEmpty()) return email;
        int index = email.indexOf("@");
        if (index <= 2) return email;
        return email.substring(0, 2) + "***" + email.substring(index);
    }

    public SecondVerifyDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);

        // Back key and outside taps cannot close it; within this class only the close button
        // dismisses it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        this.context = context;

        // Inflated here so the view tree exists, but the lookups and listeners wait for initViews
        // in onCreate.
        contentView = View.inflate(context, R.layout.layout_second_verify_dialog, null);
    }

    private void initViews(){

        loadingDialog = new LoadingDialog(context);

        titleView = contentView.findViewById(R.id.title_tv);
        tipView = contentView.findViewById(R.id.tip_tv);
        codeEdit = contentView.findViewById(R.id.code_edit);

        resetView = contentView.findViewById(R.id.reset_tv);
        confirmView = contentView.findViewById(R.id.confirm_tv);

        closeButton = contentView.findViewById(R.id.close_btn);

        View contentLayout = contentView.findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE, 10) );
        resetView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1890FF"), 50) );
        confirmView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1890FF"), 50) );

        codeEdit.setBackground(
                DrawableUtils.createStrokeDrawable(context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2)
        );

        // Read at setup time, so pendingNotice must hold the address before the dialog is first
        // shown.
        String email = this.email = CalberioApp.pendingNotice;

        tipView.setText(context.getString(R.string.login_email_code_tip, maskEmail(email)));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard before dismissing so it does not stay open over the Activity.
                DialogUtils.hideKeyboard((Activity) context);
                dismiss();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a countdown countdownRemaining runs from 59 down to 1, so taps are
                // ignored until it is reset to 60.
                boolean isResendEnabled = countdownRemaining == 60;
                if(!isResendEnabled){
                    return;
                }
                sendVerifyCode();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerifyCode();
            }
        });
    }

    private void sendVerifyCode() {
        loadingDialog.show();
        RequestParams requestParams = RequestParams.getInstance(context);
        requestParams.startTask(RequestParams.buildEmailVcodeParams(), this);
    }

    private void submitVerifyCode() {
        String code = codeEdit.getText().toString();
        // An empty code only shows a hint message; no request is sent.
        if (DialogUtils.isEmpty(code)) {
            String hintText = context.getString(R.string.reset_pwd_input_vcode);
            MsgDialogHelper.showMsgDialog(context, hintText, null, null);
        }else{
            loadingDialog.show();
            RequestParams requestParams = RequestParams.getInstance(context);
            requestParams.startTask(RequestParams.buildLoginVerifyParams(code), this);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object o) {
        // Dismissed before any early return so the spinner never stays on screen.
        loadingDialog.dismiss();

        if (o == null) {
            return;
        }else if(o instanceof Error){
            String errMsg = ((Error) o).getMessage();
            MsgDialogHelper.showMsgDialog(context, errMsg, null, null);
            return;
        }

        JSONObject json = null;
        if (o instanceof JSONObject) {
            json = (JSONObject) o;
        }

        if (json == null) {
            return;
        }
        // A missing code reads as 0, so it counts as a failure and the server's msg is shown.
        int resCode = json.optInt("code");
        if (resCode != 200) {
            String msg = json.optString("msg");
            MsgDialogHelper.showMsgDialog(context, msg, null, null);
            return;
        }

        switch (taskType) {
            case TaskType_User_Gen_Email_Vcode:
                MsgDialogHelper.showMsgDialog(context, context.getString(R.string.login_tips33), null, null);
                // The countdown starts only after the server confirmed the send, so a failed send
                // leaves resend usable.
                startCountdown();
                break;
            case TaskType_User_Login_Login_Verify:
                // The dialog stays open here; the listener decides what happens next.
                if (successListener != null) {
                    successListener.onSuccess();
                }
                break;
        }
    }

    @Override
    public void onCancel2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType taskType, Object o, Object o1) {

    }

    @Override
    public void onStart2(ApiTask.TaskType taskType) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType taskType, int i, int i1) {

    }

    protected void startCountdown() {
        // Daemon timer, so it cannot keep the process alive; its tasks run off the UI thread,
        // hence runOnUiThread below.
        Timer timer = new Timer(true);
        countdownTimer = timer;

        // 创建一个定时任务，每秒执行一次  
        TimerTask task = new TimerTask() {
            public void run() {
                // 将ui相关操作放到UI线程中执行  
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Drops a tick already queued when onStop or a new countdown replaced the
                        // timer.
                        if (countdownTimer != timer) {
                            return;
                        }

                        // Starting from 60, the first tick shows 59 one second after the start;
                        // the 60th tick reaches 0.
                        countdownRemaining--;
                        // 更新UI，例如更新一个TextView的文本  
                        resetView.setText(String.format(context.getString(R.string.login_tips50), countdownRemaining + ""));
                        resetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        resetView.setTextColor(Color.parseColor("#646464"));
                        resetView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#33000000"), 50));

                        // Restores the button's normal look and resets the counter so the resend
                        // handler accepts taps again.
                        if (countdownRemaining == 0) {

                            resetView.setText(String.format(context.getString(R.string.login_reset_send)));
                            resetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            resetView.setTextColor(Color.WHITE);
                            resetView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1890FF"), 50));
                            timer.cancel();
                            countdownTimer = null;
                            countdownRemaining = countdownTotal;
                        }
                    }
                });
            }
        };

        // 安排定时任务在1秒后开始执行，然后每秒执行一次  
        timer.schedule(task, 1000, 1000);
    }

    public void setOnVerifySuccessListener(OnVerifySuccessListener listener) {
        this.successListener = listener;
    }

    public interface OnVerifySuccessListener {
        void onSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));

        // Runs after setContentView, and only once per dialog instance, since onCreate is called
        // on the first show.
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping mid-countdown cancels it and restores the button, so the next show starts with
        // resend enabled.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownRemaining = countdownTotal;
            resetView.setText(String.format(context.getString(R.string.login_reset_send)));
            resetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            resetView.setTextColor(Color.WHITE);
            resetView.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1890FF"), 50));
        }
    }

    public void showAtCenter() {
        // Skips showing when the host Activity is finishing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
        }

        show();

        // Sets the width to 270 dp, centred, after show().
        DialogUtils.setDialogWidth(this, context, DensityUtils.dp2px(context, 270.0F), Gravity.CENTER);
    }
}
