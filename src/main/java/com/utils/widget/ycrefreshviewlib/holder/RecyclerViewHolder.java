package com.utils.widget.ycrefreshviewlib.holder;

import android.view.View;
import android.view.ViewGroup;

/**
 * 行 ViewHolder（用 setData / bindData / bind 绑定的写法），行为同 BaseViewHolder
 *
 * @param <M> 行数据类型
 */
public class RecyclerViewHolder<M> extends a_2<M> {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public RecyclerViewHolder(ViewGroup parent, int layoutRes) {
        super(parent, layoutRes);
    }
}
