package com.utils;

import android.app.Activity;

import com.qualevia.tapngosdk.b_2;

/**
 * Stand-in for the Tap & Go payment service, which cannot be reached here: a payment is never
 * made, so pay() reports a failure with the code of a payment the user did not complete.
 */
public class TapAndGoHelper {

    public interface TapAndGoListener {
        void onFailure(b_2 response);
    }

    // The code PaymentActivity also uses for a payment that did not complete.
    private static final String CODE_NOT_PAID = "SA998";

    private final Activity activity;
    private TapAndGoListener listener;

    public TapAndGoHelper(Activity activity) {
        this.activity = activity;
    }

    public void setListener(TapAndGoListener listener) {
        this.listener = listener;
    }

    public void pay(String payload, String amount, String currency, String remark, String notifyUrl) {
        if (listener != null) {
            listener.onFailure(new b_2(CODE_NOT_PAID, activity));
        }
    }
}
