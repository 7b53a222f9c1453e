// Stand-in for CalendarView (com.haibin.calendarview): the drawing base of the month and week views: a grid of days, paints for them, taps that select and swipes that change the month.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseView extends View {
    protected final Paint mCurMonthTextPaint = textPaint(0xFF333333);
    protected final Paint mOtherMonthTextPaint = textPaint(0xFFBBBBBB);
    protected final Paint mCurDayTextPaint = textPaint(0xFF00B3F5);
    protected final Paint mSelectTextPaint = textPaint(Color.WHITE);
    protected final Paint mSchemeTextPaint = textPaint(0xFF333333);
    protected final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mItemWidth;
    protected int mItemHeight;
    /** The y offset, from an item's top, of its text's baseline. */
    protected float mTextBaseLine;
    /** The days shown, seven a row. */
    protected List<Calendar> mItems = new ArrayList<>();
    CalendarView parent;
    private final GestureDetector gestures;

    public BaseView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{mCurMonthTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mSelectTextPaint, mSchemeTextPaint}) {
            paint.setTextSize(15 * density);
        }
        mSelectedPaint.setColor(0xFF00B3F5);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(0xFFFF8800);
        mItemHeight = (int) (48 * density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int column = (int) (e.getX() / Math.max(1, mItemWidth)), row = (int) (e.getY() / Math.max(1, mItemHeight));
                int index = row * 7 + Math.min(column, 6);
                if (parent != null && index >= 0 && index < mItems.size()) parent.onDayClick(mItems.get(index));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (parent == null || Math.abs(vx) < Math.abs(vy)) return false;
                if (vx < 0) parent.scrollToNext(true);
                else parent.scrollToPre(true);
                return true;
            }
        });
    }

    private static Paint textPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    void setItems(List<Calendar> items) {
        mItems = items;
        requestLayout();
        invalidate();
    }

    /** Called before each draw, once the item sizes are known. */
    protected void onPreviewHook() {
    }

    /** Whether the given day is selected in the calendar's current mode. */
    protected boolean isSelected(Calendar calendar) {
        return parent != null && parent.isSelected(calendar);
    }

    /** Whether the day the given number of days away is selected too. */
    boolean isSelected(Calendar calendar, int days) {
        java.util.Calendar date = calendar.toJava();
        date.add(java.util.Calendar.DAY_OF_MONTH, days);
        return isSelected(Calendar.of(date));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = Math.max(1, (mItems.size() + 6) / 7);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * mItemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mItemWidth = getWidth() / 7;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2;
        onPreviewHook();
        for (int i = 0; i < mItems.size(); i++) {
            drawDay(canvas, mItems.get(i), (i % 7) * mItemWidth, (i / 7) * mItemHeight);
        }
    }

    /** Draws one day with its item's top left corner at x, y. */
    abstract void drawDay(Canvas canvas, Calendar calendar, int x, int y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
