/*
 * Screen where the user draws a gesture pattern twice to set it as their verification method. The
 * first completed drawing is kept in firstPassword and the view is reset; the second drawing is
 * compared with it. On a match a dialog is shown, and confirming it stores the pattern in the
 * saved VerifyBean, returns RESULT_OK and closes the screen. On a mismatch both drawings are
 * discarded, the device vibrates and the user starts again from the first drawing.
 */
package com.calberio.ai.biometrics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.VerifyBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.utils.ToastUtils;
import com.utils.widget.GestureLockView;

public class GestureSetActivity extends BaseActivity
{
    private TextView errorView;
    private TextView tipView;
    private GestureLockView gestureView;
    private String firstPassword;

    /**
     * A short 100 ms pulse, used only when the second drawing does not match the first.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    private void initView()
    {
        ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.verify_title_gesture);
        tipView = findViewById(R.id.tip_tv);
        errorView = findViewById(R.id.error_tv);
        gestureView = findViewById(R.id.gestureView);
        gestureView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onCount(int count) {

            }

            @Override
            public void onError() {
                // This message stays until the next completed gesture clears it.
                errorView.setText(R.string.verify_tips5);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onGestureComplete(final String password) {

                errorView.setText("");
                // Empty covers both null at start and the "" set after a pair finishes, so either
                // way the next drawing counts as the first.
                if (TextUtils.isEmpty(firstPassword)){
                    // first drawing: remember it and ask for confirmation
                    firstPassword = password;
                    tipView.setText(R.string.verify_gesture_tips2);
                    gestureView.reset();
                }else{

                    if(firstPassword.equals(password)){
                        // Cleared before the dialog appears, so if it is dismissed without
                        // confirming, the next drawing starts a new pair.
                        firstPassword = "";
                        tipView.setText(R.string.verify_gesture_tips1);
                        showMessageDialog(getString(R.string.verify_gesture_tips4), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick()
                            {
                                // The bean is read when the dialog is confirmed, so only the type
                                // and gesture string are changed and its other fields keep their
                                // saved values.
                                VerifyBean bean = new AppPreferenceStore().getCurrentVerifyBean(context);
                                bean.setVerifyType(VerifyBean.TYPE_GESTURE);
                                bean.setGesturePassword(password);
								new AppPreferenceStore().saveVerifyBean(context, bean);
                                setResult(RESULT_OK);
                                finish();
                            }
                            }, null);
                        // Clears the drawn pattern while the dialog is showing.
                        gestureView.reset();
                    }else {
                        // Mismatch: the pattern is shown as an error and the stored first drawing
                        // is dropped.
                        gestureView.showError();
						firstPassword = "";
						vibrate();
                        tipView.setText(R.string.verify_gesture_tips1);
                        ToastUtils.show(getString(R.string.verify_gesture_tips3));
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_set);
        setTopPaddingHeight(Color.parseColor("#f1f5fa"));
        initView();
    }
}
