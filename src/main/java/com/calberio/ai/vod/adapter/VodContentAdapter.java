/*
 * Turns each JSON object in the base adapter's data array into a row with one of five layouts,
 * chosen by the object's CellViewType number. getItemViewType picks the type, and getView builds
 * or reuses the matching holder's root view. Header and plain rows rebind on every call. Video,
 * grid and footer rows bind when their view is created, and on a reused view only once after
 * markAllForRebind sets their flag.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.vod.weight.VodBannerHolder;
import com.calberio.ai.vod.weight.VodFooterHolder;
import com.calberio.ai.vod.weight.VodItemViewHolder;
import com.calberio.ai.vod.weight.VodVideoHolder;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class VodContentAdapter extends BaseAdapter {

    /**
     * JSON key holding the row's type number, expected to be one of the TYPE_ constants below.
     */
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_ITEMS_TITLE = "items_title";
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_GRID = 2;
    public static final int TYPE_FOOTER = 3;
    public static final int TYPE_PLAIN = 4;
    /**
     * Each flag lets one reused view of its type rebind, and getView clears it on first use. Later
     * reused views of that type keep their old data until the flag is set again.
     */
    public boolean needRebindVideo;
    public boolean needRebindFooter;
    public boolean needRebindGrid;
    public VodContentAdapter(Context context) {
        super(context);
    }
    /**
     * Sets all three flags so the next reused video, grid and footer views each rebind to their
     * current JSON.
     */
    public void markAllForRebind() {
        needRebindVideo = true;
        needRebindFooter = true;
        needRebindGrid = true;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty array, a position with no JSON object, or an object without the key all
        // fall back to TYPE_HEADER (0).
        if(dataArray==null||dataArray.length()<=0){
            return TYPE_HEADER;
        }
        JSONObject content = dataArray.optJSONObject(position);
        if(content == null)
            return TYPE_HEADER;
        if(content.has(KEY_CELL_VIEW_TYPE)){
            // The stored number is returned unchecked, so 2 gives TYPE_GRID; getView only builds
            // views for 0 to 4.
            return content.optInt(KEY_CELL_VIEW_TYPE);
        }
        return TYPE_HEADER;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        JSONObject jsonObject  = dataArray.optJSONObject(position);
        if(type == TYPE_HEADER){
            if(view==null){
                VodItemViewHolder recycleViewHolder = new VodItemViewHolder(context,0);
                view = recycleViewHolder.getRootView();
            }
            // The cast relies on the holder storing itself as its root view's tag. Header and
            // plain rows share VodItemViewHolder and differ only in the style passed to setStyle.
            VodItemViewHolder holder = (VodItemViewHolder) view.getTag();
            holder.setStyle(0);
            holder.bindData(jsonObject);
        }
        if(type == TYPE_PLAIN){
            if(view==null){
                VodItemViewHolder recycleViewHolder = new VodItemViewHolder(context,0);
                view = recycleViewHolder.getRootView();
            }
            VodItemViewHolder holder = (VodItemViewHolder) view.getTag();
            holder.setStyle(1);
            holder.bindData(jsonObject);
        }

        // Cached sections below are only rebound once after markAllForRebind()
        if(type == TYPE_VIDEO){
            if(view==null){
                VodVideoHolder recycleViewHolder = new VodVideoHolder(context,0);
                view = recycleViewHolder.getRootView();
                VodVideoHolder holder = (VodVideoHolder) view.getTag();
                holder.bindData(jsonObject);
            }else if (needRebindVideo) {
                // Cleared before binding, so only this one reused view rebinds until
                // markAllForRebind runs again.
                needRebindVideo = false;
                VodVideoHolder holder = (VodVideoHolder) view.getTag();
                holder.bindData(jsonObject);
            }
        }
        if(type == TYPE_GRID){
            if(view==null){
                VodBannerHolder recycleViewHolder = new VodBannerHolder(context,0);
                view = recycleViewHolder.getRootView();
                VodBannerHolder holder = (VodBannerHolder) view.getTag();
                holder.bindData(jsonObject);
            }else if (needRebindGrid) {
                needRebindGrid = false;
                VodBannerHolder holder = (VodBannerHolder) view.getTag();
                holder.bindData(jsonObject);
            }
        }
        if(type == TYPE_FOOTER){
            if(view==null){
                VodFooterHolder recycleViewHolder = new VodFooterHolder(context,0);
                view = recycleViewHolder.getRootView();
                VodFooterHolder holder = (VodFooterHolder) view.getTag();
                holder.bindData(jsonObject);
            }else if (needRebindFooter){
                needRebindFooter = false;
                VodFooterHolder holder = (VodFooterHolder) view.getTag();
                holder.bindData(jsonObject);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to 4, so the count is 5. ListView needs every type returned by
        // getItemViewType to be below this count.
        return TYPE_PLAIN + 1;
    }
}
