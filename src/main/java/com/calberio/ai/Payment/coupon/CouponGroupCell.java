/*
 * Renders one coupon group row from the JSON object at the given position. It draws a white
 * bordered card and shows the group name. It shows either a fixed bound-card icon or a rounded
 * merchant image, and fills a nested list with the group's coupons through a fresh CouponAdapter.
 */
package com.calberio.ai.Payment.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.Payment.coupon.coupondialog.CouponAdapter;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.StaticListView;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponGroupCell extends BaseCellHolder {

    public CouponGroupCell(Context context, int cellLayoutResId) {
        super(context, R.layout.listcell_coupon_group);
    }

    public void bind(JSONArray dataArray, int position) {
        JSONObject dataObj = dataArray.optJSONObject(position);
        // A null or non-object entry at this position returns before any view is touched, so the
        // row keeps whatever it showed from its last bind.
        if (dataObj == null) {
            return;
        }

        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.createStrokeDrawable(context, 5, Color.WHITE, Color.parseColor("#E5E5E5"), 1));

        ImageView merchantImg = rootView.findViewById(R.id.merchant_img);
        ImageView masterImg = rootView.findViewById(R.id.master_img);
        TextView merchantName = rootView.findViewById(R.id.merchant_name);
        merchantName.setText(dataObj.optString("name"));

        // isBind is true only on the synthetic group CouponGroupFragment builds from
        // bind_card_list. Those rows show masterImg and never load a network image.
        if (dataObj.optBoolean("isBind")) {
            masterImg.setVisibility(View.VISIBLE);
            merchantImg.setVisibility(View.GONE);
        } else {
            masterImg.setVisibility(View.GONE);
            merchantImg.setVisibility(View.VISIBLE);
            ImageLoader2.loadRoundedImage(dataObj.optString("image"), merchantImg, DensityUtils.dp2px(context, 10), R.drawable.bg_default_rounds);
        }

        StaticListView couponList = rootView.findViewById(R.id.coupon_list);
        JSONArray couponListArray = dataObj.optJSONArray("coupon_list");
        // A new adapter is made on every bind, so a reused row gets its coupon list replaced, not
        // updated. A missing coupon_list key passes null to setData.
        CouponAdapter adapter = new CouponAdapter(context);
        adapter.setDisplayMode(0);
        couponList.setAdapter(adapter);
        adapter.setData(couponListArray);

    }
}
