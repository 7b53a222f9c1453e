/*
 * Binds each student record, a JSONObject, to one row of the ranked student list. The adapter only
 * creates holders. Each holder looks up its views once in its constructor, and setData fills them
 * from the record's fields: a medal image for ranks 1 to 3, the rank as text, the name, the
 * bracketed class number and the avatar. The same row shows three comment counts joined by
 * slashes, plus sticker and star counts.
 */
package com.calberio.ai.commentbank.overview.adapter;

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

/**
 * This class keeps no list state of its own; OverViewStuListFragment fills and clears the rows
 * through the base adapter's clear and addAll.
 */
public class OverViewStuListAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewStuListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new OverViewStuViewHolder(parent);
    }

    /**
     * Views are found once per holder and reused each time the recycler rebinds the holder to
     * another record.
     */
    private class OverViewStuViewHolder extends RecyclerViewHolder<JSONObject> {
        TextView rankingText;
        TextView nameText;
        TextView classText;
        ImageView headImage;
        ImageView rankingImage;

        TextView commentCountText;
        TextView stickerText;
        TextView starText;

        public OverViewStuViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_stu_list);

            rankingText = findViewById(R.id.ranking_tv);
            nameText = findViewById(R.id.name_tv);
            classText = findViewById(R.id.class_tv);
            headImage = findViewById(R.id.head_img);
            rankingImage = findViewById(R.id.ranking_img);

            commentCountText = findViewById(R.id.comment_count_tv);
            stickerText = findViewById(R.id.sticker_tv);
            starText = findViewById(R.id.star_tv);
        }

        @Override
        public void setData(JSONObject obj) {
            super.setData(obj);

            // optInt returns 0 when "ranking" is missing or not numeric, so such rows take the
            // else branch and hide the medal; for example, ranking 2 shows the sort_two drawable,
            // and ranking 4 hides the image.
            int ranking = obj.optInt("ranking");
            if (ranking == 1 || ranking == 2 || ranking == 3) {
                rankingImage.setVisibility(View.VISIBLE);

                if (ranking == 1) {
                    rankingImage.setImageResource(R.drawable.icon_comment_sort_one);
                }

                if (ranking == 2) {
                    rankingImage.setImageResource(R.drawable.icon_comment_sort_two);
                }

                if (ranking == 3) {
                    rankingImage.setImageResource(R.drawable.icon_comment_sort_three);
                }
            } else {
                // The image must be reset here because a recycled holder may still show a medal
                // from an earlier row; INVISIBLE keeps the image's space in the layout.
                rankingImage.setVisibility(View.INVISIBLE);
            }

            // The rank is read as a string, so it is shown as sent, and a missing key shows an
            // empty string.
            rankingText.setText(obj.optString("ranking"));
            nameText.setText(obj.optString("stuName"));
            // The class number is passed as the format argument of the cb_brackets string
            // resource.
            classText.setText(getContext().getString(R.string.cb_brackets, obj.optString("stuClassNo")));

            ImageLoader.loadImage(headImage, obj.optString("stuHeadImg"));

            // Each count passes through CommonUtils.normalizeNumber before display; a missing key
            // reaches it as an empty string from optString.
            String commentMyCount = CommonUtils.normalizeNumber(obj.optString("commentMyCount"));
            String commentTeacherCount = CommonUtils.normalizeNumber(obj.optString("commentTeacherCount"));
            String commentClassmateCount = CommonUtils.normalizeNumber(obj.optString("commentClassmateCount"));
            String stickerCount = CommonUtils.normalizeNumber(obj.optString("stickerCount"));
            String starCount = CommonUtils.normalizeNumber(obj.optString("starCount"));

            // The order is own, teacher, then classmate counts, so values 3, 5 and 0 as returned
            // by normalizeNumber appear as "3/5/0".
            commentCountText.setText(commentMyCount + "/" + commentTeacherCount + "/" + commentClassmateCount);
            stickerText.setText(stickerCount);
            starText.setText(starCount);
        }
    }
}
