/*
 * Feeds coupon rows to a list: getView creates a CouponItemView cell only when no recycled view is
 * passed in, then pushes the adapter's current display mode, select mode, data array and listener
 * into that cell's holder. The setters only store values, so a change shows up on the next
 * getView.
 */
package com.calberio.ai.Payment.coupon.coupondialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.utils.widget.BaseAdapter;

public class CouponAdapter extends BaseAdapter {

    private boolean selectMode;
    private int displayMode;
    private CouponItemView.CouponActionListener listener;

    public CouponAdapter(Context c) {
        super(c);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(CouponItemView.CouponActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            CouponItemView cellViewHolder = new CouponItemView(this.context, 0);
            view = cellViewHolder.createView();
        } else {
            view = convertView;
        }

        // New and recycled rows both get their holder back from the view's tag, so every row view
        // handed to getView must carry a CouponItemView tag.
        CouponItemView couponItemView = (CouponItemView) view.getTag();
        couponItemView.setDisplayMode(displayMode);
        couponItemView.setSelectMode(selectMode);
        couponItemView.bindCoupon(this.dataArray, position);
        couponItemView.setListener(listener);
        return view;
    }
}
