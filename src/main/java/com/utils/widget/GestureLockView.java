/*
 * Turns a drag across a 3×3 grid of dots into a string of dot indexes and draws the path.
 * onTouchEvent passes each touch point through hit to select, which appends dots to the shared
 * selected list and fires the count callbacks. On lift, finish flags an error or emits the
 * password. onDraw renders from selected, the error flag and the last touch point, so every state
 * change ends with invalidate. showError clears itself after ERROR_DURATION through a posted
 * runnable.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：3x3 的点，手指依次连过的点组成密码（点的序号 0-8 连成的字符串）
 * <p>
 * 按下时回调 onStart，每连上一个点回调连上的个数；抬起时少于 4 个点回调 onError，
 * 否则回调 onGestureComplete / onComplete 交出密码。之后由调用方 reset、clearGesture 或 showError。
 */
public class GestureLockView extends View {

    /** 至少连几个点 */
    private static final int MIN_POINTS = 4;
    /** 错误状态显示多久后自动清除（毫秒） */
    private static final int ERROR_DURATION = 1000;

    private static final int COLOR_NORMAL = Color.parseColor("#D6D6D6");
    private static final int COLOR_SELECTED = Color.parseColor("#1C84EC");
    private static final int COLOR_ERROR = Color.parseColor("#F7598F");

    /**
     * 手势回调；完成、连点的回调有几种写法，按需覆盖
     */
    public interface GestureLockListener {
        /** 手指按下，开始画 */
        void onStart();

        /** 连的点太少 */
        void onError();

        /** 画完，password 为连过的点的序号 */
        default void onGestureComplete(String password) {
        }

        default void onComplete(String password) {
        }

        /** 已连上的点数 */
        default void onProgress(int count) {
        }

        default void onPointsChanged(int count) {
        }

        default void onCount(int count) {
        }

        /** 刚连上的点的序号 */
        default void onPointSelected(int index) {
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot indexes in join order; select never adds one twice, so it holds at most nine entries,
     * and their order is the password.
     */
    private final List<Integer> selected = new ArrayList<>();
    private GestureLockListener listener;
    private boolean error = false;
    /**
     * True only between ACTION_DOWN and the matching UP or CANCEL; MOVE is ignored otherwise, and
     * the trailing line is drawn only while it is set.
     */
    private boolean drawing = false;
    private float touchX;
    private float touchY;

    /**
     * Posted only by showError and removed by reset, so at most one clear is pending.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public GestureLockView(Context context) {
        super(context);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 清空，回到可以画的状态 */
    public void init() {
        reset();
    }

    public void setGestureLockListener(GestureLockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        // Drops a pending error clear so it cannot wipe a gesture started before it fires.
        removeCallbacks(clearTask);
        selected.clear();
        error = false;
        drawing = false;
        invalidate();
    }

    public void clearGesture() {
        reset();
    }

    /** 把刚画的手势标成错误（红色），稍后自动清除 */
    public void showError() {
        error = true;
        drawing = false;
        invalidate();
        // Removing before posting makes repeated calls restart the delay instead of queueing
        // several clears.
        removeCallbacks(clearTask);
        postDelayed(clearTask, ERROR_DURATION);
    }

    // ---------------------------------------------------------------- 测量和坐标

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without an exact height the view is square, e.g. 600 px wide gives 600×600.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width;
        setMeasuredDimension(width, height);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        // Centers the square grid along the longer side. Example: 600×900 gives cell 200, x offset
        // 0, y offset 150, so index 5 (column 2, row 1) sits at (500, 450).
        float offset = (getWidth() - cellSize() * 3) / 2;
        return offset + cellSize() * (index % 3 + 0.5f);
    }

    private float centerY(int index) {
        float offset = (getHeight() - cellSize() * 3) / 2;
        return offset + cellSize() * (index / 3 + 0.5f);
    }

    private float radius() {
        return cellSize() / 5;
    }

    /** 触点落在哪个点上，没有返回 -1 */
    private int hit(float x, float y) {
        // The touch target is 1.5 times the drawn radius, i.e. 0.3 of a cell, which is under half
        // a cell, so targets never overlap and at most one dot matches.
        float r = radius() * 1.5f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- 触摸

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from an empty list and cancels any pending error clear.
                reset();
                drawing = true;
                // Keeps a scrolling parent from taking over the drag midway.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStart();
                }
                select(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    select(hit(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    finish();
                }
                break;
        }
        // Redraws on every event so the trailing line follows the finger even when no new dot is
        // hit.
        invalidate();
        return true;
    }

    private void select(int index) {
        // Misses (-1) and already joined dots are ignored, so crossing an old dot neither repeats
        // it nor ends the gesture.
        if (index < 0 || selected.contains(index)) {
            return;
        }
        // 跨过中间的点（同一行、列或对角线）时把中间的点也连上
        if (!selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            int sum = last + index;
            // A dot lies halfway only when the index sum is even and the rows and columns are not
            // adjacent. Example: 0 to 8 gives sum 8 with gaps 2, so 4 is added first; 0 to 2 adds
            // 1; 0 to 4 has gaps 1 and joins directly.
            if (sum % 2 == 0 && Math.abs(last / 3 - index / 3) != 1 && Math.abs(last % 3 - index % 3) != 1) {
                int middle = sum / 2;
                if (!selected.contains(middle)) {
                    add(middle);
                }
            }
        }
        add(index);
    }

    private void add(int index) {
        selected.add(index);
        if (listener != null) {
            int count = selected.size();
            listener.onPointSelected(index);
            listener.onProgress(count);
            listener.onPointsChanged(count);
            listener.onCount(count);
        }
    }

    private void finish() {
        drawing = false;
        // A touch that hit no dot ends with no callback.
        if (selected.isEmpty()) {
            return;
        }
        if (selected.size() < MIN_POINTS) {
            // The path turns red before onError, so a listener that calls reset inside onError
            // also cancels the timed clear.
            showError();
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        StringBuilder password = new StringBuilder();
        // Indexes are single digits, so each dot adds one character; e.g. [0, 4, 8, 5] becomes
        // "0485".
        for (int index : selected) {
            password.append(index);
        }
        if (listener != null) {
            listener.onGestureComplete(password.toString());
            listener.onComplete(password.toString());
        }
    }

    // ---------------------------------------------------------------- 绘制

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = error ? COLOR_ERROR : COLOR_SELECTED;
        float r = radius();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(activeColor);
        for (int i = 1; i < selected.size(); i++) {
            int a = selected.get(i - 1);
            int b = selected.get(i);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }

        // Drawn after the lines so rings and centers sit on top; a joined dot gets a filled center
        // a third of the ring radius.
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 8);
            paint.setColor(on ? activeColor : COLOR_NORMAL);
            canvas.drawCircle(centerX(i), centerY(i), r, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), r / 3, paint);
            }
        }
    }
}
