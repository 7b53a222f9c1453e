package com.calberio.ai.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A switch whose "on" colour the screen chooses; a tap flips it.
 */
public class BaseSwitchView extends SwitchButton {

    public BaseSwitchView(Context context) {
        this(context, null);
    }

    public BaseSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchStatus(boolean on) {
        setChecked(on);
    }

    public boolean isSwitchOn() {
        return isChecked();
    }

    public void setStytleColor(int color) {
        onColor = color;
        invalidate();
    }
}
