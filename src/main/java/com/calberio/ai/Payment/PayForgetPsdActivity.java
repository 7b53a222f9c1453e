/*
 * Shows the activity_pay_forget_psd layout and does nothing else; the layout alone defines the
 * screen.
 */
package com.calberio.ai.Payment;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class PayForgetPsdActivity  extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_forget_psd);
    }

}
