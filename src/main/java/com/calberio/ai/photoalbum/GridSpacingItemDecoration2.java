/*
 * Adds spacing above, below and to the right of every RecyclerView item, and gives the item at
 * adapter position 0 a doubled left margin. With spacing 8, the first item gets a left offset of
 * 16 and every other item gets 0.
 */
package com.calberio.ai.photoalbum;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration2 extends RecyclerView.ItemDecoration {


    private int spacing;

    public GridSpacingItemDecoration2(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if(position == 0){
            outRect.set(spacing * 2, spacing, spacing, spacing);
        }else{
            outRect.set(0, spacing, spacing, spacing);
        }
    }
}
