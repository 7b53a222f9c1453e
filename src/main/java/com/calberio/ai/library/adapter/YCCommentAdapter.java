/*
 * Shows each JSONObject of a RecyclerArrayAdapter list as one padded, dark-grey TextView.
 * OnCreateViewHolder gives every row the same CommentViewHolder, whatever viewType is. setData
 * then writes the object's "name" into that view each time a row is bound.
 */
package com.calberio.ai.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * The user's book comments: one row with the book's name each.
 */
public class YCCommentAdapter extends RecyclerArrayAdapter<JSONObject> {

    public YCCommentAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, and the holder is built with the parent's context.
        return new CommentViewHolder(parent.getContext());
    }

    static class CommentViewHolder extends RecyclerViewHolder<JSONObject> {

        CommentViewHolder(Context context) {
            // The item view is made in code rather than inflated, so itemView is cast back to
            // TextView here and again in setData.
            super(new TextView(context));
            TextView nameTv = (TextView) itemView;
            // 12 dp becomes pixels for the device's density, so the padding looks the same on
            // every screen.
            int padding = DensityUtils.dp2px(context, 12);
            nameTv.setPadding(padding, padding, padding, padding);
            nameTv.setTextColor(Color.parseColor("#333333"));
            nameTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void setData(JSONObject data) {
            // optString returns a default rather than throwing, so an object without "name" gives
            // a row with no text instead of a crash.
            super.setData(data);
            ((TextView) itemView).setText(data.optString("name"));
        }
    }
}
