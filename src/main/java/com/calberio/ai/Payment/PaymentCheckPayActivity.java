/*
 * Holds three payment status strings as public constants and adds nothing else to BaseActivity.
 */
package com.calberio.ai.Payment;

import com.calberio.ai.BaseActivity;

public class PaymentCheckPayActivity extends BaseActivity {
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_CHARGEABLE = "chargeable";
    public static final String STATUS_CANCELED = "canceled";


}
