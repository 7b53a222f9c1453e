// Stand-in for XTabLayout (com.androidkun.xtablayout): a scrolling tab strip bound to a ViewPager; tabs take the pager's titles and follow its page.
package com.androidkun.xtablayout;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike XTabLayout, this stub reads none of the library's xTab attributes from the layout. The
 * indicator is always a 2dp blue bar, and tab text is always black when selected and gray
 * otherwise. Tabs show only the pager adapter's titles.
 */
public class XTabLayout extends HorizontalScrollView {
    private final List<Tab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final LinearLayout strip;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int selected;
    private int displayNum;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        indicatorPaint.setColor(0xFF00B3F5);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (selected < tabs.size() && tabs.get(selected).customView == null) {
                    View tab = tabs.get(selected).view;
                    float h = 2 * getResources().getDisplayMetrics().density;
                    canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), indicatorPaint);
                }
            }
        };
        strip.setMinimumHeight((int) (44 * getResources().getDisplayMetrics().density));
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != pager) {
            viewPager = pager;
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (viewPager == pager) select(position);
                }
            });
            pager.addOnAdapterChangeListener((vp, oldAdapter, newAdapter) -> {
                if (viewPager == pager) bindAdapter(newAdapter);
            });
        }
        bindAdapter(pager.getAdapter());
    }

    private void bindAdapter(PagerAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        populate();
    }

    private void populate() {
        removeAllTabs();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = new Tab(i);
            tab.setText(adapter.getPageTitle(i));
            tabs.add(tab);
            strip.addView(tab.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        select(viewPager.getCurrentItem());
    }

    /** The number of tabs that share the strip's width; further tabs scroll. */
    public void setxTabDisplayNum(int num) {
        displayNum = num;
        requestLayout();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void removeAllTabs() {
        tabs.clear();
        strip.removeAllViews();
        selected = 0;
    }

    private void select(int position) {
        selected = position;
        for (Tab tab : tabs) {
            boolean on = tab.position == position;
            tab.view.setSelected(on);
            tab.text.setTextColor(on ? Color.BLACK : Color.GRAY);
        }
        if (position < tabs.size()) {
            View v = tabs.get(position).view;
            post(() -> smoothScrollTo(v.getLeft() - (getWidth() - v.getWidth()) / 2, 0));
        }
        strip.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int shown = displayNum > 0 ? displayNum : tabs.size() <= 5 ? tabs.size() : 0;
        for (Tab tab : tabs) {
            tab.view.getLayoutParams().width = shown > 0 && width > 0 ? width / shown : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public class Tab {
        final int position;
        final FrameLayout view;
        final TextView text;
        View customView;

        Tab(int position) {
            this.position = position;
            view = new FrameLayout(getContext());
            text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            text.setPadding(pad, 0, pad, 0);
            view.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(this.position);
            });
        }

        public Tab setText(CharSequence value) {
            text.setText(value);
            return this;
        }

        public Tab setCustomView(View custom) {
            view.removeAllViews();
            customView = custom;
            int size = custom == null ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.addView(custom == null ? text : custom, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            return this;
        }

        public View getCustomView() {
            return customView;
        }
    }
}
