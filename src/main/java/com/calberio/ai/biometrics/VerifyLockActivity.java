/*
 * A lock screen that makes the signed-in user verify again by password dialog, fingerprint or a
 * drawn gesture, picked from the stored VerifyBean. onCreate sets the context field, wraps the
 * layout between inset spacers, loads the bean and then builds the views. initView ends by calling
 * switchVerifyMode with the stored type. Every successful path ends in finishAndStartPush, which
 * closes the screen and may launch the intent parked in RequestParams. Fingerprint authentication
 * is cancelled in onPause and restarted in onResume only while its dialog is showing, and back
 * presses are ignored.
 */
package com.calberio.ai.biometrics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerprintHelper;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.CalberioContextWrapper;
import com.utils.StatusBarUtil;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.GestureLockView;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyLockActivity extends AppCompatActivity {
    // 控制输入类型的常量，直接声明赋值
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_FINGER = 1;
    public static final int TYPE_GESTURE = 2;
    private VerifyBean verifyBean;
    private Context context;
    private ImageView avatarImg;
    private TextView accountTv;
    private TextView accountTypeTv;
    private TextView passwordBtn;
    private int verifyType;
    private TextView titleTv;
    private TextView tipTv;
    private ImageView fingerImg;
    private GestureLockView gestureLockView;
    private TextView loginOutTv;
    /**
     * Wrong gesture attempts in this activity instance; only the gesture lock flag it triggers is
     * saved, so a recreated activity starts again at zero.
     */
    private int errorCount;
    /**
     * Created lazily on the first fingerprint onStart; it is null until then, which is why callers
     * check it before dismissing.
     */
    private Dialog fingerDialog;
    /**
     * Spacer views built in setEdgeToEdge; they are null until that call, so onCreate must run it
     * before styling topView.
     */
    public View topView;
    public View bottomView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Falls back to the device locale unless the stored user info has a "langs" entry with opt
        // 1 and a known lang_code. Entries are read in order and a later match overrides an
        // earlier one. For example, [{opt:1,lang_code:"zh"},{opt:1,lang_code:"en"}] ends as
        // ENGLISH. Codes other than cht, zh and en leave the locale unchanged.
        Locale locale = Locale.getDefault();
        if (RequestParams.getInstance(newBase).loadUserInfo() != null) {
            JSONArray langs = RequestParams.getInstance(newBase).loadUserInfo().optJSONArray("langs");
            if (langs != null && langs.length() > 0) {
                for (int i = 0; i < langs.length(); i++) {
                    JSONObject langObj = langs.optJSONObject(i);
                    if (langObj.optInt("opt") == 1) {
                        if (langObj.optString("lang_code").equalsIgnoreCase("cht")) {
                            locale = Locale.TRADITIONAL_CHINESE;
                        }
                        if (langObj.optString("lang_code").equalsIgnoreCase("zh")) {
                            locale = Locale.SIMPLIFIED_CHINESE;
                        }
                        if (langObj.optString("lang_code").equalsIgnoreCase("en")) {
                            locale = Locale.ENGLISH;
                        }
                    }
                }
            }
        }

        super.attachBaseContext(CalberioContextWrapper.wrap(newBase, locale));
    }

    /**
     * Must run before initView, because switchVerifyMode and the gesture listener both read
     * verifyBean and verifyType.
     */
    private void initVerifyType() {
        verifyBean = new AppPreferenceStore().getCurrentVerifyBean(context);
        verifyType = verifyBean.getVerifyType();
    }

    private void bindAccountInfo() {
        // Type 3 users keep their profile nested under "user" in the full user info, while other
        // types use getCurrentUser. If neither gives an object, the avatar and labels stay at
        // their layout defaults.
        JSONObject usrObj = null;
        if (RequestParams.getInstance(context).getUserType() == 3) {
            JSONObject jsonObject = RequestParams.getInstance(context).loadUserInfo();
            if (jsonObject != null) {
                usrObj = jsonObject.optJSONObject("user");
            }
        } else {
            usrObj = RequestParams.getInstance(context).getCurrentUser();
        }
        if (usrObj != null) {
            ImageLoader2.loadImage(usrObj.optString("head_img"), avatarImg, ImageLoader2.STYLE_HEAD);
            accountTv.setText(usrObj.optString("account"));
            // Only types 1, 2, 3 and 5 get a label; any other type leaves accountTypeTv as it was.
            int userType = RequestParams.getInstance(context).getUserType();
            if (userType == 1) {
                accountTypeTv.setText(R.string.account_set_teacher);
            } else if (userType == 2) {
                accountTypeTv.setText(R.string.addnew_msg_student);
            } else if (userType == 3) {
                accountTypeTv.setText(R.string.addnew_msg_patriarch);
            } else if (userType == 5) {
                accountTypeTv.setText(R.string.user_type_visitor);
            }
        }

    }

    private void finishAndStartPush() {
        // Finishes first, then starts the stored pending intent only when the activity was
        // launched with isPush true. The static field is cleared after use so the same intent is
        // not launched twice.
        finish();
        boolean isPush = getIntent().getBooleanExtra("isPush", false);
        if (isPush) {
            Intent intent = RequestParams.pendingIntent;
            if (intent != null) {
                startActivity(intent);
                RequestParams.pendingIntent = null;
            }
        }
    }

    private void showFingerMode() {
        fingerImg.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        titleTv.setText(R.string.verify_finger);
        // Authentication starts as soon as fingerprint mode is shown; tapping fingerImg starts it
        // again.
        startFingerprintVerify();
    }

    private void showGestureMode() {
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        titleTv.setText(R.string.verify_gesture);
        // A gesture lock saved earlier is shown at once in red. onComplete still rejects every
        // drawn pattern while the lock holds.
        if (verifyBean.isGestureLock()) {
            tipTv.setTextColor(Color.RED);
            tipTv.setText(R.string.verify_tips7);
        }
    }

    private void showFingerDialog() {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        fingerDialog.setCanceledOnTouchOutside(false);
        View fingerView = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);
        // Only cancel is offered. Any dismissal, including the one in onSucceeded, runs the
        // dismiss listener and cancels the ongoing FingerprintHelper authentication.
        fingerView.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        fingerView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerDialog.dismiss();
            }
        });
        fingerDialog.setContentView(fingerView);
        fingerDialog.show();
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });

        // The dialog window is 240dp wide and centred.
        DialogUtils.setDialogWindow(fingerDialog, this, DensityUtils.dp2px(context, 240.0F), Gravity.CENTER);
    }

    private void showMsgDialog(String msg, final MsgDialog.ConfirmListener confirmListener, final MsgDialog.CancelListener cancelListener) {
        try {
            // The dialog cannot be dismissed by back or by an outside touch. A null listener
            // leaves that button's default behaviour in MsgDialog.
            final MsgDialog b = new MsgDialog(context, null, null, msg);
            b.setCancelable(false);
            b.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                b.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                b.setCancelListener(cancelListener);
            }

            // Shown 100 ms later through a Handler rather than straight away, so it appears after
            // the current event has been handled.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    b.showCentered();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(R.string.verify_title_lock);
        findViewById(R.id.back_btn).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setBackground(DrawableUtils.getRoundRectDrawable(context, Color.WHITE, 10));

        avatarImg = findViewById(R.id.account_img);
        accountTv = findViewById(R.id.account_tv);
        accountTypeTv = findViewById(R.id.account_type);
        bindAccountInfo();

        passwordBtn = findViewById(R.id.password_btn);
        passwordBtn.setBackground(DrawableUtils.getRoundRectDrawable(context, Color.parseColor("#1c84ec"), 30));
        passwordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 opens the password form. Only onVerified leaves the lock screen; closing
                // the dialog leaves the user here.
                VerifyDialog verifyDialog = new VerifyDialog(context, 0);
                verifyDialog.setListener(new VerifyDialog.VerifyListener() {
                    @Override
                    public void onVerified() {
                        finishAndStartPush();
                    }

                    @Override
                    public void onClose() {

                    }
                });
                verifyDialog.showCentered();
            }
        });
        titleTv = findViewById(R.id.title_tv);
        tipTv = findViewById(R.id.tip_tv);

        fingerImg = findViewById(R.id.finger_img);
        fingerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFingerprintVerify();
            }
        });

        gestureLockView = findViewById(R.id.gestureLockview);
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int len) {

            }

            @Override
            public void onComplete(String input) {
                // While the lock is set, input is discarded without being compared, and the same
                // lock message is shown again.
                if (verifyBean.isGestureLock()) {
                    gestureLockView.reset();
                    showMsgDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                    return;
                }
                if (input.equals(verifyBean.getGesturePassword())) {
                    gestureLockView.reset();
                    finishAndStartPush();
                } else {
                    gestureLockView.showError();
                    // Counts toward a limit of five. After the third miss the tip shows 5 - 3 = 2
                    // tries left. On the fifth miss errorCount reaches 5, which is greater than 4,
                    // so the lock is set.
                    errorCount++;
                    // five wrong attempts lock gesture verification
                    if (errorCount > 4) {
                        verifyBean.setGestureLock(true);
                        // The lock is written to preferences so it also holds after this screen is
                        // recreated.
                        new AppPreferenceStore().saveVerifyBean(context, verifyBean);
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        tipTv.setText(getString(R.string.verify_tips7));
                        showMsgDialog(getString(R.string.verify_tips7), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {

                            }
                        }, null);
                    } else {
                        tipTv.setTextColor(Color.parseColor("#f7598f"));
                        tipTv.setText(getString(R.string.verify_tips6, "" + (5 - errorCount)));
                    }
                }
            }

            @Override
            public void onError() {
                // onError is a separate signal from the gesture view. It shows a tip but does not
                // add to errorCount.
                tipTv.setTextColor(Color.parseColor("#f7598f"));
                tipTv.setText(R.string.verify_tips5);
            }
        });


        loginOutTv = findViewById(R.id.login_out_tv);
        loginOutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMsgDialog(getString(R.string.verify_tips8), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        // For each stored account, the saved VerifyBean is replaced by a new one
                        // that carries only the account name. This drops each account's lock
                        // settings before the account list is cleared.
                        AppPreferenceStore store = new AppPreferenceStore();
                        JSONArray userList = store.getUserList(context);
                        if (userList != null && userList.length() > 0) {
                            for (int i = 0; i < userList.length(); i++) {
                                JSONObject item = userList.optJSONObject(i);
                                VerifyBean bean = new VerifyBean();
                                bean.setUserName(item.optString("account"));
                                store.saveVerifyBean(context, bean);
                            }
                        }
                        store.saveLastUser(context, null);
                        store.saveUserList(context, null);

                        RequestParams params = RequestParams.getInstance(context);
                        params.saveSchoolCode(null);
                        params.setUserInfo(null);
                        params.saveChannel(null);
                        // Closes every tracked activity and then this one, so the login screen
                        // becomes the only screen left.
                        CalberioApp.getInstance().finishAllActivities();
                        finish();
                        startActivity(new Intent(context, LoginActivity.class));
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });

        switchVerifyMode(verifyType);

    }

    /**
     * TYPE_PASSWORD changes no views and unknown values are ignored. Either way the password
     * button stays available for verifying.
     */
    public void switchVerifyMode(int type) {
        switch (type) {
            case TYPE_PASSWORD:

                break;
            case TYPE_FINGER:
                showFingerMode();
                break;
            case TYPE_GESTURE:
                showGestureMode();
                break;
        }
    }

    public void startFingerprintVerify() {
        FingerprintHelper.authenticate(context, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onStart() {
                // The dialog is created only when none is showing, so repeated taps or restarts
                // from onResume never stack dialogs.
                if (fingerDialog == null) {
                    showFingerDialog();
                } else {
                    if (!fingerDialog.isShowing()) {
                        showFingerDialog();
                    }
                }
            }

            @Override
            public void onNoPasscode() {
                showMsgDialog(context.getString(R.string.fingerprint_tips3), null, null);
            }

            @Override
            public void onCancel() {
                showMsgDialog(context.getString(R.string.fingerprint_tips1), null, null);
            }

            @Override
            public void onUnavailable() {
                showMsgDialog(context.getString(R.string.fingerprint_tips4), null, null);
            }

            @Override
            public void onHardwareUnsupported() {
                showMsgDialog(context.getString(R.string.fingerprint_tips2), null, null);
            }

            @Override
            public void onFailed() {
                // A non-matching finger only shows a toast; authentication goes on and there is no
                // attempt limit here.
                ToastUtils.show(context.getString(R.string.fingerprint_tips5));
            }

            @Override
            public void onError(int code, CharSequence msg) {
                // Only error code 7 gets handling: after the user confirms, the fingerprint dialog
                // closes and switchVerifyMode runs with TYPE_PASSWORD. Other codes are ignored, so
                // the dialog stays open.
                if (code == 7) {
                    showMsgDialog(msg + "", new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            if (fingerDialog != null) {
                                fingerDialog.dismiss();
                            }
                            switchVerifyMode(TYPE_PASSWORD);
                        }
                    }, null);
                }
            }

            @Override
            public void onHelp(int helpMsgId, CharSequence helpString) {
            }

            @Override
            public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (fingerDialog != null) {
                    // Dismissal is guarded so that a failure there still lets finishAndStartPush
                    // run.
                    try {
                        fingerDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finishAndStartPush();
            }
        }, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_verify_lock);
        // This second call replaces the content set just above with a fresh inflation of the same
        // layout wrapped between spacers. The findViewById calls in initView therefore resolve
        // against this wrapped copy.
        setEdgeToEdge(R.layout.activity_verify_lock);
        StatusBarUtil.setBarViewColor(topView, Color.parseColor("#f1f5fa"));
        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
        initVerifyType();
        initView();
        // The app-wide flag stays true for as long as this activity exists; onDestroy sets it back
        // to false.
        CalberioApp.isAdvertiseShown = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalberioApp.isAdvertiseShown = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sensor when the screen leaves the foreground; onResume decides whether to
        // start it again.
        FingerprintHelper.cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A dialog still showing means authentication was in progress before the pause, so it is
        // started again; otherwise nothing restarts.
        if (fingerDialog != null && fingerDialog.isShowing()) {
            startFingerprintVerify();
        }
    }

    /**
     * Left empty so back does not close the lock screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void setEdgeToEdge(int layoutId) {
        View view = getLayoutInflater().inflate(layoutId, null);
        LinearLayout linearLayout = new LinearLayout(VerifyLockActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);

        // Both spacers start at height 0, and the content takes all remaining space through weight
        // 1. The insets listener below gives the spacers their real heights.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        topView = new View(this);
        topView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        linearLayout.addView(topView, layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        linearLayout.addView(view, layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bottomView = new View(this);
        // The navigation bar spacer is white from API 26 and black below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bottomView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } else {
            bottomView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        }
        linearLayout.addView(bottomView, layoutParams3);
        super.setContentView(linearLayout);
        // With decor fitting turned off and transparent bars, the app draws behind the system
        // bars, so the spacers have to take up that space.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        StatusBarUtil.setLightStatusBar(getWindow(), true);
        StatusBarUtil.setLightNavigationBar(context, getWindow(), true);
        // Each inset pass resizes the spacers to the status bar's top inset and the navigation
        // bar's bottom inset. For example, 72 px and 126 px give a 72 px top spacer and a 126 px
        // bottom spacer. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

            ViewGroup.LayoutParams topLayoutParams = topView.getLayoutParams();
            topLayoutParams.height = statusBarHeight;
            topView.setLayoutParams(topLayoutParams);

            ViewGroup.LayoutParams bottomLayoutParams = bottomView.getLayoutParams();
            bottomLayoutParams.height = navigationBarHeight;
            bottomView.setLayoutParams(bottomLayoutParams);

            return insets;
        });
    }

}
