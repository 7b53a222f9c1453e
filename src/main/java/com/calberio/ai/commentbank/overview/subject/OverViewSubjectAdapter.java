/*
 * Renders each subject-row JSON object from OverViewSubjectActivity as one item_overview_subject
 * view, using a single holder type whatever the view type.
 */
package com.calberio.ai.commentbank.overview.subject;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewSubjectAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewSubjectAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(parent);
    }

    /**
     * Looks up the four text views once per inflated row and fills them again on each bind.
     */
    private class ItemHolder extends RecyclerViewHolder<JSONObject> {
        TextView rankingTv;
        TextView nameTv;
        TextView commentCountTv;
        TextView totalRatioTv;

        public ItemHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.item_overview_subject);

            rankingTv = findViewById(R.id.ranking_tv);
            nameTv = findViewById(R.id.name_tv);
            commentCountTv = findViewById(R.id.comment_count_tv);
            totalRatioTv = findViewById(R.id.total_ratio_tv);
        }

        /**
         * Missing keys show as empty text because optString returns an empty string. commentCount
         * and totalRatio both go through CommonUtils.normalizeNumber, and the ratio gets a percent
         * sign appended.
         */
        @Override
        public void setData(JSONObject subjectData) {
            super.setData(subjectData);
            rankingTv.setText(subjectData.optString("ranking"));
            nameTv.setText(subjectData.optString("itemName"));
            commentCountTv.setText(CommonUtils.normalizeNumber(subjectData.optString("commentCount")));
            totalRatioTv.setText(CommonUtils.normalizeNumber(subjectData.optString("totalRatio")) + "%");
        }

    }
}
