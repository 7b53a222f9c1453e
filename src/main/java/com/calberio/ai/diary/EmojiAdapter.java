/*
 * Grid adapter for the reply emoji picker. Each cell shows one URL string from the array, and the
 * cell matching the activity's selectedEmoji gets a check mark. Taps go to an EmojiClickListener,
 * which updates that field and refreshes this adapter.
 */
package com.calberio.ai.diary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.BaseListAdapter;

import org.json.JSONArray;

class EmojiAdapter extends BaseListAdapter {
    /**
     * Held to read and let the click listener write selectedEmoji; the adapter keeps no selection
     * of its own.
     */
    final DiaryDetailActivity activity;
    final JSONArray array;

    EmojiAdapter(DiaryDetailActivity activity, JSONArray array) {
        this.activity = activity;
        this.array = array;
    }

    public int getCount() {
        if (this.array == null)
            return 0;
        return this.array.length();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(this.activity, R.layout.listcell_diary_reply_emoji, null);
        // optString gives "" for a missing entry, so such a cell loads an empty URL and is never
        // checked.
        String emoji = this.array.optString(position);
        ImageLoader2.loadImage(emoji, (ImageView) convertView.findViewById(R.id.imageView));
        View checkView = convertView.findViewById(R.id.view_check);
        // Reset to invisible before the comparison because a recycled cell may still show the
        // previous position's check.
        checkView.setVisibility(View.INVISIBLE);
        if (emoji.equals(this.activity.selectedEmoji))
            checkView.setVisibility(View.VISIBLE);
        // A new listener per bind ties the click to this position's emoji even when the view is
        // recycled.
        convertView.setOnClickListener(new EmojiClickListener(this, emoji));
        return convertView;
    }
}
