/*
 * Draws a bar of stops from min to max inclusive, with stopX spacing them evenly between margins
 * of half the height. On ACTION_UP the touch handler finds the stop nearest the finger, and select
 * clamps it into range, redraws and calls the listener. The selected field is shared by drawing,
 * touch and getSelected, and both range setters clamp it again without calling the listener. The
 * listener interfaces chain default methods, so a caller implements just one method.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bar of stops for the time spent: 5 stops in mode 0, 10 in mode 1 (homework, half hours),
 * or the stops min..max given to setRange. A tap selects the nearest stop and reports it; the
 * stops up to the selected one are filled, in the progress colour from the threshold on and in
 * blue below it.
 */
public class TimeSpentTypeView extends View {

    public interface OnTimeSpentTypeChangeListener {
        /**
         * The view calls only this method. A plain implementation is routed to onTypeChanged,
         * while the two sub-interfaces route it to their own abstract method.
         */
        default void onTimeSpentTypeChanged(int position) {
            onTypeChanged(position);
        }

        default void onTypeChanged(int position) {
        }
    }

    public interface OnSpentTypeListener extends OnTimeSpentTypeChangeListener {
        void onSpentTypeSelected(int position);

        @Override
        default void onTimeSpentTypeChanged(int position) {
            onSpentTypeSelected(position);
        }
    }

    public interface OnSpentTypeSelectedListener extends OnTimeSpentTypeChangeListener {
        void onSelected(int position);

        @Override
        default void onTimeSpentTypeChanged(int position) {
            onSelected(position);
        }
    }

    private static final int BLUE = Color.parseColor("#77b6ff");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 4;
    private int threshold = 3;
    private int selected = 0;
    private int progressColor = Color.parseColor("#fc94ba");
    private OnTimeSpentTypeChangeListener listener;

    public TimeSpentTypeView(Context context) {
        this(context, null);
    }

    public TimeSpentTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeSpentTypeChangeListener(OnTimeSpentTypeChangeListener listener) {
        this.listener = listener;
    }

    public void setModeAndThreshold(int mode, int threshold) {
        this.min = 0;
        // Mode 1 gives stops 0..9 (ten stops); any other mode gives 0..4 (five stops).
        this.max = mode == 1 ? 9 : 4;
        this.threshold = threshold;
        selected = Math.min(selected, max);
        invalidate();
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // With range 2..6 and selected 0, selected becomes 2.
        selected = Math.max(min, Math.min(selected, max));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * This only changes the width when the view already has layout params, usually after it has
     * been added to a parent; before that the call does nothing.
     */
    public void setWidth(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            setLayoutParams(params);
        }
    }

    public int getSelected() {
        return selected;
    }

    /**
     * The position is clamped and reported just as a tap would be.
     */
    public void selectPosition(Activity activity, int position) {
        select(position);
    }

    private void select(int position) {
        // The listener is called even when the clamped value equals the current one.
        selected = Math.max(min, Math.min(position, max));
        invalidate();
        if (listener != null) {
            listener.onTimeSpentTypeChanged(selected);
        }
    }

    private float stopX(int stop) {
        float r = getHeight() / 2f;
        int count = max - min;
        // When min equals max the single stop is centred. Otherwise stops run from r to width − r:
        // with width 250, height 24 and stops 0..4, r is 12 and stop 2 lands at 12 + 226 × 2 / 4 =
        // 125.
        return count == 0 ? getWidth() / 2f : r + (getWidth() - 2 * r) * (stop - min) / count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = min;
            for (int i = min; i <= max; i++) {
                // The comparison is strict, so a tap exactly halfway between two stops picks the
                // lower one.
                if (Math.abs(stopX(i) - event.getX()) < Math.abs(stopX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            select(nearest);
        }
        // Every event is consumed, including ACTION_DOWN, so the view keeps receiving the gesture
        // and its ACTION_UP.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (250 * d), widthMeasureSpec), resolveSize((int) (24 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        // Dots have a radius of a quarter of the height and the track a stroke of an eighth, so
        // enlarged dots still fit inside.
        float r = cy / 2;
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawLine(stopX(min), cy, stopX(max), cy, paint);
        // One colour fills the whole bar: with threshold 3, selected 3 draws in the progress
        // colour and selected 2 in blue.
        int fill = selected >= threshold ? progressColor : BLUE;
        paint.setColor(fill);
        canvas.drawLine(stopX(min), cy, stopX(selected), cy, paint);
        for (int i = min; i <= max; i++) {
            paint.setColor(i <= selected ? fill : Color.parseColor("#E5E5E5"));
            canvas.drawCircle(stopX(i), cy, i == selected ? r * 1.6f : r, paint);
        }
    }
}
