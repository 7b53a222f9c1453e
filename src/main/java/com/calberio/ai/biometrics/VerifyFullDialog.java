/*
 * Shows a full-screen verification dialog that reads the stored verification settings and the
 * signed-in user's profile, then shows either a fingerprint screen or a gesture-lock screen. The
 * constructor loads the settings and inflates the layout, onCreate attaches it and wires the
 * views, and showFullScreen displays the dialog and stretches its window. A correct gesture
 * dismisses the dialog. Wrong gestures are counted, and the fifth one in a row sets a lock flag
 * that is saved back to preferences, so later dialogs start out locked.
 */
package com.calberio.ai.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.RequestParams;
import com.model.AppPreferenceStore;
import com.utils.widget.GestureLockView;
import com.utils.widget.DrawableUtils;

import org.json.JSONObject;

public class VerifyFullDialog extends Dialog {
    private Context context;
    private View contentView;
    private ImageView headImageView;
    private TextView accountTextView, accountTypeTextView;
    private TextView passwordButton;

    private TextView titleTextView, tipTextView;
    //    手指指纹界面
    private ImageView fingerImageView;
    // 手勢密碼界面
    private GestureLockView gestureLockView;

    /**
     * Counts wrong gestures for this dialog instance only. It is never saved; only the lock flag
     * that it triggers is persisted.
     */
    private int failCount;
    private VerifyBean verifyBean;

    private int currentType; //本次所用驗證方式
    private int verifyType; // 用戶設置的驗證方式

    /**
     * Compared against the value from the stored verification settings; TYPE_NONE has no screen of
     * its own in showVerifyType.
     */
    public final static int TYPE_FINGERPRINT = 1;
    public final static int TYPE_GESTURE = 2;
    public final static int TYPE_NONE = 0;

    public VerifyFullDialog(Context context) {

        super(context, R.style.AwardDialog);

        this.setCanceledOnTouchOutside(false);
        // Back can still close the dialog, but a tap outside it cannot.
        this.setCancelable(true);

        this.context = context;

        // Must run before any gesture callback, because onGestureComplete reads verifyBean for the
        // lock flag and the stored password.
        loadVerifyBean();

        // Inflated with no parent here and attached only in onCreate, so views looked up through
        // contentView work before the dialog is shown.
        contentView = View.inflate(context, R.layout.layout_verify_full_dialog, null);
    }

    private void loadVerifyBean() {
        AppPreferenceStore appPreferenceStore = new AppPreferenceStore();
        verifyBean = appPreferenceStore.getCurrentVerifyBean(context);
        verifyType = verifyBean.getVerifyType();
        currentType = verifyType;
    }

    private void setupUserInfo() {
        JSONObject jsonObject = null;
        // Users of type 3 take their profile from the nested "user" object of the stored user
        // info; all other types use the current-user JSON directly.
        if (RequestParams.getInstance(context).getUserType() == 3) {
            jsonObject = RequestParams.getInstance(context).loadUserInfo();
            if (jsonObject != null) {

                jsonObject = jsonObject.optJSONObject("user");
            }
        } else {
            jsonObject = RequestParams.getInstance(context).getCurrentUser();
        }


        // When no profile is found, the avatar and account views keep whatever the layout gives
        // them.
        if (jsonObject != null) {
            ImageLoader2.loadImage(
                    jsonObject.optString("head_img"), headImageView,
                    ImageLoader2.STYLE_HEAD);


            accountTextView.setText(jsonObject.optString("account"));

            int userType = RequestParams.getInstance(context).getUserType();
            // Types 1, 2, 3 and 5 each get a label; any other type leaves the label unchanged.
            if (userType == 1) { //老師
                accountTypeTextView.setText(R.string.account_set_teacher);
            } else if (userType == 2) {
                accountTypeTextView.setText(R.string.addnew_msg_student);
            } else if (userType == 3) {
                accountTypeTextView.setText(R.string.addnew_msg_patriarch);
            } else if (userType == 5) {
                accountTypeTextView.setText(R.string.user_type_visitor);
            }

        }
    }

    /**
     * Must run after setContentView, because some lookups go through the dialog's findViewById,
     * which only finds views once the content is set.
     */
    private void initViews() {
        contentView.findViewById(R.id.back_btn).setVisibility(View.GONE);

        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.getRoundDrawable(context, Color.WHITE, 10));


        headImageView = (ImageView) findViewById(R.id.account_img);

