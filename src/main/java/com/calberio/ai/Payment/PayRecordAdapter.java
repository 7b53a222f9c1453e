/*
 * Binds each list row through an OrderListAdapterBase holder, creating the view only when no
 * recycled one is passed in. The click and action listeners stored by the setters are handed to
 * the holder on every bind.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.widget.OrderListAdapterBase;
import com.utils.widget.BaseAdapter;

public class PayRecordAdapter extends BaseAdapter {

    private OrderListAdapterBase.ClickListener clickListener;
    private OrderListAdapterBase.ActionListener actionListener;

    public void setActionListener(OrderListAdapterBase.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setClickListener(OrderListAdapterBase.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public PayRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = new OrderListAdapterBase(context, 0).createView();
        // The holder is read back from the view's tag set by createView. Listeners are reassigned
        // each time, so recycled rows pick up listeners set after they were created.
        OrderListAdapterBase cellView = (OrderListAdapterBase) view.getTag();
        cellView.bind(dataArray, i);
        cellView.setClickListener(clickListener);
        cellView.setActionListener(actionListener);
        return view;
    }
}
