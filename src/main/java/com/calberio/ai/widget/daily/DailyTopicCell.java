/*
 * Binds one topic entry from a JSON array into a list cell. The cell shows an optional section
 * header and top "more" label, and an optional bottom "more" row that swaps the item border for a
 * "more" border. It also shows a rounded thumbnail, title, summary, a second image and a colored
 * class tag. bindTopic reads all of it from the item at the given position, and only the bottom
 * "more" row reacts to clicks.
 */
package com.calberio.ai.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyTopicListActivity;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicCell extends BaseCellHolder {
    public static final String KEY_CATE_TITLE= "CATE_TITLE_TAG";
    public static final String KEY_CATE_TITLE_ID= "CATE_TITLE_TAG_ID";
    public static final String KEY_CATE_BOTTOM_DIVIDER = "CATE_BOTTOM_DIVIDER";
    public static final String KEY_CATE_TOP_MORE = "CATE_TOP_MORE";

    public static class TopicCellState{

    }

    public DailyTopicCell(Context context, int layout) {
        super(context, R.layout.listcell_daily_topic);
    }

    public void bindTopic(final JSONArray delegate, final int position, TopicCellState state){
        // A null from optJSONObject, for an index out of range or a non-object entry, leaves the
        // cell unchanged.
        final JSONObject item = delegate.optJSONObject(position);
        if(item == null)
            return;

        TextView cate = (TextView)itemView.findViewById(R.id.tv_article_cate_title);
        TextView btnMore = (TextView)itemView.findViewById(R.id.btn_more);
        LinearLayout topView = (LinearLayout) itemView.findViewById(R.id.top_layout);
        if (item.has(KEY_CATE_TITLE)) {
            cate.setText(item.optString(KEY_CATE_TITLE));
            topView.setVisibility(View.VISIBLE);
        }else {
            topView.setVisibility(View.GONE);
        }

        // The top "more" label is only shown or hidden here, and this cell sets no click handler
        // on it.
        if(item.has(KEY_CATE_TOP_MORE)){
            btnMore.setVisibility(View.VISIBLE);
        }else {
            btnMore.setVisibility(View.GONE);
        }

        final View tvMore = itemView.findViewById(R.id.btn_more_article);
        // Presence of the bottom divider key switches between item_bord and more_bord, so exactly
        // one of them is visible after each bind.
        if(item.has(KEY_CATE_BOTTOM_DIVIDER)) {
            tvMore.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.item_bord).setVisibility(View.GONE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.VISIBLE);
            tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only type id 3 acts: it opens DailyTopicListActivity with the
                    // followed-topics title and isoneme true.
                    int typeID = item.optInt(KEY_CATE_TITLE_ID);
                    if(typeID == 3) {
                        String title = context.getString(R.string.community_topic_followed);
                        Intent intent = new Intent(context,DailyTopicListActivity.class);
                        intent.putExtra("title",title);
                        intent.putExtra("isoneme",true);
                        context.startActivity(intent);
                    }
                }
            });
        }else {
            tvMore.setVisibility(View.GONE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
            itemView.findViewById(R.id.item_bord).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.GONE);
        }

        // This runs after the divider branch and sets bg_view in both cases, so its final
        // visibility depends only on a true "line" value.
        if (item.optBoolean("line")){
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
        }else {
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
        }

        ImageView img = (ImageView)itemView.findViewById(R.id.image_thumbnail);
        // The thumbnail comes from imgs, with bg_article_null as placeholder, and the second image
        // comes from images.
        ImageLoader2.loadRoundedImage(item.optString("imgs"),img, DensityUtils.dp2px(context,5),R.drawable.bg_article_null);

        ((TextView)itemView.findViewById(R.id.tv_title)).setText(item.optString("title"));
        ((TextView)itemView.findViewById(R.id.tv_content)).setText(item.optString("resume"));

        ImageView imgHead = (ImageView)itemView.findViewById(R.id.image_head);
        ImageLoader2.loadImage(item.optString("images"),imgHead);

        final TextView tvClass = (TextView)itemView.findViewById(R.id.tv_tag_class);
        JSONObject classObj = item.optJSONObject("dailyClass");
        if(classObj != null) {
            tvClass.setVisibility(View.VISIBLE);
            tvClass.setText(classObj.optString("name"));
            // If color or font_color cannot be parsed, parseColor throws and the exception is
            // printed, while the tag stays visible with its name.
            try {
                tvClass.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor(classObj.optString("color")), 4));
                tvClass.setTextColor(Color.parseColor(classObj.optString("font_color")));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }else{
            tvClass.setVisibility(View.GONE);
        }


    }

}
