package com.calberio.ai.eshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.eshop.widget.ShoppingCartCell;
import com.utils.widget.BaseAdapter;

/**
 * The cart list: one ShoppingCartCell per group of the cart array, each handing its actions to
 * the listener of the cart screen.
 */
public class ShoppingCartAdapter extends BaseAdapter {

    private ShoppingCartCell.CartActionListener listener;

    public ShoppingCartAdapter(Context context) {
        super(context);
    }

    public void setListener(ShoppingCartCell.CartActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell each time: bindCart adds label views and only ever shows the panels it needs.
        ShoppingCartCell cell = new ShoppingCartCell(context, 0);
        cell.setListener(listener);
        cell.bindCart(dataArray.optJSONObject(position));
        return cell.rootView;
    }
}
