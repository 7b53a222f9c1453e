/*
 * Shows a titled grid of goods tiles built from a JSON array and opens the goods detail screen
 * when a tile is tapped. bindGoodsWithTitle sets a caller's title and hides the background view,
 * then delegates to bindGoods, which can instead set a fixed title for the new or hot variant
 * before installing an adapter over the array. Each tile reads img, name, prices, labels and id
 * from its own JSON object. The three QR notice fields are read only when a tile is clicked, so
 * their setters take effect whether they are called before or after binding.
 */
package com.calberio.ai.eshop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class GoodsGridCell extends BaseCellHolder {

    /**
     * These select a title variant in bindGoods; TYPE_DEFAULT also equals the 0 resId that makes
     * the constructor fall back to the default cell layout.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_NEW = 1;
    public static final int TYPE_HOT = 2;

    /**
     * A resId of 0 uses listcell_eshop_grid_goods; any other value is taken as the layout resource
     * to inflate.
     */
    public GoodsGridCell(Context context, int resId) {
        super(context, resId == TYPE_DEFAULT ? R.layout.listcell_eshop_grid_goods : resId);
    }

    /**
     * These three values go into the detail intent only when isQrNotice is true; until set,
     * hasStudentRegister is 0 and schoolCode is null.
     */
    private boolean isQrNotice = false;
    private int hasStudentRegister;
    private String schoolCode;
    /**
     * Here type is one of the TYPE_* values, not a layout. TYPE_DEFAULT, or any other value,
     * leaves the title and background as they are, which is why bindGoodsWithTitle sets them
     * first.
     */
    public void bindGoods(final JSONArray goods, int type){
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        NoScrollGridView goodsGrid = rootView.findViewById(R.id.goods_grid);

        switch (type){
            case TYPE_DEFAULT:
                break;
            case TYPE_NEW:
                tvTitle.setText(R.string.eshop_new_service);// 新品服务
                rootView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
                break;
            case TYPE_HOT:
                tvTitle.setText(R.string.eshop_hot_service);// 热门服务
                rootView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                break;
        }

        // A new adapter is set on every bind, and getCount returns 0 for a null array, so a null
        // goods list gives an empty grid.
        goodsGrid.setAdapter(new android.widget.BaseAdapter() {
            @Override
            public int getCount() {
                return goods == null ? 0 : goods.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A fresh item view is inflated for every position and the recycled view is
                // ignored, so the labels and click listener below are built on a clean view each
                // time.
                view = View.inflate(context, R.layout.item_eshop_goods_grid, null);
                final JSONObject data = goods.optJSONObject(i);
                // 宽高比 170 * 111
                Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                LinearLayout itemLayout = view.findViewById(R.id.item_layout);
                // Each tile is half of the screen width minus 36dp of spacing; for a 1080px screen
                // where 36dp is 108px, (1080 - 108) / 2 = 486px.
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dp2px(context, 36)) / 2, ViewGroup.LayoutParams.WRAP_CONTENT));

                RoundCornerImageView imageView = view.findViewById(R.id.imageView);
                // The image height keeps the 170:111 ratio in integer arithmetic evaluated left to
                // right, so the 486px example width gives 486 * 111 / 170 = 317px.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (display.getWidth() - DensityUtils.dp2px(context, 36)) / 2 * 111 / 170));
                // Only the two top corners are rounded, with a 5dp radius.
                imageView.setLeftUp(true);
                imageView.setRightUp(true);
                imageView.setRounds(DensityUtils.dp2px(context, 5));
                ImageLoader2.loadRoundedImage(data.optString("img"), imageView, DensityUtils.dp2px(context, 0), R.drawable.bg_banner_null);

                TextView tvName = view.findViewById(R.id.name_tv);
                tvName.setText(data.optString("name"));

                TextView tvPrice = view.findViewById(R.id.price_tv);
                // The price is the raw prices string after an HK$ prefix, with no number
                // formatting.
                tvPrice.setText("HK$" + data.optString("prices"));

                View contentLayout = view.findViewById(R.id.labels_content_layout);
                // The label row is fixed at 20dp high even when the labels array is missing or
                // empty.
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 20)));

                LinearLayout labelLayout = view.findViewById(R.id.labels_layout);
                // Each label becomes an orange 12dp TextView with 4dp horizontal and 2dp vertical
                // padding, a 4dp right margin and a rounded translucent background.
                labelLayout.removeAllViews();
                JSONArray labels = data.optJSONArray("labels");
                if (labels != null) {
                    for (int j = 0; j < labels.length(); j++) {
                        TextView tv = new TextView(context);
                        tv.setText(labels.optString(j));
                        tv.setTextColor(Color.parseColor("#ff7900"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                        int paddingV = DensityUtils.dp2px(context, 2);
                        int paddingH = DensityUtils.dp2px(context, 4);
                        tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = paddingH;
                        tv.setLayoutParams(params);
                        tv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#22ffb74c"), 4));
                        labelLayout.addView(tv);
                    }
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", data.optString("id"));
                        intent.putExtra("name", data.optString("name"));
                        intent.putExtra("price", data.optString("prices"));
                        // The QR notice extras are read here at click time, and are left out of
                        // the intent when isQrNotice is false.
                        if (isQrNotice) {
                            intent.putExtra("isQrNotice", isQrNotice);
                            intent.putExtra("schoolcode", schoolCode);
                            intent.putExtra("has_student_register", hasStudentRegister);
                        }
                        context.startActivity(intent);
                    }
                });

                return view;
            }
        });
    }

    public void bindGoodsWithTitle(final JSONArray goods, String title){
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        View bgView = rootView.findViewById(R.id.bg_view);
        // The background view is hidden here, as in the hot variant; only the new variant shows
        // it.
        bgView.setVisibility(View.GONE);
        tvTitle.setText(title);

        bindGoods(goods, TYPE_DEFAULT);
    }

    public void setHasStudentRegister(int hasStudentRegister) {
        this.hasStudentRegister = hasStudentRegister;
    }

    public void setQrNotice(boolean qrNotice) {
        isQrNotice = qrNotice;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }
}
