/*
 * Binds each JSON object in the base adapter's data array to a VodGridCellHolder, rebinding on
 * every call. A new holder view is created only when ListView supplies no reused one.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.vod.weight.VodGridCellHolder;
import com.utils.widget.BaseAdapter;

public class VodGridAdapter extends BaseAdapter {
    public VodGridAdapter(Context context) {
        super(context);
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view==null){
            VodGridCellHolder recycleViewHolder = new VodGridCellHolder(context,0);
            view = recycleViewHolder.getRootView();
        }
        // The holder is read back from the root view's tag, so a reused view must come from this
        // adapter.
        VodGridCellHolder holder = (VodGridCellHolder) view.getTag();
        holder.bindData(dataArray.optJSONObject(position));
        return view;
    }
}
