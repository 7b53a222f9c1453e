package com.calberio.ai.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

/**
 * The library's messages to the user: title, content and time of each.
 */
public class LibMsgAdapter extends RecyclerArrayAdapter<JSONObject> {

    public LibMsgAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new MsgViewHolder(parent.getContext());
    }

    static class MsgViewHolder extends RecyclerViewHolder<JSONObject> {
        final TextView titleTv;
        final TextView contentTv;
        final TextView timeTv;

        MsgViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = DensityUtils.dp2px(context, 12);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleTv = new TextView(context);
            titleTv.setTextColor(Color.parseColor("#333333"));
            titleTv.setTextSize(15);
            contentTv = new TextView(context);
            contentTv.setTextColor(Color.parseColor("#666666"));
            timeTv = new TextView(context);
            timeTv.setTextColor(Color.parseColor("#999999"));
            timeTv.setTextSize(12);
            row.addView(titleTv);
            row.addView(contentTv);
            row.addView(timeTv);
        }

        @Override
        public void bindData(JSONObject data) {
            super.bindData(data);
            titleTv.setText(data.optString("title"));
            contentTv.setText(data.optString("content"));
            timeTv.setText(data.optString("createTime"));
        }
    }
}
