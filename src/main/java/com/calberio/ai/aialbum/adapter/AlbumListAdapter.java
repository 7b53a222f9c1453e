/*
 * Fills a plain list with album rows, each showing a cover image, the album's name and a
 * description. The description is read from the shared AlbumSettings.cachedNames table using the
 * album's type.
 */
package com.calberio.ai.aialbum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.aialbum.AlbumSettings;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.BaseAdapter;

import org.json.JSONObject;

public class AlbumListAdapter extends BaseAdapter {

    public AlbumListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in, but its child views are
        // looked up again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_list, null);
        }

        JSONObject item = dataArray.optJSONObject(position);
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView descTv = convertView.findViewById(R.id.desc_tv);
        ImageView coverImg = convertView.findViewById(R.id.cover_img);

        ImageLoader.loadImage(coverImg, item.optString("cover"), null, 4);
        nameTv.setText(item.optString("name"));

        int type = item.optInt("type");
        // Maps type to a cachedNames index: types 0 and 1 both read index 0, and any type n above
        // zero reads n - 1, so type 2 reads index 1.
        if (type != 0) {
            type = type - 1;
        }

        descTv.setText(AlbumSettings.cachedNames[type]);
        return convertView;
    }
}
