/*
 * Lists a video's questions as rows of two text views: the time in the video as minutes and
 * seconds, then the question text. The host sets setAllowReply and setOnQuestionClickListener, and
 * each bind reads both, so a row is clickable only if both were set when it was bound. A change
 * reaches rows already on screen only when they bind again. Rows are built in code by
 * OnCreateViewHolder, and QuestionHolder finds the two texts by child index.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The video's questions: the time in the video it is asked at and the question. Where replies
 * are allowed (the video's managers), a tap opens the question through the listener.
 */
public class VodQuestionAdapter extends RecyclerArrayAdapter<JSONObject> {
    public interface OnQuestionClickListener {
        void onQuestionClick(JSONObject data, int position);
    }

    private boolean allowReply;
    private OnQuestionClickListener questionClickListener;

    public VodQuestionAdapter(Context context) {
        super(context);
    }

    public void setAllowReply(boolean allowReply) {
        this.allowReply = allowReply;
    }

    public void setOnQuestionClickListener(OnQuestionClickListener listener) {
        this.questionClickListener = listener;
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // Twelve density-independent pixels converted to pixels for this screen, used on all four
        // sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first child is the time and the second the question; setData reads them by index 0
        // and 1, so this order must stay.
        row.addView(new TextView(parent.getContext()));
        row.addView(new TextView(parent.getContext()));
        return new QuestionHolder(row);
    }

    class QuestionHolder extends RecyclerViewHolder<JSONObject> {
        QuestionHolder(LinearLayout row) {
            super(row);
        }

        @Override
        public void setData(JSONObject data) {
            LinearLayout row = (LinearLayout) itemView;
            // optInt gives 0 when "playTime" is missing, shown as 00:00. Seconds are split into
            // minutes and seconds: 125 gives 02:05, and minutes are not capped at 59, so 3725
            // gives 62:05.
            int playTime = data.optInt("playTime");
            ((TextView) row.getChildAt(0)).setText(String.format(Locale.US, "%02d:%02d", playTime / 60, playTime % 60));
            ((TextView) row.getChildAt(1)).setText(data.optString("question"));
            // Setting null when replies are off removes any click a recycled row still carries
            // from its previous question. The lambda asks for the position at tap time, not at
            // bind time.
            row.setOnClickListener(allowReply && questionClickListener != null
                    ? v -> questionClickListener.onQuestionClick(data, getDataPosition()) : null);
        }
    }
}
