package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * A Gallery whose first item starts at the left edge of its container instead of the centre.
 */
@SuppressWarnings("deprecation")
public class GalleryAlign extends Gallery {

    public GalleryAlign(Context context) {
        super(context);
    }

    public GalleryAlign(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places the first item, itemWidth pixels wide, spacing pixels from the left edge of
     * container.
     */
    public void align(View container, int itemWidth, int spacing) {
        setSpacing(spacing);
        int width = container.getWidth();
        if (width <= 0 || !(getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The gallery centres its first item; widening it to the left by shift puts that centre
        // at spacing + itemWidth / 2 while its right edge stays at the container's.
        int shift = Math.max(0, width - 2 * spacing - itemWidth);
        lp.leftMargin = -shift;
        lp.width = width + shift;
        setLayoutParams(lp);
    }

    public void layoutItems(View container, int itemWidth, int spacing) {
        align(container, itemWidth, spacing);
    }
}
