package com.calberio.ai.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a card number in fours as it is typed: "4242 4242 4242 4242".
 */
public class CardNumberWatcher implements TextWatcher {

    private final EditText editText;
    private boolean editing;

    private CardNumberWatcher(EditText editText) {
        this.editText = editText;
    }

    public static void attach(EditText editText) {
        editText.addTextChangedListener(new CardNumberWatcher(editText));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                out.append(' ');
            }
            out.append(digits.charAt(i));
        }
        if (!out.toString().equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), out);
            editText.setSelection(s.length());
            editing = false;
        }
    }
}
