/*
 * Builds a row in code, with a bold section title above a 120 by 68 dp cover beside a title and a
 * detail line, and fills it from one JSON object. The static helpers title, loadCover, open,
 * formatDuration and dp are also used by the grid, footer and banner holders of this package.
 * style and programmeMode are read only in bindData, so changing them after a bind shows nothing
 * until the next bind. bind, setData and bindData do the same, as do getRootView, createView and
 * getView.
 */
package com.calberio.ai.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.vod.VodProgrammeDetailActivity;

import org.json.JSONObject;

import java.util.Locale;

/**
 * One video or programme row: cover, title and a line of details, under the section title that
 * the first row of a section carries ("items_title"). A tap opens the video in the player, or a
 * programme (a row without "fileId") in its detail screen. Style 0 shows the view count, style 1
 * (videos shared with the user) the sender; in programme mode the row is a video of the programme.
 */
public class VodItemViewHolder {
    private final Context context;
    private final LinearLayout rootView;
    private final TextView sectionText;
    private final ImageView coverImage;
    private final TextView titleText;
    private final TextView descText;
    private int style;
    /**
     * When true, the detail line shows the view count even in style 1.
     */
    private boolean programmeMode;

    public VodItemViewHolder(Context context, int style) {
        this.context = context;
        this.style = style;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 10);
        rootView.setPadding(pad, pad / 2, pad, pad / 2);
        sectionText = new TextView(context);
        sectionText.setTypeface(Typeface.DEFAULT_BOLD);
        rootView.addView(sectionText);
        LinearLayout row = new LinearLayout(context);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(coverImage, new LinearLayout.LayoutParams(dp(context, 120), dp(context, 68)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        titleText = new TextView(context);
        titleText.setMaxLines(2);
        descText = new TextView(context);
        texts.addView(titleText);
        texts.addView(descText);
        // Width 0 with weight 1 gives the texts all the width the cover leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rootView.addView(row);
        rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    public View createView() {
        return rootView;
    }

    public View getView() {
        return rootView;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setProgrammeMode(boolean programmeMode) {
        this.programmeMode = programmeMode;
    }

    public void bind(JSONObject data) {
        bindData(data);
    }

    public void setData(JSONObject data) {
        bindData(data);
    }

    public void bindData(JSONObject data) {
        if (data == null) {
            return;
        }
        String section = data.optString("items_title");
        sectionText.setText(section);
        // A row with no "items_title" hides the title, so only the rows that carry it show a
        // section heading.
        sectionText.setVisibility(TextUtils.isEmpty(section) ? View.GONE : View.VISIBLE);
        titleText.setText(title(data));
        loadCover(context, data, coverImage);
        // optInt gives 0 for a missing duration, shown as 00:00.
        String detail = formatDuration(data.optInt("duration"));
        if (style == 1 && !programmeMode) {
            // Uses "createName_zh" and falls back to "createName_en" when the first key is
            // missing, giving for example "01:30 • name".
            detail += " • " + data.optString("createName_zh", data.optString("createName_en"));
        } else {
            // Duration 90 with pvCount 12 gives "01:30 • 12"; a missing count shows 0.
            detail += " • " + data.optInt("pvCount");
        }
        descText.setText(detail);
        rootView.setOnClickListener(v -> open(context, data));
    }

    static String title(JSONObject data) {
        // The presence of the key decides, not its value, so an empty "fileName" still wins over
        // "name".
        return data.has("fileName") ? data.optString("fileName") : data.optString("name");
    }

    static void loadCover(Context context, JSONObject data, ImageView view) {
        Glide.with(context).load(data.optString("coverUrl")).into(view);
    }

    /** Opens a video in the player, or a programme (no "fileId") in its detail screen. */
    static void open(Context context, JSONObject data) {
        Intent intent;
        // The presence of "fileId" alone tells a video from a programme.
        if (data.has("fileId")) {
            intent = new Intent(context, SuperPlayerActivity.class);
            // The whole object goes to the player as a JSON string, while a programme passes only
            // its "id".
            intent.putExtra("data", data.toString());
        } else {
            intent = new Intent(context, VodProgrammeDetailActivity.class);
            intent.putExtra("id", data.optString("id"));
        }
        context.startActivity(intent);
    }

    static String formatDuration(int seconds) {
        // Minutes are not capped: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    static int dp(Context context, float dp) {
        // Converts dp to pixels for this screen and truncates the result: at a density of 3, 10dp
        // gives 30.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
