/*
 * getCount is fixed at 0, so the list asks for no rows until a subclass overrides it; getView
 * reuses convertView or makes a blank view.
 */
package com.utils.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * 列表适配器基类：子类按需覆盖 getCount 和 getView
 * <p>
 * 直接 new 出来时是一个没有行的空适配器（用作列表的占位）。
 */
public class BaseListAdapter extends ListAdapterBase {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(parent.getContext());
    }
}
