package com.qualevia.tapngosdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Tap & Go SDK's payment result (the SDK is not served): the result code and
 * message a payment returns. "0" is a completed payment. A result read from an Intent takes the
 * "resultCode" and "resultMessage" extras; a result made from a code alone has that code as its
 * message.
 */
public class b_2 {

    private final String code;
    private final String message;

    public b_2(Intent data, Activity activity) {
        String resultCode = data == null ? null : data.getStringExtra("resultCode");
        String resultMessage = data == null ? null : data.getStringExtra("resultMessage");
        this.code = resultCode;
        this.message = resultMessage != null ? resultMessage : resultCode;
    }

    public b_2(String code, Activity activity) {
        this.code = code;
        this.message = code;
    }

    // The result code.
    public String e() {
        return code;
    }

    // The result message.
    public String c() {
        return message;
    }
}
