// Stands in for the Stripe Android SDK's PaymentMethod: a card the billing service accepted, by its id.
package com.stripe.android.model;

public class PaymentMethod {
    private final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
