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
 * 子类在构造里用 layoutRes 建行视图、查找子视图，覆盖绑定方法显示一行数据。
 * 绑定方法在各处写法不同（setData、bindData、bind、i），依次调用，子类覆盖其中一个即可；
 * 同理 h / getView / findView / findViewById / $ 都是查找子视图，d / getContext 都是上下文，
 * e / getDataPosition 都是去掉头部后的数据位置。
 *
 * @param <M> 行数据类型
 */
public class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public BaseViewHolder(ViewGroup parent, int layoutRes) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    /** 显示一行数据 */
    public void setData(M data) {
        bindData(data);
    }

    public void bindData(M data) {
        bind(data);
    }

    public void bind(M data) {
        i(data);
    }

    public void i(M data) {
    }

    /** 查找行里的子视图 */
    @SuppressWarnings("unchecked")
    public <V extends View> V h(int id) {
        return (V) itemView.findViewById(id);
    }

    public <V extends View> V getView(int id) {
        return h(id);
    }

    public <V extends View> V findView(int id) {
        return h(id);
    }

    public <V extends View> V findViewById(int id) {
        return h(id);
    }

    public <V extends View> V $(int id) {
        return h(id);
    }

    public Context d() {
        return itemView.getContext();
    }

    public Context getContext() {
        return d();
    }

    /** 这一行在数据列表里的位置（不算头部） */
    public int e() {
        int position = getBindingAdapterPosition();
        RecyclerView.Adapter<?> adapter = getBindingAdapter();
        if (adapter instanceof RecyclerArrayAdapter) {
            position -= ((RecyclerArrayAdapter<?>) adapter).getHeaderCount();
        }
        return position;
    }

    public int getDataPosition() {
        return e();
    }
}
