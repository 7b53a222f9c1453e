/*
 * Backs a list with a JSONArray: setData swaps the array and has the list re-read it, getCount and
 * getItem answer from it, and positions double as ids. A null array reads as zero rows.
 */
package com.utils.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * 以 JSONArray 为数据源的列表适配器基类
 * <p>
 * 子类只需实现 getView；数据通过 setData 设置（存在 dataArray），行数取数据长度。
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter {

    /**
     * 行点击：先通知 onItemClick，onItemIntercepted 返回 true 时子类不再做默认处理（如打开详情）
     */
    public interface OnRowClickListener {
        void onItemClick(int position, int action);

        boolean onItemIntercepted(int position, int action);
    }

    /** 子类在行点击时通知它（为 null 时只做默认处理） */
    protected OnRowClickListener itemClickListener;

    protected Context context;

    /**
     * This is the caller's array, not a copy, and subclasses read their rows from it in getView.
     */
    protected JSONArray dataArray;

    public BaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置数据（null 表示清空）并刷新列表
     */
    public void setData(JSONArray data) {
        this.dataArray = data;
        // The list then calls getCount and getView again against the new array.
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return dataArray;
    }

    @Override
    public int getCount() {
        return dataArray == null ? 0 : dataArray.length();
    }

    /**
     * @return 该行的 JSONObject（不是对象时返回原值）
     */
    @Override
    public Object getItem(int position) {
        // opt returns null for an index outside the array instead of throwing.
        return dataArray == null ? null : dataArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position, so it does not stay with an item when setData changes
        // the order.
        return position;
    }

    /**
     * 默认的行视图：复用 convertView，没有时给一个空视图；子类覆盖
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(context);
    }
}
