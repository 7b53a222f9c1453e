/*
 * Binds goods JSON objects to cards in a refreshable recycler list, with ItemHolder doing all of
 * the per-row work. Each bind sizes the card to half the screen width less a margin and gives the
 * image a 111:170 height-to-width ratio. It shows the merchant strip only when a channel object is
 * present, prefixes the price with HK$, and rebuilds the label chips from the "labels" array.
 */
package com.calberio.ai.community.merchants;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListAdapter extends RecyclerArrayAdapter<JSONObject> {

    public GoodsListAdapter(Context c) {
        super(c);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(parent);
    }

    /**
     * Holds the views of one item_recommend_goods card, which are looked up once and reused across
     * binds.
     */
    public class ItemHolder extends RecyclerViewHolder<JSONObject> {
        LinearLayout item_layout, merchant_layout,labels_layout;
        RoundCornerImageView image;
        ImageView merchants_icon;
        TextView merchants_name, name_tv, price_tv;
        HorizontalScrollView labels_content_layout;
        public ItemHolder(ViewGroup parent) {
            super(parent, R.layout.item_recommend_goods);
            item_layout = (LinearLayout) findViewById(R.id.item_layout);
            image = (RoundCornerImageView) findViewById(R.id.imageView);
            merchant_layout = (LinearLayout) findViewById(R.id.merchant_layout);
            merchants_icon = (ImageView) findViewById(R.id.merchants_icon);
            merchants_name = (TextView) findViewById(R.id.merchants_name);
            name_tv = (TextView) findViewById(R.id.name_tv);
            price_tv = (TextView) findViewById(R.id.price_tv);
            labels_layout = (LinearLayout) findViewById(R.id.labels_layout);
            labels_content_layout = (HorizontalScrollView)findViewById(R.id.labels_content_layout);
        }

        @Override
        public void setData(JSONObject dataObj) {
            // The context must be an Activity, or this cast throws.
            final WindowManager manager = ((Activity) getContext()).getWindowManager();
            Display disp = manager.getDefaultDisplay();
            // Card width is (screen width − 30 dp) / 2. On a display 1080 px wide where 30 dp is
            // 90 px, that gives (1080 − 90) / 2 = 495 px.
            LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams((disp.getWidth() - DensityUtils.dp2px(getContext(), 30)) / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            item_layout.setLayoutParams(img_params);
            // Image height is the card width × 111 / 170, computed left to right in integers: 495
            // × 111 = 54945, and 54945 / 170 = 323 px.
            LinearLayout.LayoutParams img_params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (disp.getWidth() - DensityUtils.dp2px(getContext(), 30)) / 2 * 111 / 170);
            image.setLayoutParams(img_params2);
            // Only the two top corners are rounded, by 5 dp.
            image.setRounds(DensityUtils.dp2px(getContext(), 5));
            image.setLeftUp(true);
            image.setRightUp(true);
            ImageLoader2.loadRoundedImage(dataObj.optString("img"), image, DensityUtils.dp2px(getContext(), 0), R.drawable.bg_banner_null);
            JSONObject channelOjb = dataObj.optJSONObject("channel");
            if (channelOjb != null) {
                merchant_layout.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(channelOjb.optString("head_img"), merchants_icon, R.drawable.bg_head_default);
                merchants_name.setText(channelOjb.optString("name"));
            } else {
                // INVISIBLE rather than GONE keeps the strip's space, so cards with and without a
                // merchant line up in height.
                merchant_layout.setVisibility(View.INVISIBLE);
            }
            name_tv.setText(dataObj.optString("name"));
            price_tv.setText("HK$" + dataObj.optString("prices"));
            // Holders are reused, so old chips are cleared here or they would pile up across
            // binds.
            labels_layout.removeAllViews();

            JSONArray array = dataObj.optJSONArray("labels");
            // An empty "labels" array still shows the scroll row, but with no chips in it. Only a
            // missing array hides the row.
            if(array!=null) {
                int padV = DensityUtils.dp2px(getContext(), 2);
                int padH = DensityUtils.dp2px(getContext(), 4);
                for(int i=0;i<array.length();i++){
                    TextView label = new TextView(getContext());
                    label.setText(array.optString(i));
                    label.setTextColor(Color.parseColor("#ff7900"));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                    label.setPadding(padH, padV, padH, padV);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = padH;
                    label.setLayoutParams(params);
                    // Each chip gets a solid rounded background with a 4-unit radius and the label
                    // padding set above.
                    label.setBackground(DrawableUtils.createSolidRoundDrawable(getContext(), Color.parseColor("#22ffb74c")
                            , 4));
                    labels_layout.addView(label);
                }
                labels_content_layout.setVisibility(View.VISIBLE);
            }else{
                labels_content_layout.setVisibility(View.GONE);
            }


        }

    }
}
