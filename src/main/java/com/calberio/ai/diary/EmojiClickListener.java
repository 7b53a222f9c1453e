/*
 * Toggles the reply emoji when a picker cell is tapped. Tapping the already-selected emoji clears
 * it, and tapping any other replaces it, so at most one is selected. The adapter is refreshed
 * either way so the check marks redraw.
 */
package com.calberio.ai.diary;

import android.view.View;

class EmojiClickListener implements View.OnClickListener {
    final EmojiAdapter adapter;
    final String emoji;

    EmojiClickListener(EmojiAdapter adapter, String emoji) {
        this.adapter = adapter;
        this.emoji = emoji;
    }

    public void onClick(View view) {
        // The selected emoji was tapped again, so the selection is cleared and a comment with
        // empty text will be refused.
        if ((this.adapter.activity.selectedEmoji != null) && (this.adapter.activity.selectedEmoji.equals(this.emoji))) {
            this.adapter.activity.selectedEmoji = null;
            this.adapter.notifyDataSetChanged();
            return;
        }
        this.adapter.activity.selectedEmoji = this.emoji;
        this.adapter.notifyDataSetChanged();
    }
}
