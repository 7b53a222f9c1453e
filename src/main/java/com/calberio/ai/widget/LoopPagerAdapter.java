/*
 * Feeds a ViewPager from a fixed list of views that repeat endlessly: page n shows view n modulo
 * the list size. Each view is added when first needed and never removed. getCount reports a very
 * large count, so paging can run far before reaching an end.
 */
package com.calberio.ai.widget;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class LoopPagerAdapter extends PagerAdapter {
    private ArrayList<View> views;

    public LoopPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // With three or more views the count is size times 1000, so 3 views give 3000 pages; with
        // fewer views it is Integer.MAX_VALUE.
        if (views.size() >= 3) {
            return views.size() * 1000;
        }
        return 0x7FFFFFFF;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    //实例化
    @Override
    public Object instantiateItem(View container, int position) {
        // One view serves many positions (with 3 views, positions 1 and 4 share a view), and
        // adding a view that already has a parent throws. That exception is swallowed, so the
        // attached view is simply returned again.
        try {
            ((ViewPager) container).addView(views.get(position%views.size()), 0);
        } catch (Exception e) {
        }
        return views.get(position%views.size());
    }

    // views are kept attached and reused
    @Override
    public void destroyItem(View container, int position, Object object) {
    }

    /**判断对象是否相等*/
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // no state is restored
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
