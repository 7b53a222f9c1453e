/*
 * Measures a grid RecyclerView itself so the list can size to its items instead of relying on the
 * default measure. onMeasure calls measureChild for every item, which writes each item's size into
 * the shared two-slot array. It then sums the main-axis size of the first item in each row or
 * column and takes the cross-axis size from item 0. An EXACTLY spec on either axis replaces the
 * computed size on that axis.
 */
package com.calberio.ai.dreamstarter.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyGridLayoutManager extends GridLayoutManager {

    /**
     * Reused by every measureChild call: slot 0 holds the width plus left and right margins, and
     * slot 1 holds the height plus top and bottom margins. When a child is not measured, the slots
     * keep the values from the previous call.
     */
    private final int[] measuredSizes = new int[2];

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Gets the view for the position from the recycler and measures it against the parent specs,
     * minus this manager's padding and according to the child's layout params. It writes the size
     * plus margins into measuredDimension, then hands the view back. Positions at or past
     * getItemCount() leave the array unchanged.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension
    ) {
        if (position < getItemCount()) {
            try {
                View child = recycler.getViewForPosition(position);
                if (child != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height);
                    child.measure(childWidthSpec, childHeightSpec);
                    measuredDimension[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    // Returns the view so the real layout pass can reuse it after this measuring
                    // step.
                    recycler.recycleView(child);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        int count = getItemCount();
        int span = getSpanCount();

        // Every item is measured, though only some feed the result. With span 3 and vertical
        // orientation, items 0, 3 and 6 add their heights, so seven items 100 tall give a height
        // of 300, and the width is item 0's width.
        for (int i = 0; i < count; i++) {
            measureChild(recycler, i, widthSpec, heightSpec,
                    measuredSizes);
            if (getOrientation() == HORIZONTAL) {
                if (i % span == 0) {
                    width = width + measuredSizes[0];
                }
                if (i == 0) {
                    height = measuredSizes[1];
                }
            } else {
                if (i % span == 0) {
                    height = height + measuredSizes[1];
                }
                if (i == 0) {
                    width = measuredSizes[0];
                }
            }
        }

        // Only EXACTLY uses the spec size; AT_MOST and UNSPECIFIED both keep the computed total,
        // even when it is larger than an AT_MOST limit.
        width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;

        setMeasuredDimension(width, height);
    }
}
