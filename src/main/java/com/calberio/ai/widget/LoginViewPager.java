package com.calberio.ai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import com.utils.widget.FixedSpeedScroller;
import com.utils.widget.ScrollViewPager;

import java.lang.reflect.Field;

/**
 * The pager of the sign-in and binding steps: the screen moves between pages itself, and can
 * turn the user's swiping off and set how long a page change takes.
 */
public class LoginViewPager extends ScrollViewPager {

    public LoginViewPager(Context context) {
        super(context);
    }

    public LoginViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every page change lasts duration ms, through ViewPager's own scroller field. */
    public void setmDuration(int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
            scroller.setScrollDuration(duration);
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCurrentPage(int page) {
        setCurrentItem(page, true);
    }
}
