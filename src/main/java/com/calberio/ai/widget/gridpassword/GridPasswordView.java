/*
 * Stacks an invisible number field under a row of six bordered boxes, and the field holds the real
 * digits. Its TextWatcher redraws the boxes as dots and calls the listener after every change.
 * Tapping the row calls requestInput, which focuses the field and asks for the keyboard. The
 * length filter caps the text at six, and onInputFinish fires on every change that leaves exactly
 * six digits, including setPassword with six digits.
 */
package com.calberio.ai.widget.gridpassword;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The six boxes of the payment password. The digits go into one hidden field; each box shows a
 * dot for a digit typed. Every change is reported, and so is the sixth digit.
 */
public class GridPasswordView extends FrameLayout {

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }

    private static final int LENGTH = 6;
    private final EditText input;
    private final TextView[] boxes = new TextView[LENGTH];
    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = context.getResources().getDisplayMetrics().density;
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter also applies to setText, so setPassword with more than six characters keeps
        // only the first six.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        // Alpha 0 keeps the field laid out and focusable while the boxes drawn over it are what
        // the user sees.
        input.setAlpha(0f);
        input.setCursorVisible(false);
        // The field is 44 dp tall, the same height as the boxes it sits under.
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * d)));
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(20);
            box.setTextColor(Color.BLACK);
            GradientDrawable border = new GradientDrawable();
            border.setStroke((int) d, Color.parseColor("#CCCCCC"));
            box.setBackground(border);
            boxes[i] = box;
            row.addView(box, new LinearLayout.LayoutParams(0, (int) (44 * d), 1));
        }
        // The row is added after the field, so it lies on top and receives the taps.
        addView(row);
        row.setOnClickListener(v -> requestInput());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String psw = s.toString();
                for (int i = 0; i < LENGTH; i++) {
                    // Each box shows a dot for a typed digit, never the digit itself.
                    boxes[i].setText(i < psw.length() ? "\u25CF" : "");
                }
                if (listener != null) {
                    listener.onTextChanged(psw);
                    // This is checked only when a listener is set, and it fires every time a
                    // change leaves six digits, not just the first time.
                    if (psw.length() == LENGTH) {
                        listener.onInputFinish(psw);
                    }
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    public String getPassWord() {
        return input.getText().toString();
    }

    public void setPassword(String password) {
        input.setText(password);
    }

    /** Focuses the hidden field and brings up the number keyboard. */
    public void requestInput() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is only requested when the input method service is available.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
