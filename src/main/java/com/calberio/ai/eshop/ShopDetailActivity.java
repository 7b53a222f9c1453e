/*
 * Shows the shop detail screen; onCreate only inflates activity_shop_detail and loads no data.
 */
package com.calberio.ai.eshop;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class ShopDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
    }
}
