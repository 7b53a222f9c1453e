/*
 * Binds each student row of the star ranking to an item_overview_star_stu view. A row shows the
 * rank number, a medal image for ranks 1 to 3, the name, the class number in brackets, the comment
 * and task star counts, a total and the head image. Rows come from OverViewStarStuActivity's list
 * response, one JSONObject per student.
 */
package com.calberio.ai.commentbank.overview.star;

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

public class OverViewStarStuAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewStarStuAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new StuHolder(parent);
    }

    private class StuHolder extends RecyclerViewHolder<JSONObject> {
        TextView rankingTv;

        TextView nameTv;
        TextView classTv;
        TextView commentTv;
        TextView taskTv;
        TextView totalRatioTv;

        ImageView headImg;
        ImageView rankingImg;

        public StuHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_star_stu);
            rankingTv = (TextView) findViewById(R.id.ranking_tv);
            nameTv = (TextView) findViewById(R.id.name_tv);
            classTv = (TextView) findViewById(R.id.class_tv);
            commentTv = (TextView) findViewById(R.id.comment_tv);
            taskTv = (TextView) findViewById(R.id.task_tv);
            totalRatioTv = (TextView) findViewById(R.id.total_ratio_tv);

            headImg = (ImageView) findViewById(R.id.head_img);
            rankingImg = (ImageView) findViewById(R.id.ranking_img);

        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);

            // optInt gives 0 for a missing or non-numeric ranking, which falls into the no-medal
            // branch.
            int ranking = item.optInt("ranking");

            // Only the top three get a medal image
            if (ranking == 1 || ranking == 2 || ranking == 3) {
                rankingImg.setVisibility(View.VISIBLE);
                if (ranking == 1) rankingImg.setImageResource(R.drawable.icon_comment_sort_one);
                if (ranking == 2) rankingImg.setImageResource(R.drawable.icon_comment_sort_two);
                if (ranking == 3) rankingImg.setImageResource(R.drawable.icon_comment_sort_three);
            } else {
                // INVISIBLE keeps the medal's space, so names stay aligned across rows.
                rankingImg.setVisibility(View.INVISIBLE);
            }

            // The rank number is shown on every row, the medal ranks included.
            rankingTv.setText(item.optString("ranking"));
            nameTv.setText(item.optString("stuName"));
            // cb_brackets is a format string filled with the class number.
            classTv.setText(getContext().getString(R.string.cb_brackets, item.optString("stuClassNo")));
            commentTv.setText(CommonUtils.normalizeNumber(item.optString("commentStarCount")));
            taskTv.setText(CommonUtils.normalizeNumber(item.optString("taskStarCount")));
            // This column shows totalCount, normalised, with no percent sign.
            totalRatioTv.setText(CommonUtils.normalizeNumber(item.optString("totalCount")));

            // The student's head image goes through loadAvatar, as in the user-mode header of
            // OverViewStarActivity.
            ImageLoader.loadAvatar(headImg, item.optString("stuHeadImg"));

        }
    }
}
