/*
 * List adapter whose rows are built and filled by `CouponGroupCell`, reusing recycled row views
 * when the list provides them.
 */
package com.calberio.ai.Payment.coupon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.utils.widget.BaseAdapter;

public class PaymentCouponGroupAdapter extends BaseAdapter {

    public PaymentCouponGroupAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            CouponGroupCell cell = new CouponGroupCell(context, 0);
            convertView = cell.createView();
        }

        // On a recycled row this cast relies on the view's tag being the `CouponGroupCell` made
        // when that view was first created.
        CouponGroupCell cell = (CouponGroupCell) convertView.getTag();
        cell.bind(dataArray, position);

        return convertView;
    }
}
