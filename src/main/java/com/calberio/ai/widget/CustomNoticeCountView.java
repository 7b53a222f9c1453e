/*
 * A "- n +" stepper that keeps its count between a minimum and a maximum. A tap on either sign
 * works out count ± 1 and drops it if it falls outside [min, max]. Otherwise it stores and shows
 * the new count, then calls the registered click listener with the tapped sign view, so the
 * listener reads the new value through getCurruntCount(). The count starts at 0, and the range
 * applies only to taps, not to values set directly.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "- n +" stepper for how many of a reply option to take, kept between its minimum and
 * maximum; after each step the screen's click listener reads the new count.
 */
public class CustomNoticeCountView extends LinearLayout {

    private final TextView countText;
    /**
     * With no range set, only the minimum of 0 bounds the taps, because the maximum defaults to
     * Integer.MAX_VALUE.
     */
    private int max = Integer.MAX_VALUE;
    private int min = 0;
    private int count;
    private View.OnClickListener clickListener;

    public CustomNoticeCountView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // 8 dp turned into pixels with the screen density, for example 24 px at density 3.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView minus = button(context, "-", pad);
        countText = new TextView(context);
        countText.setPadding(pad, 0, pad, 0);
        countText.setTextColor(Color.parseColor("#282828"));
        TextView plus = button(context, "+", pad);
        addView(minus);
        addView(countText);
        addView(plus);
        minus.setOnClickListener(v -> step(-1, v));
        plus.setOnClickListener(v -> step(1, v));
        // Starts the display at 0; setCurruntCountText does no range check, so this holds even if
        // a later range excludes 0.
        setCurruntCountText(0);
    }

    private TextView button(Context context, String text, int pad) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setTextSize(18);
        b.setPadding(pad, 0, pad, 0);
        return b;
    }

    private void step(int delta, View v) {
        int next = count + delta;
        // Example: with count 3 and max 3, "+" gives next = 4 > 3, so the count stays and the
        // listener is not called.
        if (next < min || next > max) {
            return;
        }
        setCurruntCountText(next);
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    /**
     * The maximum comes first in the arguments, then the minimum.
     */
    public void setRange(int max, int min) {
        this.max = max;
        this.min = min;
    }

    /**
     * Stores and shows the value as given, without clamping it to [min, max].
     */
    public void setCurruntCountText(int count) {
        this.count = count;
        countText.setText(String.valueOf(count));
    }

    public int getCurruntCount() {
        return count;
    }

    public void setMClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setmRootViewVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
