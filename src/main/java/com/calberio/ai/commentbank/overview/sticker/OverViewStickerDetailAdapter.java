/*
 * Binds one JSON ranking record to each row of a recycler list. Each holder inflates the item
 * layout once and caches its views. setData then fills them from the record's ranking, student
 * name, class number, teacher, classmate and total sticker counts, and head image URL. The adapter
 * only creates holders; the row data is held by the base RecyclerArrayAdapter.
 */
package com.calberio.ai.commentbank.overview.sticker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewStickerDetailAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewStickerDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup view, int viewType) {
        return new OverViewStickerDetailHolder(view);
    }

    /**
     * Views are looked up once in the constructor, so setData, which runs each time the row is
     * rebound, only reassigns text and images.
     */
    private class OverViewStickerDetailHolder extends RecyclerViewHolder<JSONObject> {
        TextView rankingText;
        ImageView headImage;
        TextView nameText;
        TextView classText;
        TextView teacherText;
        TextView friendText;
        TextView totalText;
        ImageView rankingImage;

        public OverViewStickerDetailHolder(ViewGroup view) {
            super(view, R.layout.item_overview_sticker_detail);
            rankingText = (TextView) findViewById(R.id.ranking_tv);
            headImage = (ImageView) findViewById(R.id.head_img);
            nameText = (TextView) findViewById(R.id.name_tv);
            classText = (TextView) findViewById(R.id.class_tv);
            teacherText = (TextView) findViewById(R.id.tea_tv);
            friendText = (TextView) findViewById(R.id.friend_tv);
            totalText = (TextView) findViewById(R.id.total_tv);
            rankingImage = (ImageView) findViewById(R.id.ranking_img);
        }

        @Override
        public void setData(JSONObject obj) {
            super.setData(obj);

            // optInt yields 0 when the key is missing or not numeric, so such a row takes the
            // hidden-medal branch.
            int ranking = obj.optInt("ranking");
            if ((ranking == 1) || (ranking == 2) || (ranking == 3)) {
                rankingImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the medal's space, so rows outside the top
                // three stay aligned with medal rows; ranking 5, for example, shows only its
                // number text.
                rankingImage.setVisibility(View.INVISIBLE);
            }
            if (ranking == 1) {
                rankingImage.setImageResource(R.drawable.icon_comment_sort_one);
            }
            if (ranking == 2) {
                rankingImage.setImageResource(R.drawable.icon_comment_sort_two);
            }
            if (ranking == 3) {
                rankingImage.setImageResource(R.drawable.icon_comment_sort_three);
            }

            // The number text is read with optString, so it shows the raw value even when the
            // ranking is outside 1 to 3.
            rankingText.setText(obj.optString("ranking"));
            nameText.setText(obj.optString("stuName"));
            // The class number is passed into the cb_brackets format string rather than shown
            // bare.
            classText.setText(getContext().getString(R.string.cb_brackets,obj.optString("stuClassNo")));
            teacherText.setText(CommonUtils.normalizeNumber(obj.optString("teacherCount")));
            friendText.setText(CommonUtils.normalizeNumber(obj.optString("classmateCount")));
            totalText.setText(CommonUtils.normalizeNumber(obj.optString("totalSticker")));

            ImageLoader.loadImage(headImage, obj.optString("stuHeadImg"));

        }

    }
}