        accountTextView = (TextView) findViewById(R.id.account_tv);
        accountTypeTextView = (TextView) findViewById(R.id.account_type);
        // Called only after the avatar and both account views are assigned, because it writes into
        // them.
        setupUserInfo();
        passwordButton = (TextView) findViewById(R.id.password_btn);
        passwordButton.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#1c84ec"), 30));
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        titleTextView = (TextView) contentView.findViewById(R.id.title_tv);
        tipTextView = (TextView) contentView.findViewById(R.id.tip_tv);

        fingerImageView = (ImageView) contentView.findViewById(R.id.finger_img);
        gestureLockView = (GestureLockView) (contentView.findViewById(R.id.gestureLockview));
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onPointSelected(int index) {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onGestureComplete(String pwd) {


                // The lock is checked first, so once it is set even the correct password is
                // refused and the board is simply reset.
                if (verifyBean.isGestureLock()) {
                    gestureLockView.reset();
                    showMessage("失敗次數超過5次，手勢密碼已鎖定", new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                } else if (!pwd.equals(verifyBean.getGesturePassword())) { // 手勢密碼錯誤
                    gestureLockView.showError();
                    failCount++;
                    // failCount is incremented before this test, so the lock is set on the fifth
                    // wrong attempt, when failCount reaches 5.
                    if (failCount > 4) {
                        verifyBean.setGestureLock(true);
                        // Saving the flag makes the next dialog, which reloads the settings in
                        // loadVerifyBean, open already locked.
                        new AppPreferenceStore().saveVerifyBean(context, verifyBean);

                        tipTextView.setTextColor(Color.RED);
                        tipTextView.setText("失敗次數超過5次，手勢密碼已鎖定");
                        showMessage("失敗次數超過5次，手勢密碼已鎖定", new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {

                            }
                        }, null);

                    } else {
                        tipTextView.setTextColor(Color.RED);
                        // Shows the attempts left, for example after the second failure failCount
                        // is 2, so 5 - 2 = 3 tries remain.
                        tipTextView.setText("手勢密碼錯誤，您还可以尝试"
                                + (5 - failCount) + "次");
                    }
                } else {// 手勢密碼正確
                    gestureLockView.reset();
                    // Dismissing is the only way this code signals a successful check.
                    dismiss();
                }

            }
        });

        // Uses the user's configured type, so the screen matches the stored settings when the
        // dialog first opens.
        showVerifyType(verifyType);

    }


    private void showGestureVerify() {
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImageView.setVisibility(View.GONE);
        titleTextView.setText("以手勢密碼認證");
        // Shows the lock message as soon as the gesture screen opens, not only after a gesture is
        // drawn.
        if (verifyBean.isGestureLock()) {
            tipTextView.setTextColor(Color.RED);
            tipTextView.setText("失敗次數超過5次，手勢密碼已鎖定");
        }
    }

    private void showFingerVerify() {
        fingerImageView.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        titleTextView.setText("以指紋辨認認證");
    }

    /**
     * Builds a message dialog that can't be dismissed by back or an outside tap, and adds
     * listeners only when they are non-null. Any exception is printed and swallowed, so a failure
     * here does not reach the gesture callback.
     */
    private void showMessage(String message, MsgDialog.ConfirmListener clickListener,
                             MsgDialog.CancelListener cancelListener) {
        try {
            final MsgDialog colorDialog = new MsgDialog(context, null, null, message);

            colorDialog.setCancelable(false);
            colorDialog.setCanceledOnTouchOutside(false);
            if (clickListener != null) {
                colorDialog.setConfirmListener(clickListener);
            }
            if (cancelListener != null) {
                colorDialog.setCancelListener(cancelListener);
            }
            // Shows the message 100 ms later on the calling thread's looper, so it appears after
            // the current gesture handling has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    colorDialog.showCentered();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showVerifyType(int type) {

        // Any other value, including TYPE_NONE, leaves both views in their current visibility.
        switch (type) {
            case TYPE_FINGERPRINT: {
                showFingerVerify();
                break;
            }
            case TYPE_GESTURE: {
                showGestureVerify();
                break;
            }
        }
    }

    public void showFullScreen() {
        // Skips showing when the host activity is finishing, since a dialog can't be shown on a
        // window that is being torn down.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        // show() comes before the window changes; the first call triggers onCreate, which sets the
        // content and wires the views.
        this.show();

        Window dialogWindow = this.getWindow();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Fills the screen in both directions, and the translucent black background set next dims
        // whatever lies behind the card.
        dialogWindow.setAttributes(lp);

        ColorDrawable colorDrawble = new ColorDrawable(Color.parseColor("#88000000"));
        dialogWindow.setBackgroundDrawable(colorDrawble);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attaches the inflated layout at full size; initViews depends on this step having run
        // first.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();

    }


}
