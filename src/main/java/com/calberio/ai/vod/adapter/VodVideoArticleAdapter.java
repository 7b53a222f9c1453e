/*
 * Binds article records, held as JSONObjects, into the daily-article list cell and hides that
 * cell's category header, more-recommend button, divider and avatar. Each bind sets the title, an
 * optional rounded thumbnail, the author name and an optional coloured topic label. It then makes
 * the content area open DailyArticleDetailActivity with the whole record.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class VodVideoArticleAdapter extends RecyclerArrayAdapter<JSONObject> {

    public VodVideoArticleAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // This reuses the listcell_daily_index_article layout, so setData hides the views of that
        // cell this list does not fill.
        return new ArticleViewHolder(parent, R.layout.listcell_daily_index_article);
    }

    public class ArticleViewHolder extends RecyclerViewHolder<JSONObject> {

        TextView titleText = (TextView) findViewById(R.id.tv_article_title);
        ImageView thumbnailImage = (ImageView) findViewById(R.id.image_thumbnail);

        ImageView headImage = (ImageView) findViewById(R.id.image_head);
        TextView userNameText = (TextView) findViewById(R.id.tv_user_name);
        TextView topicText = (TextView) findViewById(R.id.tv_topic);

        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_layout);

        RelativeLayout cateLayout = (RelativeLayout) findViewById(R.id.tv_article_cate);
        LinearLayout moreRecommendLayout = (LinearLayout) findViewById(R.id.btn_more_recommend);
        View bottomDivider = findViewById(R.id.bottom_more_divider);

        public ArticleViewHolder(ViewGroup parent, int res) {
            super(parent, res);
        }

        @Override
        public void setData(final JSONObject data) {
            // These views are hidden again on every bind, so a recycled holder never shows them.
            cateLayout.setVisibility(View.GONE);

            moreRecommendLayout.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);

            titleText.setText(data.optString("title"));

            // A missing thumbnail reads as "" and hides the image; visibility is set in both
            // branches because holders are recycled.
            if (data.optString("thumbnail").equalsIgnoreCase("")) {
                thumbnailImage.setVisibility(View.GONE);

            } else {
                thumbnailImage.setVisibility(View.VISIBLE);

                // A 5dp corner radius is converted to pixels, and bg_article_null is passed as the
                // placeholder drawable.
                ImageLoader2.loadRoundedImage(data.optString("thumbnail"), thumbnailImage, DensityUtils.dpToPx(getContext(), 5.0F), R.drawable.bg_article_null);
            }
            JSONObject createUser = data.optJSONObject("create_user");

            headImage.setVisibility(View.GONE);

            // The name is set to blank when create_user is absent, so a recycled row does not keep
            // the previous author.
            if (createUser != null) {
                userNameText.setText(createUser.optString("name"));
            } else {
                userNameText.setText("");
            }

            // Hidden first and shown only when dailyClass exists, which resets rows recycled from
            // an entry that had a topic.
            topicText.setVisibility(View.GONE);

            JSONObject dailyClass = data.optJSONObject("dailyClass");

            if (dailyClass != null) {
                topicText.setVisibility(View.VISIBLE);
                topicText.setText(dailyClass.optString("name"));

                // Color.parseColor throws IllegalArgumentException for a missing or malformed
                // colour, and the catch only logs it. A valid color with a bad font_color
                // therefore leaves the new background with whatever text colour the view already
                // had.
                try {
                    topicText.setBackground(
                            DrawableUtils.createSolidBackground(getContext(),
                                    Color.parseColor(dailyClass.optString("color")), 3));
                    topicText.setTextColor(Color.parseColor(dailyClass.optString("font_color")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The listener captures this bind's record and passes the whole object and its id to
            // the detail screen.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(DailyArticleDetailActivity.createIntent(getContext(), data, data.optString("id")));
                }
            });

        }
    }
}
