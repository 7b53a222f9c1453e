/*
 * Pass-through screen that hands a URL from its own extras to an external app through the implicit
 * action "hk.com.hkicl", then relays that app's result code to its caller and closes.
 */
package com.calberio.ai.Payment;

import android.content.Intent;
import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utils.ToastUtils;

public class HkiclEntryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hkicl_entry);
        launchHkiclApp();
    }

    private void launchHkiclApp() {

        try {
            Intent intent = new Intent();
            intent.setAction("hk.com.hkicl");
            intent.putExtra("url", getIntent().getStringExtra("url"));
            // If no app handles the action, startActivityForResult throws, and the catch shows a
            // toast and finishes with no result set.
            startActivityForResult(intent, 104);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("未安裝應用程序");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return, whatever the request code or data, forwards only the result code and
        // closes this screen.
        setResult(resultCode, new Intent(this, PaymentActivity.class));
        finish();
    }
}
