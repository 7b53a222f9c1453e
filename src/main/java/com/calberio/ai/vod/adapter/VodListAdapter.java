/*
 * Binds each JSON object in the base adapter's data array to a VodItemViewHolder, rebinding on
 * every call. A new holder view is created only when no reused view is supplied.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.vod.weight.VodItemViewHolder;
import com.utils.widget.BaseAdapter;

public class VodListAdapter extends BaseAdapter {
    public VodListAdapter(Context context) {
        super(context);
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view==null){
            VodItemViewHolder recycleViewHolder = new VodItemViewHolder(context,0);
            view = recycleViewHolder.getRootView();
        }
        // No setStyle call is made here, so a reused holder keeps whatever style it already had.
        VodItemViewHolder holder = (VodItemViewHolder) view.getTag();
        holder.bindData(dataArray.optJSONObject(position));
        return view;
    }
}
