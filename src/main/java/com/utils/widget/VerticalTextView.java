/*
 * Draws a string one character per row, stacked top to bottom and centered horizontally. onMeasure
 * sizes the view to the widest character and one font line per character, and onDraw centers that
 * block vertically inside the padding. Setters that change the size request a new layout; the
 * color and bold setters only redraw.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖排文字：每个字一行，从上往下居中排列
 */
public class VerticalTextView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public VerticalTextView(Context context) {
        this(context, null);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // The default size is 14sp, converted to pixels with scaledDensity so it follows the
        // user's font scale.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** 字号 px */
    public void setTextSize(float size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextBold(boolean bold) {
        paint.setFakeBoldText(bold);
        invalidate();
    }

    private float lineHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // A row's height is the font's full ascent-to-descent span, the same whichever characters
        // are shown.
        return metrics.descent - metrics.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            // Measures each character on its own; the widest one sets the content width.
            maxWidth = Math.max(maxWidth, paint.measureText(text, i, i + 1));
        }
        int width = (int) Math.ceil(maxWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(lineHeight() * text.length()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = lineHeight();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // When the view is shorter than the text block, the offset clamps to 0, so the text starts
        // at the top padding and runs past the bottom.
        float top = getPaddingTop() + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - lineHeight * text.length()) / 2);
        // ascent is negative, so subtracting it puts the first baseline one ascent below top.
        float baseline = top - paint.getFontMetrics().ascent;
        for (int i = 0; i < text.length(); i++) {
            canvas.drawText(text, i, i + 1, x, baseline + i * lineHeight, paint);
        }
    }
}
