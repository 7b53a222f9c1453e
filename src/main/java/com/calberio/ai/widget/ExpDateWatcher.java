package com.calberio.ai.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a card's expiry date as MM/YY while it is typed.
 */
public class ExpDateWatcher implements TextWatcher {

    private final EditText editText;
    private boolean editing;

    private ExpDateWatcher(EditText editText) {
        this.editText = editText;
    }

    public static void attach(EditText editText) {
        editText.addTextChangedListener(new ExpDateWatcher(editText));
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
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        String out = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!out.equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), out);
            editText.setSelection(s.length());
            editing = false;
        }
    }
}
