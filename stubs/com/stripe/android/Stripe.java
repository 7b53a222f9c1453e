// Stands in for the Stripe Android SDK's Stripe client: a billing service, so it answers unpaid: every card is declined.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.function.BiConsumer;

public class Stripe {
    /** The billing service's answer. This stand-in never changes it; only a test in this package may. */
    static BiConsumer<PaymentMethodCreateParams, ApiResultCallback<PaymentMethod>> service =
            (params, callback) -> callback.onError(new Exception("Your card was declined."));

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /** The answer arrives on the main thread, after the call has returned. */
    public void createPaymentMethod(PaymentMethodCreateParams params, ApiResultCallback<PaymentMethod> callback) {
        BiConsumer<PaymentMethodCreateParams, ApiResultCallback<PaymentMethod>> answer = service;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(params, callback));
    }
}
