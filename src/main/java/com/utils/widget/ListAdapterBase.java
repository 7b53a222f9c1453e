/*
 * Lets subclasses supply only getCount and getView; items resolve to null, ids equal positions.
 */
package com.utils.widget;

/**
 * 列表适配器基类：子类实现 getCount 和 getView，getItem / getItemId 给出默认值
 */
public abstract class ListAdapterBase extends android.widget.BaseAdapter {

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
