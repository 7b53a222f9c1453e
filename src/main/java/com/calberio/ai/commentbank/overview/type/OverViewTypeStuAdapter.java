/*
 * Binds each student object of the type ranking to one row. A row shows the rank number, with a
 * medal image for ranks one to three, plus the name, class number, use count and avatar. The
 * adapter only creates StuViewHolder rows; the activity supplies and replaces the data.
 */
package com.calberio.ai.commentbank.overview.type;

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

public class OverViewTypeStuAdapter extends RecyclerArrayAdapter<JSONObject> {

    public OverViewTypeStuAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder<JSONObject> OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new OverViewTypeStuAdapter.StuViewHolder(parent);
    }

    private class StuViewHolder extends RecyclerViewHolder<JSONObject> {

        TextView rankingTv;
        TextView nameTv;
        TextView classTv;
        TextView useCountTv;

        ImageView headImg;
        ImageView rankingImg;

        public StuViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_overview_type_stu);

            rankingTv = (TextView) findViewById(R.id.ranking_tv);
            nameTv = (TextView) findViewById(R.id.name_tv);
            classTv = (TextView) findViewById(R.id.class_tv);
            useCountTv = (TextView) findViewById(R.id.use_count_tv);

            headImg = (ImageView) findViewById(R.id.head_img);
            rankingImg = (ImageView) findViewById(R.id.ranking_img);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // optInt gives 0 when "ranking" is missing, so such rows get no medal.
            int ranking = data.optInt("ranking");
            if (ranking == 1 || ranking == 2 || ranking == 3) {
                rankingImg.setVisibility(View.VISIBLE);
                if (ranking == 1) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_one);
                } if (ranking == 2) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_two);
                } if (ranking == 3) {
                    rankingImg.setImageResource(R.drawable.icon_comment_sort_three);
                }
            } else {
                // INVISIBLE rather than GONE keeps the medal's space, so names stay aligned across
                // rows with and without a medal.
                rankingImg.setVisibility(View.INVISIBLE);
            }

            // The rank number is shown on every row, including the top three that also get a
            // medal.
            rankingTv.setText(data.optString("ranking"));
            nameTv.setText(data.optString("stuName"));
            // The class number is set into the cb_brackets format string.
            classTv.setText(getContext().getString(R.string.cb_brackets, data.optString("stuClassNo")));
            useCountTv.setText(CommonUtils.normalizeNumber(data.optString("useCount")));
            ImageLoader.loadAvatar(headImg, data.optString("stuHeadImg"));

        }


    }
}
