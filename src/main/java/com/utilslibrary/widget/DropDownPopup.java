/*
 * When the height is MATCH_PARENT, showAsDropDown replaces it with the pixels from the anchor's
 * visible bottom to the bottom of the display. mFillBelow and mFilledHeight remember that computed
 * height, so a later show recomputes it for the anchor's new place, while any other caller height
 * stays.
 */
package com.utilslibrary.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow that, shown below an anchor with a MATCH_PARENT height, fills only the screen
 * below the anchor instead of covering it.
 */
public class DropDownPopup extends PopupWindow {

    private boolean mFillBelow;
    private int mFilledHeight;

    public DropDownPopup(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public DropDownPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (getHeight() == ViewGroup.LayoutParams.MATCH_PARENT
                || (mFillBelow && getHeight() == mFilledHeight)) {
            Rect visible = new Rect();
            anchor.getGlobalVisibleRect(visible);
            int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
            // With a display 1920 pixels high and the anchor's visible bottom at 400, the popup
            // gets 1520 pixels.
            mFilledHeight = screenHeight - visible.bottom;
            mFillBelow = true;
            setHeight(mFilledHeight);
        }
        super.showAsDropDown(anchor);
    }
}
