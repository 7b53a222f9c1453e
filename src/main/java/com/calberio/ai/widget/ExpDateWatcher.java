/*
 * Formats typed text as an expiry date, MM/YY. format() keeps at most four characters and puts a
 * slash after the first two: "1225" becomes "12/25", "123" becomes "12/3", and "12" stays "12".
 * The constructor is private, so attach() is the only way to add this watcher to a field.
 */
package com.calberio.ai.widget;

import android.widget.EditText;

/**
 * Formats a card's expiry date as MM/YY while it is typed.
 */
public class ExpDateWatcher extends CardNumberWatcher {

    private ExpDateWatcher(EditText editText) {
        super(editText);
    }

    public static void attach(EditText editText) {
        editText.addTextChangedListener(new ExpDateWatcher(editText));
    }

    @Override
    protected String format(String digits) {
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }
}
