/*
 * Gives every RecyclerView item the same offsets, splitting spacing so that two neighbours add up
 * to exactly spacing; e.g. spacing 5 gives 2 on the left and top and 3 on the right and bottom, so
 * adjacent items sit 5 px apart.
 */
package com.utils.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 网格间距：每个格子四周各留一半间距，相邻格子之间正好是 spacing（px）
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = spacing / 2;
        outRect.set(half, half, spacing - half, spacing - half);
    }
}
