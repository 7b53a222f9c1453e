package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of tabs built by a TabAdapter. Each tab is a direct child, so getChildAt(i) is tab i. A
 * tap on a tab reports onItemClick, then selects it and reports onItemSelected when the selection
 * changed. Selecting from code (selectTab) always reports onItemSelected, unless notify is false;
 * setSelectedPosition only redraws, so two bars can follow each other. The adapter gives each tab
 * a normal and a selected view and hears every change of a tab's state.
 */
public class TabBarView extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Builds the tab views: a normal and a selected view for each tab, and hears each change of a tab's state. */
    public abstract static class TabAdapter {

        public abstract int getCount();

        public abstract View getNormalView(int position, View convertView);

        public abstract View getSelectedView(int position, View convertView);

        public abstract void onTabStateChanged(View view, boolean selected);
    }

    private TabAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private View.OnClickListener mLastOnClickListener;
    private int currentPosition = 0;
    private int specialPosition = -1;
    private boolean selectAble = true;
    private boolean isWeight = false;

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        resetTabs();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    // A tap on the last tab goes to this listener instead of selecting the tab.
    public void setmLastOnClickListener(View.OnClickListener listener) {
        this.mLastOnClickListener = listener;
    }

    // The tab at this position is a button: the caller sets its click listener and it is never
    // selected.
    public void setSpecialPosition(int position) {
        this.specialPosition = position;
    }

    public void setSelectAble(boolean selectAble) {
        this.selectAble = selectAble;
    }

    // With weight the tabs share the width evenly; without it each tab wraps its content.
    public void setIsWeight(boolean isWeight) {
        this.isWeight = isWeight;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public View getTabView(int position) {
        return getChildAt(position);
    }

    /** Builds every tab again from new adapter views and keeps the current position. */
    public void resetTabs() {
        removeAllViews();
        notifyTabsChanged();
    }

    /** Adds the tabs the adapter has and this bar does not show yet, then redraws all. */
    public void notifyTabsChanged() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = getChildCount(); i < count; i++) {
            View tab = adapter.getNormalView(i, null);
            if (tab == null) {
                tab = new View(getContext());
            }
            addTab(i, tab);
        }
        for (int i = 0; i < count; i++) {
            refreshTab(i, i == currentPosition);
        }
    }

    public void selectTab(int position) {
        selectTab(position, true);
    }

    public void selectTab(int position, boolean notify) {
        if (adapter == null || position < 0 || position >= getChildCount()) {
            return;
        }
        setSelectedPosition(position);
        if (notify && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(position);
        }
    }

    /** Draws the tab at position as selected, and the others as normal, without reporting it. */
    public void setSelectedPosition(int position) {
        int previous = currentPosition;
        currentPosition = position;
        if (previous >= 0 && previous < getChildCount() && previous != position) {
            refreshTab(previous, false);
        }
        if (position >= 0 && position < getChildCount()) {
            refreshTab(position, true);
        }
    }

    /** Draws every tab as normal: no tab is selected afterwards. */
    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            refreshTab(i, false);
        }
        currentPosition = -1;
    }

    private void refreshTab(int position, boolean selected) {
        if (adapter == null) {
            return;
        }
        View old = getChildAt(position);
        View tab = selected ? adapter.getSelectedView(position, old) : adapter.getNormalView(position, old);
        if (tab != null && tab != old) {
            removeViewAt(position);
            addTab(position, tab);
        }
        View shown = getChildAt(position);
        shown.setSelected(selected);
        adapter.onTabStateChanged(shown, selected);
    }

    private void addTab(final int position, View tab) {
        if (tab.getParent() instanceof ViewGroup) {
            ((ViewGroup) tab.getParent()).removeView(tab);
        }
        addView(tab, position, tabLayoutParams());
        if (position != specialPosition) {
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabTapped(indexOfChild(v));
                }
            });
        }
    }

    /**
     * A tab that wraps its content is as wide as its widest view, a title or underline that fills
     * the tab (match_parent) included, and no wider than the room left. Measured only against the
     * room, a tab whose views all fill it would take the whole room and leave the next tabs none,
     * and one beside a view of a fixed size would be as narrow as that view.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
            return;
        }
        int width = contentWidth(child);
        if (MeasureSpec.getMode(parentWidthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.min(width, Math.max(0, MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft()
                    - getPaddingRight() - widthUsed - params.leftMargin - params.rightMargin));
        }
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + heightUsed + params.topMargin + params.bottomMargin, params.height));
    }

    /** The width the views of a tab ask for: the tab's own, or its widest view's with the tab's padding. */
    private static int contentWidth(View tab) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        tab.measure(unspecified, unspecified);
        int width = tab.getMeasuredWidth();
        for (int i = 0; tab instanceof ViewGroup && i < ((ViewGroup) tab).getChildCount(); i++) {
            View view = ((ViewGroup) tab).getChildAt(i);
            if (view.getVisibility() != GONE) {
                view.measure(unspecified, unspecified);
                int margins = view.getLayoutParams() instanceof MarginLayoutParams
                        ? ((MarginLayoutParams) view.getLayoutParams()).leftMargin + ((MarginLayoutParams) view.getLayoutParams()).rightMargin : 0;
                width = Math.max(width, view.getMeasuredWidth() + margins + tab.getPaddingLeft() + tab.getPaddingRight());
            }
        }
        return width;
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        if (isWeight) {
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void onTabTapped(int position) {
        if (position < 0) {
            return;
        }
        if (mLastOnClickListener != null && position == getChildCount() - 1) {
            mLastOnClickListener.onClick(getChildAt(position));
            return;
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
        if (selectAble && position != currentPosition) {
            selectTab(position, true);
        }
    }
}
