/*
 * Binds related-video records, held as JSONObjects, into the message video cell: cover, title,
 * duration badge, a creator line chosen by locale, public and unread markers, and a row of tag
 * chips rebuilt on each bind. Tapping a row clears its play_status marker in the bound data, opens
 * SuperPlayerActivity with the record as a string, and finishes the current Activity.
 * formatDuration turns a count of seconds into mm:ss or HH:mm:ss text.
 */
package com.calberio.ai.vod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodVideoRelatedAdapter extends RecyclerArrayAdapter<JSONObject> {

    public VodVideoRelatedAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RelatedViewHolder(parent, R.layout.listcell_message_video);
    }

    public class RelatedViewHolder extends RecyclerViewHolder<JSONObject> {

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);

        RoundCornerImageView coverImage = (RoundCornerImageView) findViewById(R.id.imageView);
        TextView titleText = (TextView) findViewById(R.id.title_tv);
        TextView descText = (TextView) findViewById(R.id.desc_tv);
        TextView durationText = (TextView) findViewById(R.id.duration_tv);
        LinearLayout tagLayout = (LinearLayout) findViewById(R.id.tag_layout);

        View readDot = findViewById(R.id.read_dot);
        ImageView typeImage = (ImageView) findViewById(R.id.type_img);
        TextView authorText = (TextView) findViewById(R.id.author_tv);

        public RelatedViewHolder(ViewGroup viewGroup, int i) {
            super(viewGroup, i);

        }

        @Override
        public void setData(JSONObject data) {
            Context mContext = getContext();
            // The cell's top section is hidden and the background forced to white on every bind.
            topLayout.setVisibility(View.GONE);

            contentLayout.setBackgroundColor(Color.WHITE);
            titleText.setText(data.optString("fileName"));

            // Rounding is set on the view (8dp) and also passed to the loader (5dp), with
            // bg_topic_hor_null as the placeholder.
            coverImage.setRounds(DensityUtils.dpToPx(mContext, 8.0F));
            coverImage.setAllRounds(true);
            ImageLoader2.loadRoundedImage(data.optString("coverUrl"), coverImage, DensityUtils.dpToPx(mContext, 5.0F), R.drawable.bg_topic_hor_null);

            durationText.setBackground(
                    DrawableUtils.createSolidBackground(mContext,
                            Color.parseColor("#55000000"), 2));
            // duration is taken as seconds, so 125 shows as "02:05".
            durationText.setText(formatDuration(data.optInt("duration")));

            // The locale decides which creator name is tried first; the other language is the
            // fallback when the first is empty, and if both are empty the name stays empty.
            String name = "";
            if (RequestParams.isChineseLocale(mContext)) {
                name = data.optString("createName_zh");
                if (TextUtils.isEmpty(name)) {
                    name = data.optString("createName_en");
                }
            } else {
                name = data.optString("createName_en");
                if (TextUtils.isEmpty(name)) {
                    name = data.optString("createName_zh");
                }
            }

            // Joins the name, the view count followed by vod_seen_num, and the relative creation
            // time with bullets; a missing pvCount leaves the count empty.
            descText.setText(name + " • " + data.optString("pvCount") + mContext.getString(R.string.vod_seen_num) + " • " + CommonUtils.formatTimeAgo(mContext, data.optString("createTime")));

            // Only the value 1 shows the icon; a missing field reads as 0 and hides it.
            if (data.optInt("isPublicVideo") == 1) {
                typeImage.setVisibility(View.VISIBLE);
            } else {
                typeImage.setVisibility(View.GONE);
            }
            // play_status 1 shows the dot; the row's click handler later resets it to 0.
            if (data.optInt("play_status") == 1) {
                readDot.setVisibility(View.VISIBLE);
            } else {
                readDot.setVisibility(View.GONE);
            }

            // The tag list is built fresh each bind: courseName first when non-empty, then one "
            // ... " chip if categoryList or unitList has any element; the contents of those lists
            // are not shown.
            JSONArray tagArr = new JSONArray();

            try {
                if (!TextUtils.isEmpty(data.optString("courseName"))) {
                    JSONObject json = new JSONObject();
                    json.put("name", data.optString("courseName"));
                    tagArr.put(json);
                }

                boolean showMore = false;

                if (data.optJSONArray("categoryList") != null &&
                        data.optJSONArray("categoryList").length() > 0) {
                    showMore = true;
                }

                if (data.optJSONArray("unitList") != null &&
                        data.optJSONArray("unitList").length() > 0) {
                    showMore = true;
                }

                if (showMore) {
                    JSONObject json = new JSONObject();
                    json.put("name", " ... ");
                    tagArr.put(json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Chips from the previous bind are cleared before new ones are added, since holders
            // are recycled.
            tagLayout.removeAllViews();

            for (int i = 0; i < tagArr.length(); i++) {

                // Each chip gets 12dp text, 5dp by 1dp padding, a DrawableUtils stroke background
                // in #E4E8ED, grey text and a 5dp right margin.
                TextView tagText = new TextView(mContext);

                tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tagText.setPadding(DensityUtils.dpToPx(mContext, 5.0F),
                        DensityUtils.dpToPx(mContext, 1.0F),
                        DensityUtils.dpToPx(mContext, 5.0F),
                        DensityUtils.dpToPx(mContext, 1.0F));
                tagText.setBackground(
                        DrawableUtils.createStrokeBackground(mContext,
                                25, Color.parseColor("#E4E8ED"), 0, 1));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params.setMargins(0,
                        0
                        , DensityUtils.dpToPx(mContext, 5.0F),
                        0);

                tagText.setLayoutParams(params);

                tagText.setTextColor(Color.parseColor("#949494"));
                tagText.setText(tagArr.optJSONObject(i).optString("name"));
                tagLayout.addView(tagText);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // data.toString() runs before play_status is cleared, so the extra still
                    // carries 1 for an unread item.
                    Intent intent = new Intent(getContext(), SuperPlayerActivity.class);
                    intent.putExtra("data", data.toString());
                    intent.putExtra("isBackOpenWindows", false);

                    // Clearing the flag in place and refreshing removes the dot if this list is
                    // shown again.
                    if (data.optInt("play_status") == 1) {
                        try {
                            data.put("play_status", 0);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // After the player starts, the current screen is finished, so getContext()
                    // must be an Activity or the cast throws ClassCastException.
                    getContext().startActivity(intent);

                    ((Activity) getContext()).finish();
                }
            });
        }
    }


    /**
     * Treats the seconds as a time since the epoch in GMT, so the clock fields equal elapsed
     * hours, minutes and seconds. For example, 125 gives "02:05" and 3725 gives "01:02:05"; values
     * below 3600 leave out the hours.
     */
    public static String formatDuration(int duration) {
        String timeFormat = "mm:ss";
        if (duration >= 3600) {
            timeFormat = "HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(timeFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return format.format(duration * 1000);
    }
}
