package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots: the dot of the current page shows the selected image, the others the
 * normal one.
 */
public class PageGuide extends LinearLayout {

    private int selectedRes;
    private int normalRes;
    private int selected;

    public PageGuide(Context context) {
        this(context, null);
    }

    public PageGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotResources(int selectedRes, int normalRes) {
        this.selectedRes = selectedRes;
        this.normalRes = normalRes;
    }

    // count dots of dotSize pixels, spacing pixels apart; the first is selected.
    public void initDots(int count, int dotSize, int spacing) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(dotSize, dotSize);
            if (i > 0) {
                lp.leftMargin = spacing;
            }
            addView(dot, lp);
        }
        selected = 0;
        setSelect(0);
    }

    public void setSelect(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == selected ? selectedRes : normalRes);
        }
    }
}
