/*
 * Adds a fixed gap to the right and bottom of each RecyclerView item, plus a left inset on the
 * item at adapter position 0.
 */
package com.calberio.ai.dreamstarter.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // 设置item间距，第一个item左侧为双倍间距

        if (parent.getChildAdapterPosition(view) == 0) {
            // With spacing 8, position 0 gets left 16, top 0, right 8, bottom 8; both branches
            // leave the top at zero.
            outRect.set(spacing*2, 0, spacing, spacing);
        } else {
            outRect.set(0, 0, spacing, spacing);
        }
    }
}
