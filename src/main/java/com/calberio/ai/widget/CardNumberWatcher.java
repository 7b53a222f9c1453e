/*
 * Reformats an EditText's content after each change: it strips everything but digits, passes them
 * to format, and writes the result back only when it differs. attach is the entry point, and the
 * constructor is protected so a subclass can override format.
 */
package com.calberio.ai.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a card number in fours as it is typed: "4242 4242 4242 4242". Subclasses format the
 * typed digits another way.
 */
public class CardNumberWatcher implements TextWatcher {

    private final EditText editText;
    /**
     * Set while the watcher rewrites the text; replace fires afterTextChanged again, and this flag
     * ends that nested call at once.
     */
    private boolean editing;

    protected CardNumberWatcher(EditText editText) {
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
        String out = format(s.toString().replaceAll("\\D", ""));
        if (!out.equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), out);
            // Puts the cursor at the end, so an edit in the middle moves the cursor there.
            editText.setSelection(s.length());
            editing = false;
        }
    }

    /** The typed digits as the field shows them. */
    protected String format(String digits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // Adds a space before the 5th, 9th and 13th digits, so "12345" gives "1234 5".
            if (i > 0 && i % 4 == 0) {
                out.append(' ');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
