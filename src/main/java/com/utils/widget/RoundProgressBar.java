/*
 * Draws a full ring in one color and a progress arc over it, both sized from the view's shorter
 * side and centered. Each setter stores its value and calls invalidate, and onDraw rebuilds the
 * geometry from the current size on every pass.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：底色圆环 + 从 12 点钟方向顺时针画出的进度弧（进度 0-100）
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /** 圆环颜色 */
    private int cricleColor = Color.LTGRAY;
    /** 进度弧颜色 */
    private int cricleProgressColor = Color.parseColor("#08B8BF");
    private int progress = 0;
    private final int max = 100;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
        invalidate();
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped, so e.g. 150 shows a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Stroke is a tenth of the shorter side, never under 2 px.
        float strokeWidth = Math.max(2, size / 10);
        // Inset by half the stroke so the ring's outer edge touches the bounds: size 200 gives
        // stroke 20 and radius 90.
        float radius = size / 2 - strokeWidth / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(cricleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(cricleProgressColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees starts at the top; progress 25 sweeps 360 × 25 / 100 = 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        // The paint is shared, so the cap goes back to BUTT before the next pass draws the base
        // ring.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }
}
