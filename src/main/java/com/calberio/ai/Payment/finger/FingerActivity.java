/*
 * Shows a prompt screen for fingerprint payment: the open button moves to PaymentManageActivity,
 * and the left and close buttons just finish this screen.
 */
package com.calberio.ai.Payment.finger;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.Payment.PaymentManageActivity;
import com.calberio.ai.R;

public class FingerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Back is consumed and finishes only on ACTION_DOWN, which avoids a second finish on the
     * matching UP event. Other keys go on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.open_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The left and close buttons share one branch, so both only finish the screen.
        switch (view.getId()) {
            case R.id.btn_left:
            case R.id.close_btn:
                finish();
                break;
            case R.id.open_btn:
                Intent intent = new Intent(this, PaymentManageActivity.class);
                startActivity(intent);
                // Finishing after the launch removes this prompt from the back stack, so pressing
                // back in payment management does not return here.
                finish();
                break;
            default:
                break;
        }
    }
}
