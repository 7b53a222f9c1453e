/*
 * Wraps ViewPager so finger swiping can be turned off with setScrollble. When it is false, both
 * touch hooks return false without calling ViewPager, so pages change only through setCurrentItem.
 */
package com.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可以关闭左右滑动的 ViewPager（关闭后只能用 setCurrentItem 切页）
 */
public class ScrollViewPager extends ViewPager {

    /** 是否允许手指左右滑动 */
    private boolean scrollble = true;

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit keeps ViewPager from seeing the event at all while swiping is off, so
        // no drag can begin.
        return scrollble && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollble && super.onTouchEvent(ev);
    }
}
