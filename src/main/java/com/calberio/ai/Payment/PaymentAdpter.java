/*
 * Feeds a list whose rows PaymentListAdapterBase builds and fills. getView creates a row when none
 * is recycled and takes the creator stored in the row's tag. On every call it pushes the current
 * mode, the shared data and the row position, and the click listener into that creator.
 */
package com.calberio.ai.Payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.widget.PaymentListAdapterBase;
import com.utils.widget.BaseAdapter;

public class PaymentAdpter extends BaseAdapter {
    private int mode;


    private PaymentListAdapterBase.OnPaymentItemClickListener itemListener;

    /**
     * This constructor defaults the mode to 1.
     */
    public PaymentAdpter(Context context) {
        super(context);
        mode = 1;
    }

    public void setItemListener(PaymentListAdapterBase.OnPaymentItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public PaymentAdpter(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = new PaymentListAdapterBase(context, 0).createView();
        }
        PaymentListAdapterBase creator = (PaymentListAdapterBase) v.getTag();
        creator.setMode(mode);
        creator.bind(dataArray, position);
        creator.setItemListener(itemListener);

        return v;
    }


}
