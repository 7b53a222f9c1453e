// Stands in for the Stripe Android SDK's ApiResultCallback: the answer to a request to the billing service.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
