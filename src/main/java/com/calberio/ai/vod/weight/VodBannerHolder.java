/*
 * Builds, in code, a vertical block with a bold title and one text row per object in the bound
 * JSON's "items" array. The root view keeps the holder as its tag, so code holding only the view
 * can reach it. bindData may be called again, because it clears the old rows first. A tapped row
 * starts the player activity with a JSON string that holds only the item's "videoId", under the
 * key "id".
 */
package com.calberio.ai.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.vod.SuperPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled section ("items_title") of the user's comments on videos ("items"): who wrote what on
 * which video; a tap opens that video ("videoId") in the player.
 */
public class VodBannerHolder {
    private final Context context;
    private final LinearLayout rootView;
    private final TextView titleText;
    private final LinearLayout itemsLayout;

    public VodBannerHolder(Context context, int style) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        int pad = VodItemViewHolder.dp(context, 10);
        // Half the side padding goes above and below: with 10dp that is 5dp.
        rootView.setPadding(pad, pad / 2, pad, pad / 2);
        titleText = new TextView(context);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        rootView.addView(titleText);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(itemsLayout);
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindData(JSONObject data) {
        if (data == null) {
            return;
        }
        titleText.setText(data.optString("items_title"));
        // Removing the old rows first keeps a rebind from stacking new rows under the previous
        // ones.
        itemsLayout.removeAllViews();
        JSONArray items = data.optJSONArray("items");
        // A missing "items" array ends the loop at once and leaves only the title; elements that
        // are not objects are skipped below.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TextView row = new TextView(context);
            row.setPadding(0, VodItemViewHolder.dp(context, 4), 0, VodItemViewHolder.dp(context, 4));
            // Reads as the user name, a full-width colon, the comment text, then the file name in
            // brackets. A missing key shows as an empty string.
            row.setText(item.optString("userName") + "：" + item.optString("context") + "  (" + item.optString("fileName") + ")");
            row.setOnClickListener(v -> {
                JSONObject video = new JSONObject();
                try {
                    // With a literal key and a string value, put does not throw here; the catch
                    // only meets the checked exception.
                    video.put("id", item.optString("videoId"));
                } catch (JSONException ignored) {
                }
                // The player gets the JSON as a string extra named "data", the same extra that
                // VodItemViewHolder.open passes for a video.
                context.startActivity(new Intent(context, SuperPlayerActivity.class).putExtra("data", video.toString()));
            });
            itemsLayout.addView(row);
        }
    }
}
