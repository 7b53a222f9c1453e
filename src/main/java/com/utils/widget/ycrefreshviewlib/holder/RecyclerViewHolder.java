/*
 * Base row holder that RecyclerArrayAdapter binds through setData. Subclasses either pass a ready
 * view or a layout id, and getDataPosition gives the row's index in the data by removing the
 * adapter's header rows.
 */
package com.utils.widget.ycrefreshviewlib.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

/**
 * RecyclerArrayAdapter 的行 ViewHolder 基类
 * <p>
 * 子类在构造里用 layoutRes 建行视图、用 findViewById 查找子视图，覆盖 setData 显示一行数据。
 *
 * @param <M> 行数据类型
 */
public class RecyclerViewHolder<M> extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public RecyclerViewHolder(ViewGroup parent, int layoutRes) {
        // The parent is passed so the layout's root gets its layout params, but it is not attached
        // (false), because RecyclerView adds the row view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    /** 显示一行数据 */
    public void setData(M data) {
    }

    /** 查找行里的子视图 */
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is used, not here.
        return (V) itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /** 这一行在数据列表里的位置（不算头部） */
    public int getDataPosition() {
        // Position counts every row the bound adapter shows, headers included. For example, with
        // two headers, adapter position 5 gives data position 3. Adapters that are not
        // RecyclerArrayAdapter get the position unchanged.
        int position = getBindingAdapterPosition();
        RecyclerView.Adapter<?> adapter = getBindingAdapter();
        if (adapter instanceof RecyclerArrayAdapter) {
            position -= ((RecyclerArrayAdapter<?>) adapter).getHeaderCount();
        }
        return position;
    }
}
