// Stands in for the Stripe Android SDK's PaymentConfiguration: keeps the publishable key the app sets.
package com.stripe.android;

public class PaymentConfiguration {
    private static String publishableKey;

    public static void init(String key) {
        publishableKey = key;
    }
}
