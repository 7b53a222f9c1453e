/*
 * Builds a vertical cell with a 90dp-high cover, cropped to fill, over a title of at most two
 * lines. It fills the cell from one JSON item through VodItemViewHolder's shared helpers for the
 * title, cover and tap, and the root keeps the holder as its tag.
 */
package com.calberio.ai.vod.weight;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One programme (or video) cell of a grid: cover over title; a tap opens it.
 */
public class VodGridCellHolder {
    private final Context context;
    private final LinearLayout rootView;
    private final ImageView coverImage;
    private final TextView titleText;

    public VodGridCellHolder(Context context, int style) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        int pad = VodItemViewHolder.dp(context, 5);
        rootView.setPadding(pad, pad, pad, pad);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rootView.addView(coverImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, VodItemViewHolder.dp(context, 90)));
        titleText = new TextView(context);
        titleText.setMaxLines(2);
        rootView.addView(titleText);
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindData(JSONObject data) {
        if (data == null) {
            // On null nothing changes, so a reused cell keeps its previous content and click.
            return;
        }
        titleText.setText(VodItemViewHolder.title(data));
        // Glide loads "coverUrl" into the image; a missing key yields an empty string.
        VodItemViewHolder.loadCover(context, data, coverImage);
        // The tap target depends on "fileId": with it the player opens, without it the programme
        // detail screen opens.
        rootView.setOnClickListener(v -> VodItemViewHolder.open(context, data));
    }
}
