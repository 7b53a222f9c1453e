package com.utilslibrary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the list cells: inflates the cell layout once and keeps it with the context. The cell
 * view carries its holder as tag, so an adapter gets the holder back from a recycled view.
 * itemView, rootView, convertView and cellView all name that one view; mContext is context.
 */
public class BaseCellHolder {

    public Context context;
    public Context mContext;
    public View itemView;
    public View rootView;
    public View convertView;
    public View cellView;

    public BaseCellHolder(Context context, int layoutRes) {
        this(context, LayoutInflater.from(context).inflate(layoutRes, null));
    }

    public BaseCellHolder(Context context, View view) {
        this.context = context;
        this.mContext = context;
        this.itemView = view;
        this.rootView = view;
        this.convertView = view;
        this.cellView = view;
        view.setTag(this);
    }

    public View createView() {
        return rootView;
    }

    public View build() {
        return rootView;
    }

    public View getView() {
        return rootView;
    }

    public View getItemView() {
        return rootView;
    }

    public View getContentView() {
        return rootView;
    }

    public View getConvertView() {
        return rootView;
    }

    public View getCellView() {
        return rootView;
    }
}
