/*
 * Turns the "types" array of a JSON object into a vertical list of grey 12 sp lines, one per array
 * entry. An object entry becomes its values joined by single spaces, in the order its keys()
 * iterator gives them. Any other non-null entry is shown through its string form. A null data
 * object or a missing "types" array leaves the view empty.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The reply times of one notice reader: a line for each entry of its "types".
 */
public class CustomReplyTimeView extends LinearLayout {

    public CustomReplyTimeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setData(JSONObject data) {
        // Clears the old lines first, so calling setData again replaces the list instead of adding
        // to it.
        removeAllViews();
        JSONArray types = data == null ? null : data.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            Object entry = types.opt(i);
            StringBuilder line = new StringBuilder();
            if (entry instanceof JSONObject) {
                JSONObject item = (JSONObject) entry;
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    // Example: {"day":"Mon","time":"9:00"} becomes "Mon 9:00", with the space
                    // added only between values.
                    line.append(line.length() > 0 ? " " : "").append(item.optString(keys.next()));
                }
            } else if (entry != null) {
                line.append(entry);
            }
            TextView text = new TextView(getContext());
            text.setTextSize(12);
            text.setTextColor(Color.parseColor("#999999"));
            text.setText(line);
            addView(text);
        }
    }
}
