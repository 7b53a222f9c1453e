/*
 * Stacks two VodFooterHolder rows, one for the "hotVideo" array and one for "hotVideoProgramme",
 * in a vertical layout that keeps the holder as its tag. bindData wraps each array in the
 * "items_title" and "items" shape that VodFooterHolder reads, with the same title string for both.
 * It hides a row whose array is missing or empty.
 */
package com.calberio.ai.vod.weight;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.calberio.ai.R;

import org.json.JSONObject;

/**
 * The hot section of the video home: the hot videos ("hotVideo") and hot programmes
 * ("hotVideoProgramme"), each a titled row that scrolls sideways.
 */
public class VodVideoHolder {
    private final Context context;
    private final LinearLayout rootView;
    private final VodFooterHolder videos;
    private final VodFooterHolder programmes;

    public VodVideoHolder(Context context, int style) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        videos = new VodFooterHolder(context, style);
        programmes = new VodFooterHolder(context, style);
        rootView.addView(videos.getRootView());
        rootView.addView(programmes.getRootView());
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindData(JSONObject data) {
        if (data == null) {
            return;
        }
        bindSection(videos, context.getString(R.string.hot), data.optJSONArray("hotVideo"));
        bindSection(programmes, context.getString(R.string.hot), data.optJSONArray("hotVideoProgramme"));
    }

    private static void bindSection(VodFooterHolder section, String title, org.json.JSONArray items) {
        // A hidden row is still bound, which clears its old cells.
        section.getRootView().setVisibility(items == null || items.length() == 0 ? View.GONE : View.VISIBLE);
        JSONObject sectionData = new JSONObject();
        try {
            sectionData.put("items_title", title);
            // A null array removes the "items" key, as JSONObject.put does with null, so the
            // footer finds no array and adds no cells.
            sectionData.put("items", items);
        } catch (org.json.JSONException ignored) {
        }
        section.bindData(sectionData);
    }
}
