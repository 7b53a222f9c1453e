/*
 * Backs a recycler list whose rows are either date headings or photo cells, picking each row's
 * kind from the DATE_TYPE value in its JSON item. Each photo holder copies the three display flags
 * when it is created and routes its clicks to the adapter's item-click listener, so a flag set
 * later does not reach holders that already exist.
 */
package com.calberio.ai.aialbum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.aialbum.adapter.viewholder.AlbumNewPhotoViewHolder;
import com.calberio.ai.aialbum.adapter.viewholder.AlbumTitleViewHolder;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class AlbumGridPhotoAdapter extends RecyclerArrayAdapter<JSONObject> {
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_DATE = 2;
    public static final String DATE_TYPE_KEY = "DATE_TYPE";

    private boolean showState;
    private boolean checkable;
    private boolean deletable;

    public AlbumGridPhotoAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewType(int position) {
        JSONObject object  = getItem(position);

        if (object != null) {
            return object.optInt(DATE_TYPE_KEY);
        }

        return TYPE_DATE;
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_PHOTO) {
            AlbumNewPhotoViewHolder holder = new AlbumNewPhotoViewHolder(parent);
            holder.setSelectable(checkable);
            holder.setDeletable(deletable);
            holder.setShowApproval(showState);

            holder.setListener(new AlbumNewPhotoViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Clicks from a photo holder go to whatever item-click listener the base
                    // adapter holds at the moment of the click.
                    getOnItemClickListener().onItemClick(view, position);
                }
            });
            return holder;
        }

        return new AlbumTitleViewHolder(parent);
    }

    public void setShowState(boolean showState) {
        this.showState = showState;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
