/*
 * Draws an on/off switch in onDraw from the checked flag and the enabled state. The click listener
 * set in the constructor flips the flag, redraws and reports the new state. setChecked redraws
 * without calling the listener. A view holds only one click listener, so calling
 * setOnClickListener from outside replaces the toggle.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round thumb. A tap flips it and reports the
 * new state; setChecked only changes what is shown.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private OnCheckedChangeListener listener;
    /** The track's colour while on. */
    protected int onColor = Color.parseColor("#4CD964");

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            checked = !checked;
            invalidate();
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        });
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A redraw is needed because the alpha in onDraw depends on isEnabled; the platform makes
        // no click for a disabled view, so it cannot be toggled.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // The default size is 48 × 28 dp, and resolveSize lets an exact or smaller size from the
        // parent win.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        paint.setColor(checked ? onColor : Color.parseColor("#D5D5D5"));
        // The alpha is set after setColor, because setColor overwrites the alpha; a disabled
        // switch draws at half opacity.
        paint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(0, 0, w, h);
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        // The thumb is 2 px smaller than half the height, so a ring of track colour shows around
        // it.
        float r = h / 2 - 2;
        // The thumb's centre sits half a height in from the right end when on, and from the left
        // end when off.
        canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
