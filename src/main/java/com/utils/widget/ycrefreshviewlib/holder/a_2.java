package com.utils.widget.ycrefreshviewlib.holder;

import android.view.View;
import android.view.ViewGroup;

/**
 * BaseViewHolder 的另一个名字（代码里按这个名字继承），行为相同
 *
 * @param <M> 行数据类型
 */
public class a_2<M> extends BaseViewHolder<M> {

    public a_2(View itemView) {
        super(itemView);
    }

    public a_2(ViewGroup parent, int layoutRes) {
        super(parent, layoutRes);
    }
}
