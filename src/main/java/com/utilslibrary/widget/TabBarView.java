package com.utilslibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of tabs built by a TabAdapter. Each tab is a direct child, so getChildAt(i) is tab i. A
 * tap on a tab reports onItemClick, then selects it and reports onItemSelected when the selection
 * changed. Selecting from code (selectTab and its other names) always reports onItemSelected,
 * except setSelectedPosition, which like setSelectIcon only redraws, so two bars can follow each
 * other. The adapter gives each tab a normal and a selected view and hears every change of a
 * tab's state.
 */
public class TabBarView extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Builds the tab views. The screens name the three callbacks in several ways, so each name
     * falls through to the next: the normal view, the selected view (by default the normal one)
     * and the state change (by default nothing).
     */
    public abstract static class TabAdapter {

        public abstract int getCount();

        public View getNormalView(int position, View convertView) {
            return getUnselectedView(position, convertView);
        }

        public View getUnselectedView(int position, View convertView) {
            return getTabView(position, convertView);
        }

        public View getTabView(int position, View convertView) {
            return getView(position, convertView);
        }

        public View getView(int position, View convertView) {
            return createNormalView(position, convertView);
        }

        public View createNormalView(int position, View convertView) {
            return convertView;
        }

        public View getSelectedView(int position, View convertView) {
            return getSelectedTabView(position, convertView);
        }

        public View getSelectedTabView(int position, View convertView) {
            return getSelectView(position, convertView);
        }

        public View getSelectView(int position, View convertView) {
            return createSelectedView(position, convertView);
        }

        public View createSelectedView(int position, View convertView) {
            return getFocusedView(position, convertView);
        }

        public View getFocusedView(int position, View convertView) {
            return getNormalView(position, convertView);
        }

        public void onTabStateChanged(View view, boolean selected) { onSelectChanged(view, selected); }
        public void onSelectChanged(View view, boolean selected) { onSelectedChanged(view, selected); }
        public void onSelectedChanged(View view, boolean selected) { onSelectStateChanged(view, selected); }
        public void onSelectStateChanged(View view, boolean selected) { onSelectChange(view, selected); }
        public void onSelectChange(View view, boolean selected) { onSelectionChanged(view, selected); }
        public void onSelectionChanged(View view, boolean selected) { onTabSelectionChanged(view, selected); }
        public void onTabSelectionChanged(View view, boolean selected) { onItemStateChanged(view, selected); }
        public void onItemStateChanged(View view, boolean selected) { onTabSelected(view, selected); }
        public void onTabSelected(View view, boolean selected) { onSelected(view, selected); }
        public void onSelected(View view, boolean selected) { onStateChanged(view, selected); }
        public void onStateChanged(View view, boolean selected) { onTabChanged(view, selected); }
        public void onTabChanged(View view, boolean selected) { onFocusChanged(view, selected); }
        public void onFocusChanged(View view, boolean selected) { onHoverItem(view, selected); }
        public void onHoverItem(View view, boolean selected) { onExpandChanged(view, selected); }
        public void onExpandChanged(View view, boolean selected) { onViewChanged(view, selected); }
        public void onViewChanged(View view, boolean selected) { onTabClick(view, selected); }
        public void onTabClick(View view, boolean selected) { onViewAdded(view, selected); }
        public void onViewAdded(View view, boolean selected) { onTabViewAdded(view, selected); }
        public void onTabViewAdded(View view, boolean selected) { recycleView(view, selected); }
        public void recycleView(View view, boolean selected) { updateView(view, selected); }
        public void updateView(View view, boolean selected) { updateSelection(view, selected); }
        public void updateSelection(View view, boolean selected) { updateTab(view, selected); }
        public void updateTab(View view, boolean selected) { updateState(view, selected); }
        public void updateState(View view, boolean selected) { setTabState(view, selected); }
        public void setTabState(View view, boolean selected) { }
    }

    public abstract static class Adapter extends TabAdapter {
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
        reloadData();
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

    /** Builds every tab again from the adapter and keeps the current position. */
    public void reloadData() {
        removeAllViews();
        notifyTabsChanged();
    }

    // New tab views from the adapter; none of the old ones is reused.
    public void resetTabs() {
        reloadData();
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
        setSelectIcon(position);
        if (notify && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(position);
        }
    }

    public void setCurrentTab(int position) {
        selectTab(position, true);
    }

    public void setCurrentPosition(int position) {
        selectTab(position, true);
    }

    public void setCurrentItem(int position) {
        selectTab(position, true);
    }

    public void selectItem(int position) {
        selectTab(position, true);
    }

    public void select(int position) {
        selectTab(position, true);
    }

    public void setSelectedItem(int position) {
        selectTab(position, true);
    }

    public void setSelectedPosition(int position) {
        selectTab(position, false);
    }

    public void setSelectedTab(int position) {
        selectTab(position, true);
    }

    public void setSelectedIndex(int position) {
        selectTab(position, true);
    }

    /** Draws the tab at position as selected, and the others as normal, without reporting it. */
    public void setSelectIcon(int position) {
        int previous = currentPosition;
        currentPosition = position;
        if (previous >= 0 && previous < getChildCount() && previous != position) {
            refreshTab(previous, false);
        }
        if (position >= 0 && position < getChildCount()) {
            refreshTab(position, true);
        }
    }

    /** Draws every tab as normal; the current position stays. */
    public void resetSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            refreshTab(i, false);
        }
    }

    /** No tab is selected afterwards. */
    public void clearSelection() {
        resetSelection();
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
