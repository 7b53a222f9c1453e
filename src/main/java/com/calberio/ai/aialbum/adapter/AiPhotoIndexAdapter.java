package com.calberio.ai.aialbum.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.aialbum.AlbumDetailActivity;
import com.calberio.ai.aialbum.AlbumSettings;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiPhotoIndexAdapter extends BaseAdapter {

    public AiPhotoIndexAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ai_photo_index, null);
        }

        JSONObject json = dataArray.optJSONObject(position);
        JSONArray albums = json.optJSONArray("albums");
        String[] types = AlbumSettings.selectedPaths;

        TextView typeTv = convertView.findViewById(R.id.type_tv);
        if (json.optInt("type") != 0) {
            typeTv.setText(types[json.optInt("type") - 1]);
        } else {
            typeTv.setText("");
        }

        NoScrollGridView gridView = convertView.findViewById(R.id.gridView);
        gridView.setAdapter(new android.widget.BaseAdapter() {
            @Override
            public int getCount() {
                return albums == null ? 0 : albums.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_ai_photo_index_grid, null);
                }

                final JSONObject album = albums.optJSONObject(position);

                int width = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 16)) / 2;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
                ImageView imageView = convertView.findViewById(R.id.imageView);
                imageView.setLayoutParams(params);
                ImageLoader.loadImage(imageView, album.optString("cover"), null, 4);

                TextView dotTv = convertView.findViewById(R.id.dot_tv);
                int count = album.optInt("notReadCount");
                if (count > 0) {
                    Drawable dotDrawable = DrawableUtils.createRoundBackground(context, 20, Color.parseColor("#F36292"), Color.WHITE, 4);
                    dotTv.setBackground(dotDrawable);
                    dotTv.setText(count + "");
                } else {
                    dotTv.setVisibility(View.GONE);
                }

                TextView nameTv = convertView.findViewById(R.id.name_tv);
                TextView descTv = convertView.findViewById(R.id.desc_tv);
                nameTv.setText(album.optString("name") +"(" + album.optInt("count") + context.getString(R.string.album_photos_unit) + ")");
                descTv.setText(album.optString("selectObjectDes"));

                final View dotView = dotTv;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AlbumDetailActivity.class);
                        intent.putExtra("album", album.toString());
                        try {
                            album.put("notReadCount", 0);
                            dotView.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        context.startActivity(intent);
                    }
                });
                return convertView;
            }
        });
        return convertView;
    }
}
