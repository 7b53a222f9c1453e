/*
 * Renders each teacher row from OverViewSubjectChildActivity as an item_overview_subject_child
 * view with an avatar, two name fields and a comment count, using one holder type for every view
 * type.
 */
package com.calberio.ai.commentbank.overview.subject;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

public class OverViewSubjectChildAdapter extends RecyclerArrayAdapter<JSONObject> {
    public OverViewSubjectChildAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChildItemHolder(parent);
    }

    /**
     * Looks up the avatar and the three text views once per inflated row and fills them again on
     * each bind.
     */
    private class ChildItemHolder extends RecyclerViewHolder<JSONObject> {
        ImageView headImg;
        TextView nameTv;
        TextView numTv;
        TextView commentCountTv;

        public ChildItemHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.item_overview_subject_child);

            headImg = findViewById(R.id.head_img);
            nameTv = findViewById(R.id.name_tv);
            numTv = findViewById(R.id.num_tv);
            commentCountTv = findViewById(R.id.comment_count_tv);
        }

        /**
         * Missing keys come back as empty strings from optString, so the avatar loader can receive
         * an empty URL. numTv shows teacherNameEn, and only commentCount goes through
         * CommonUtils.normalizeNumber.
         */
        @Override
        public void setData(JSONObject subjectData) {
            super.setData(subjectData);
            ImageLoader.loadAvatar(headImg, subjectData.optString("teacherHeadImg"));
            nameTv.setText(subjectData.optString("teacherName"));
            numTv.setText(subjectData.optString("teacherNameEn"));
            commentCountTv.setText(CommonUtils.normalizeNumber(subjectData.optString("commentCount")));
        }

    }
}
