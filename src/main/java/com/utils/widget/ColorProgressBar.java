/*
 * Draws one rectangle of the paint colour from the left edge, as wide as the stored percentage of
 * the view width. setProgress clamps its input to 0..100 and requests a redraw.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 网页加载用的细条进度条：按进度（0-100）从左往右画一段纯色
 */
public class ColorProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;

    public ColorProgressBar(Context context, int color) {
        super(context);
        paint.setColor(color);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF63A5F3);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps partial pixels: 33 percent of a 250px view fills 82.5px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
