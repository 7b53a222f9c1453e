/*
 * Binds each student row of a task ranking list from a JSONObject. OnCreateViewHolder always
 * returns a StuViewHolder, which finds its views once and fills them in setData.
 */
package com.calberio.ai.commentbank.overview.task;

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

public class OverViewTaskStuAdapter extends RecyclerArrayAdapter<JSONObject> {

    public OverViewTaskStuAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new StuViewHolder(parent);
    }

    private class StuViewHolder extends RecyclerViewHolder<JSONObject> {

        TextView rankingTv, nameTv, classTv, rateTv, useTv;
        ImageView headImg, rankingImg;

        public StuViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_task_stu);
            rankingTv = (TextView) findViewById(R.id.ranking_tv);
            nameTv = (TextView) findViewById(R.id.name_tv);
            classTv = (TextView) findViewById(R.id.class_tv);
            headImg = (ImageView) findViewById(R.id.head_img);
            rankingImg = (ImageView) findViewById(R.id.ranking_img);
            rateTv = (TextView) findViewById(R.id.rate_tv);
            useTv = (TextView) findViewById(R.id.use_tv);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            int ranking = data.optInt("ranking");
            // Ranks 1 to 3 get a medal image. Any other value, including the 0 that optInt returns
            // when "ranking" is missing, makes the image INVISIBLE so the row keeps its layout.
            if (ranking == 1 || ranking == 2 || ranking == 3) {
                rankingImg.setVisibility(View.VISIBLE);

                if (ranking == 1) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_one);
                }
                if (ranking == 2) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_two);
                }
                if (ranking == 3) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_three);
                }
            } else {
                rankingImg.setVisibility(View.INVISIBLE);
            }

            // The rank number is shown as text on every row, with or without a medal.
            rankingTv.setText(data.optString("ranking"));
            nameTv.setText(data.optString("stuName"));
            // The class number is wrapped through the cb_brackets string resource.
            classTv.setText(getContext().getString(R.string.cb_brackets, data.optString("stuClassNo")));

            ImageLoader.loadAvatar(headImg, data.optString("stuHeadImg"));

            // The completion rate gets a "%" suffix, while the star count is shown without one.
            rateTv.setText(CommonUtils.normalizeNumber(data.optString("taskCompletionRate")) + "%");
            useTv.setText(CommonUtils.normalizeNumber(data.optString("starCount")));
        }
    }
}
