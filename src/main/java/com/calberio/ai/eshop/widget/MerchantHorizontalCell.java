/*
 * Binds a horizontally scrolling row of merchant tiles from a JSON array, each showing a name, an
 * icon and an optional bgcolor background. Tapping a tile passes that entry's nested merchants
 * array, as a JSON string, to the merchant screen. A null array returns before anything is set,
 * leaving whatever adapter and click listener the list already had.
 */
package com.calberio.ai.eshop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.EShopMerchantActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class MerchantHorizontalCell extends BaseCellHolder {

    /**
     * A resId of 0 selects listcell_merchants_horizon; any other value is used as the layout.
     */
    public MerchantHorizontalCell(Context context, int resId) {
        super(context, resId == 0 ? R.layout.listcell_merchants_horizon : resId);
    }

    public void bindMerchants(final JSONArray merchants){
        if (merchants == null)
            return;
        HorizontalListView listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(new com.utils.widget.BaseAdapter(context) {

            @Override
            public int getCount() {
                return merchants == null ? 0 : merchants.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                view = View.inflate(context, R.layout.listcell_merchants_horizon_gallery, null);
                // The cast requires the cell's context to be an Activity, since the screen width
                // comes from its window manager.
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

                final JSONObject data = merchants.optJSONObject(i);
                LinearLayout itemLayout = view.findViewById(R.id.item_layout);
                // Tiles are half the screen width minus 36dp wide and a fixed 60dp high, the same
                // width formula as the goods grid tiles.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dp2px(context, 36)) / 2, DensityUtils.dp2px(context, 60));
                // Every tile gets a 12dp left margin; only the last also gets a right margin of 12
                // / length dp in integer math, e.g. 12dp for one merchant, 4dp for three and 0 for
                // thirteen or more.
                if (merchants.length() - 1 == i)
                    params.setMargins(DensityUtils.dp2px(context, 12), 0, DensityUtils.dp2px(context, 12 / merchants.length()), 0);
                else
                    params.setMargins(DensityUtils.dp2px(context, 12), 0, 0, 0);
                itemLayout.setLayoutParams(params);
                // "bgcolor" must be a colour string that Color.parseColor accepts, otherwise the
                // tile keeps the layout's own background.
                try {
                    itemLayout.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor(data.optString("bgcolor")), 5));
                } catch (RuntimeException e) {
                    // keep the default background (an empty colour throws StringIndexOutOfBoundsException)
                }
                TextView tvName = view.findViewById(R.id.name_tv);
                tvName.setText(data.optString("name"));

                ImageView iconImg = view.findViewById(R.id.icon_img);
                ImageLoader2.loadRoundedImage(data.optString("icon"), iconImg, DensityUtils.dp2px(context, 0), R.drawable.bg_banner_null);

                return view;
            }
        });

        // The tapped entry is looked up by position at tap time; an entry without a merchants
        // array opens nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(context, EShopMerchantActivity.class);
                JSONArray nested = merchants.optJSONObject(i).optJSONArray("merchants");
                if (nested == null)
                    return;
                intent.putExtra("merchants", nested.toString());
                context.startActivity(intent);
            }
        });
    }
}
