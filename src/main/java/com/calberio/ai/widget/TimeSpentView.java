/*
 * Draws a bar of five evenly spaced stops and keeps the selected stop in one field used by touch
 * and drawing. On ACTION_UP the tap's x is turned arithmetically into the nearest stop, and the
 * view redraws and calls the listener. The stops up to the selected one are filled.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stops (0..4, one star to five). A tap selects the nearest stop and reports it.
 */
public class TimeSpentView extends View {

    public interface OnTimeSpentChangeListener {
        void onTimeSpentChanged(int progress);
    }

    private static final int STOPS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected = 0;
    private OnTimeSpentChangeListener listener;

    public TimeSpentView(Context context) {
        this(context, null);
    }

    public TimeSpentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeSpentChangeListener(OnTimeSpentChangeListener listener) {
        this.listener = listener;
    }

    private float stopX(int stop) {
        float r = getHeight() / 2f;
        // With width 220 px and height 24 px, r is 12 and the step is 196 / 4 = 49, so stop 3
        // lands at 12 + 147 = 159.
        return r + (getWidth() - 2 * r) * stop / (STOPS - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float r = getHeight() / 2f;
            float step = (getWidth() - 2 * r) / (STOPS - 1);
            // The stop index is found by rounding rather than by scanning: x = 100 gives (100 −
            // 12) / 49 ≈ 1.8, which rounds to 2. Taps past either end clamp to 0 or 4.
            selected = Math.max(0, Math.min(STOPS - 1, Math.round((event.getX() - r) / step)));
            invalidate();
            if (listener != null) {
                listener.onTimeSpentChanged(selected);
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets ACTION_UP arrive here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (220 * d), widthMeasureSpec), resolveSize((int) (24 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float r = cy / 2;
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawLine(stopX(0), cy, stopX(STOPS - 1), cy, paint);
        paint.setColor(Color.parseColor("#FED200"));
        // With selected 0 this line has zero length, so only the first dot shows filled.
        canvas.drawLine(stopX(0), cy, stopX(selected), cy, paint);
        for (int i = 0; i < STOPS; i++) {
            paint.setColor(i <= selected ? Color.parseColor("#FED200") : Color.parseColor("#E5E5E5"));
            canvas.drawCircle(stopX(i), cy, r, paint);
        }
    }
}
