/*
 * Binds a date header row by showing the bound object's title string in a single TextView; it is
 * paired with the photo holder in the same grid.
 */
package com.calberio.ai.aialbum.adapter.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class AlbumTitleViewHolder extends RecyclerViewHolder<JSONObject> {

    private TextView titleView;

    public AlbumTitleViewHolder(ViewGroup viewGroup) {
        super(viewGroup, R.layout.layout_album_list_title);
        titleView = (TextView) findViewById(R.id.title_tv);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);
        // optString never returns null, so an object without a title gives an empty header instead
        // of an exception.
        titleView.setText(object.optString("title"));
    }
}
