/*
 * Lists classes and groups as a mix of section titles and grid cells, choosing the holder for each
 * item from its "show_type" field. getViewType maps each position to a type. OnCreateViewHolder
 * turns TYPE_GRID into a GridHolder and any other value into a TitleHolder. GridHolder forwards
 * taps to the adapter's item-click listener with the data position.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * 班级/分组适配器
 */
public class ClassGroupAdapter extends RecyclerArrayAdapter<JSONObject> {


    public static final int TYPE_TITLE = 2;
    public static final int TYPE_GRID = 1;

    public ClassGroupAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == TYPE_GRID) {

            return new GridHolder(viewGroup);

        } else {

            return new TitleHolder(viewGroup);
        }
    }


    /**
     * A null item counts as a title. A non-null item without "show_type" gives 0 from optInt,
     * which is not TYPE_GRID, so it also gets a TitleHolder.
     */
    @Override
    public int getViewType(int position) {
        JSONObject data = getItem(position);
        if (data != null) {
            return data.optInt("show_type");

        } else { //是title
            return TYPE_TITLE;

        }
    }

    public class TitleHolder extends RecyclerViewHolder<JSONObject> {


        TextView title = (TextView) findViewById(R.id.title_tv);

        public TitleHolder(ViewGroup parent) {
            super(parent, R.layout.layout_cb_clss_list_title);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);


            title.setText(data.optString("title"));
        }
    }

    public class GridHolder extends RecyclerViewHolder<JSONObject> {

        TextView title = (TextView) findViewById(R.id.title_tv); //分组名
        TextView subtitle = (TextView) findViewById(R.id.subtitle_tv);//人数
        ImageView cover = (ImageView) findViewById(R.id.cover_img); //封面
        TextView coverText = (TextView) findViewById(R.id.cover_tv);//默认封面

        public GridHolder(ViewGroup parent) {
            super(parent, R.layout.item_commentbank_group_grid);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            title.setText(data.optString("name"));
            // Appends the localized people string directly to the raw count, e.g. "25" followed by
            // commentbank_people.
            subtitle.setText(data.optString("student_count") + getContext().getString(R.string.commentbank_people));


            String img = "";
            // A class shows its uploaded image when "img" is non-empty and otherwise falls back to
            // a text cover showing "short_name". A group always shows the image view, loaded from
            // "icon". Both views get a visibility in every path because holders are recycled.
            if (data.optBoolean("isClass")) {
                //班级：有图片显示图片，否则显示简称
                img = data.optString("img");
                coverText.setText(data.optString("short_name"));

                if (!TextUtils.isEmpty(img)) {

                    coverText.setVisibility(View.GONE);
                    cover.setVisibility(View.VISIBLE);

                } else {

                    cover.setVisibility(View.GONE);
                    coverText.setVisibility(View.VISIBLE);
                }

            } else {
                cover.setVisibility(View.VISIBLE);
                coverText.setVisibility(View.GONE);

                img = data.optString("icon");

            }

            // Runs in every path with whichever source was chosen, including an empty string when
            // a class has no image.
            ImageLoader.loadImage(cover, img, null, 100);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked for null so that a grid with no registered listener ignores taps.
                    if (ClassGroupAdapter.this.getOnItemClickListener() != null) {
                        ClassGroupAdapter.this.getOnItemClickListener().onItemClick(itemView, getDataPosition());
                    }
                }
            });


        }
    }
}
