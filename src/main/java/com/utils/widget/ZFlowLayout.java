/*
 * Lays children out in rows from left to right, starting a new row when the next child plus its
 * margins would pass the available width. onMeasure records in lineCounts how many visible
 * children went into each row, and onLayout replays those counts to place the children, so layout
 * depends on a measure pass over the same children. The same counts back the getters for the
 * number of rows and for how many items fit in two rows or in all rows.
 */
package com.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局：子视图从左到右排，排不下换行（间距取子视图的 margin）
 * <p>
 * 测量后可以取总行数、前两行能放几个（给“更多”留出一格）和全部展开时放几个。
 */
public class ZFlowLayout extends ViewGroup {

    /** 每行放了几个子视图 */
    private final List<Integer> lineCounts = new ArrayList<>();

    public ZFlowLayout(Context context) {
        super(context);
    }

    public ZFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 换成这些子视图 */
    public void setChildren(List<View> children) {
        removeAllViews();
        if (children != null) {
            for (View child : children) {
                addView(child);
            }
        }
    }

    public int getLineCount() {
        return lineCounts.size();
    }

    /** 只显示两行时放几个：前两行的个数，后面还有行时让出一个位置给“更多” */
    public int getTwoLineViewCount() {
        int count = 0;
        for (int i = 0; i < Math.min(2, lineCounts.size()); i++) {
            count += lineCounts.get(i);
        }
        // Rows of 4, 3 and 2 give 7 for the first two rows; because a third row exists, the result
        // is 6, keeping one slot for the more item. With one or two rows nothing is held back.
        return lineCounts.size() > 2 ? Math.max(0, count - 1) : count;
    }

    /** 全部展开时放几个 */
    public int getExpandLineViewCount() {
        int count = 0;
        for (int lineCount : lineCounts) {
            count += lineCount;
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so every child lands on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        lineCounts.clear();
        int lineWidth = 0;
        int lineHeight = 0;
        int lineCount = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineCount > 0 check puts a child wider than the whole row on a row of its own,
            // rather than leaving an empty row in front of it.
            if (lineCount > 0 && lineWidth + w > maxWidth) {
                lineCounts.add(lineCount);
                usedWidth = Math.max(usedWidth, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
                lineCount = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            lineCount++;
        }
        // Closes the last row, which the loop never flushes; with no visible children, lineCounts
        // stays empty and height stays 0.
        if (lineCount > 0) {
            lineCounts.add(lineCount);
            usedWidth = Math.max(usedWidth, lineWidth);
            height += lineHeight;
        }
        // EXACTLY keeps the given width; otherwise the width is the widest row plus padding,
        // capped by the AT_MOST size.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : Math.min(usedWidth + getPaddingLeft() + getPaddingRight(),
                widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int index = 0;
        for (int lineCount : lineCounts) {
            int lineHeight = 0;
            int x = left;
            int placed = 0;
            // GONE children are skipped here just as in onMeasure: index moves past them while
            // placed counts only laid-out children, which keeps each row in step with lineCounts.
            while (placed < lineCount && index < getChildCount()) {
                View child = getChildAt(index++);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int cl = x + lp.leftMargin;
                int ct = top + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                placed++;
            }
            top += lineHeight;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
