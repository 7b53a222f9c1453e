/*
 * Builds list rows through the subclass hooks and keeps a weak set of every swipe item it has
 * handed out, so that closeAllItems can reach them. getView reuses or creates a row, closes its
 * swipe item so a recycled row never shows an earlier position open, and only then lets fillValues
 * bind the data.
 */
package com.utilslibrary.widget.swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An adapter whose rows hold a ZSwipeItem. A subclass creates a row in generateView, fills it in
 * fillValues and names the swipe item's id in getSwipeLayoutResourceId; closeAllItems slides
 * every open row shut.
 */
public abstract class SwipeListAdapter extends BaseAdapter {

    /**
     * Weak keys let rows the list drops be collected; a recycled row's item is added again without
     * a duplicate, since this is a set.
     */
    private final Set<ZSwipeItem> items = Collections.newSetFromMap(new WeakHashMap<ZSwipeItem, Boolean>());

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public int getSwipeViewTypeCount() {
        return 1;
    }

    public int getSwipeItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return getSwipeViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return getSwipeItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = generateView(position, parent);
        }
        // A row with no ZSwipeItem under that id (null or some other view) is still filled, but it
        // is neither closed nor tracked.
        View swipe = convertView.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof ZSwipeItem) {
            ((ZSwipeItem) swipe).close();
            items.add((ZSwipeItem) swipe);
        }
        fillValues(position, convertView);
        return convertView;
    }

    public void closeAllItems() {
        for (ZSwipeItem item : items) {
            item.close();
        }
    }
}
