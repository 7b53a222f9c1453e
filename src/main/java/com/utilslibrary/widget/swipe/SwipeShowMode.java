package com.utilslibrary.widget.swipe;

/**
 * How a ZSwipeItem shows its hidden view: LayDown uncovers it where it lies, PullOut pulls it in
 * beside the moving surface.
 */
public enum SwipeShowMode {
    LayDown, PullOut
}
