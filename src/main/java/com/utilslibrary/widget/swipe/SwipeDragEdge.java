package com.utilslibrary.widget.swipe;

/**
 * The edge of a ZSwipeItem whose hidden view a drag reveals.
 */
public enum SwipeDragEdge {
    Left, Right
}
