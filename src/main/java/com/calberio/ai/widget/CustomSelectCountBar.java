/*
 * A centred 12 sp label that shows "selected/total". It turns blue when the selected count is
 * above zero and grey otherwise; for example 0/5 is grey and 2/5 is blue.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * How many of a group are chosen, as "chosen/total"; blue once any is chosen.
 */
public class CustomSelectCountBar extends AppCompatTextView {

    public CustomSelectCountBar(Context context) {
        this(context, null);
    }

    public CustomSelectCountBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(12);
    }

    public void setCount(Activity activity, int selected, int total) {
        setText(selected + "/" + total);
        setTextColor(selected > 0 ? Color.parseColor("#64A5F4") : Color.parseColor("#999999"));
    }
}
