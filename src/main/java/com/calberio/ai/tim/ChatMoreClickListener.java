/*
 * Opens the full chat-record search page when the "more" label on the record list's section header
 * is tapped. It acts only for rows that ImSearchActivity tagged with cellViewType 2. It sends
 * pageType 2 along with the activity's current keyword, messageId and reply settings, read at tap
 * time through the activity's static accessors.
 */
package com.calberio.ai.tim;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

class ChatMoreClickListener implements View.OnClickListener {
    final RecordAdapter recordAdapter;
    final JSONObject item;

    ChatMoreClickListener(final RecordAdapter recordAdapter, final JSONObject object) {
        this.recordAdapter = recordAdapter;
        this.item = object;
    }

    @Override
    public void onClick(View v) {
        if (item.optInt(ImSearchActivity.cellViewType) == 2) {
            Intent intent = new Intent(recordAdapter.activity.context, IMSearchMoreActivity.class);
            intent.putExtra("pageType", 2);
            intent.putExtra("keyword", ImSearchActivity.getKeyword(recordAdapter.activity));
            intent.putExtra("messageId", ImSearchActivity.getMessageId(recordAdapter.activity));
            intent.putExtra("replyEndDate", ImSearchActivity.getReplyEndDate(recordAdapter.activity));
            intent.putExtra("replyConfigJson", ImSearchActivity.getReplyConfigJson(recordAdapter.activity));
            recordAdapter.activity.startActivity(intent);
        }
    }
}
