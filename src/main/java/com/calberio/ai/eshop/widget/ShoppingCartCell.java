/*
 * Binds one cart group, a merchant's goods held in a JSON object, into a cell with a header, a
 * goods list, a checked total and pay and coupon actions, and reports user actions through
 * CartActionListener. The cart object is edited in place: the group and per-item check boxes write
 * isCheck into it and its goods, and the listener is then told the selection changed. A group
 * flagged isInvalid shows a panel that clears all its goods instead of the merchant header and
 * totals, while its goods list is still bound. The listener is read at click time, so setListener
 * may come before or after bindCart.
 */
package com.calberio.ai.eshop.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.MerchantIndexActivity;
import com.utils.MathUtil;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.StaticListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class ShoppingCartCell extends BaseCellHolder {

    /**
     * May be null; every call on it is guarded, so without a listener the check boxes still edit
     * the JSON but nothing is reported.
     */
    private CartActionListener listener;
    public ShoppingCartCell(Context context, int resId) {
        // A resId of 0 uses listcell_eshop_shoppingcart; any other value is the layout to inflate.
        super(context, resId == 0 ? R.layout.listcell_eshop_shoppingcart : resId);
    }

    public void bindCart(final JSONObject cart){
        // 判定是否有失效商品
        boolean isInvalid = cart.optBoolean("isInvalid");
        // An invalid group swaps the bottom and merchant areas for the invalid panel; the group
        // check box and goods list after this branch are bound in both cases.
        if (isInvalid) {
            rootView.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.merchant_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.invalid_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.invalid_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // All cart_id values of the group go to onRemove as one JSON array string,
                        // e.g. ["11","12"] for two goods, together with the eshop_tip22 message.
                        JSONArray cartIds = new JSONArray();
                        JSONArray goods = cart.optJSONArray("goods");
                        for (int i = 0; i < goods.length(); i++) {
                            cartIds.put(goods.optJSONObject(i).optString("cart_id"));
                        }
                        listener.onRemove(cartIds.toString(), context.getString(R.string.eshop_tip22));
                    }
                }
            });
            rootView.findViewById(R.id.tips_layout).setVisibility(View.GONE);
        }else {
            rootView.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.merchant_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.invalid_layout).setVisibility(View.GONE);
            ImageView merchantImg = rootView.findViewById(R.id.merchant_img);
            ImageLoader2.loadRoundedImage(cart.optString("icon"), merchantImg, DensityUtils.dp2px(context, 10), R.drawable.bg_default_rounds);
            TextView merchantName = rootView.findViewById(R.id.merchant_name);
            merchantName.setText(cart.optString("merch_name"));
            merchantName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // goods_b2c 0 opens the merchant index by merch_name and merch_code; any other
                    // value opens the community merchant screen with the name and id of the
                    // channel object.
                    if (cart.optInt("goods_b2c") == 0) {
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", cart.optString("merch_name"));
                        intent.putExtra("merchants_code", cart.optString("merch_code"));
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        JSONObject channel = cart.optJSONObject("channel");
                        intent.putExtra("name", channel.optString("name"));
                        intent.putExtra("id", channel.optString("id"));
                        context.startActivity(intent);
                    }
                }
            });

            TextView totalPriceTV = rootView.findViewById(R.id.total_price);
            TextView couponTv = rootView.findViewById(R.id.coupon_tv);
            LinearLayout tipsLayout = rootView.findViewById(R.id.tips_layout);
            TextView conformTv = rootView.findViewById(R.id.conform_tv);
            TextView tipsTv = rootView.findViewById(R.id.tips_tv);
            TextView toAddTv = rootView.findViewById(R.id.to_add_tv);
            // The add-more link navigates exactly as the merchant name does, using the same
            // goods_b2c choice.
            toAddTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cart.optInt("goods_b2c") == 0) {
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", cart.optString("merch_name"));
                        intent.putExtra("merchants_code", cart.optString("merch_code"));
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        JSONObject channel = cart.optJSONObject("channel");
                        intent.putExtra("name", channel.optString("name"));
                        intent.putExtra("id", channel.optString("id"));
                        context.startActivity(intent);
                    }
                }
            });

            // Only goods whose isCheck is true count toward the total; with checked amounts 12.5
            // and 7.5 the total is 20.0.
            Double totalPrice = 0d;
            if (cart.optJSONArray("goods") != null) {
                for (int i = 0; i < cart.optJSONArray("goods").length(); i++) {
                    if (cart.optJSONArray("goods").optJSONObject(i).optBoolean("isCheck")) {
                        double amount = cart.optJSONArray("goods").optJSONObject(i).optDouble("amount");
                        totalPrice = MathUtil.add(totalPrice, amount);
                    }
                }
            }

            // Concatenating a Double prints it with at least one decimal, so the example shows
            // HK$20.0.
            totalPriceTV.setText("HK$" + totalPrice);
            double price = 0d;
            // The threshold comes from the first goods item's rulePrice only; an empty or missing
            // rulePrice, or no goods, hides both the reached message and the shortfall tip.
            if (cart.optJSONArray("goods") != null && cart.optJSONArray("goods").length() > 0){
                if(!TextUtils.isEmpty(cart.optJSONArray("goods").optJSONObject(0).optString("rulePrice"))) {
                    try {
                        price = cart.optJSONArray("goods").optJSONObject(0).optDouble("rulePrice");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With rulePrice 100 and a checked total of 80, the shortfall tip is filled
                    // with MathUtil.subtract(100, 80); with a total of 120, the reached message
                    // shows 100.0 and the tips row is hidden.
                    if (totalPrice >= price){
                        conformTv.setVisibility(View.VISIBLE);
                        conformTv.setText(String.format(context.getString(R.string.eshop_conform_less), price + ""));
                        tipsLayout.setVisibility(View.GONE);
                    }else {
                        conformTv.setVisibility(View.GONE);
                        tipsLayout.setVisibility(View.VISIBLE);
                        tipsTv.setText(String.format(context.getString(R.string.eshop_distance_less), MathUtil.subtract(price, totalPrice) + ""));
                    }
                }else {
                    conformTv.setVisibility(View.GONE);
                    tipsLayout.setVisibility(View.GONE);
                }
            }else {
                conformTv.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
            }

            // 判定是否有购物券
            int hasCoupon = cart.optInt("hasCoupon");
            // Only the value 1 shows the coupon link; 0, a missing key or any other value hides
            // it.
            if (hasCoupon == 1)
                couponTv.setVisibility(View.VISIBLE);
            else
                couponTv.setVisibility(View.GONE);

            // The listener receives the whole cart object, so it sees the isCheck flags as they
            // stand at tap time; the pay button below passes it the same way.
            couponTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onCouponClick(cart);
                }
            });

            TextView payBtn = rootView.findViewById(R.id.pay_btn);
            payBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPay(cart);
                    }
                }
            });

            TextView goodsB2cTV = rootView.findViewById(R.id.goods_b2c);
            // The same goods_b2c test labels the group as school goods in green for 0 or community
            // goods in orange for any other value, each with a stroke background in the text
            // colour.
            if (cart.optInt("goods_b2c") == 0) {
                goodsB2cTV.setText(R.string.eshop_school_goods);
                goodsB2cTV.setTextColor(Color.parseColor("#77AE0E"));
                goodsB2cTV.setBackground(DrawableUtils.createStrokeDrawable(context, 3, 0, Color.parseColor("#77AE0E"), 1));
            }else {
                goodsB2cTV.setText(R.string.eshop_community_goods);
                goodsB2cTV.setTextColor(Color.parseColor("#E99D3D"));
                goodsB2cTV.setBackground(DrawableUtils.createStrokeDrawable(context, 3, 0, Color.parseColor("#E99D3D"), 1));
            }
        }

        // The group check box is bound for valid and invalid groups alike.
        ImageView checkImg = rootView.findViewById(R.id.check_img);
        if (cart.optBoolean("isCheck"))
            checkImg.setImageResource(R.drawable.form_check_on);
        else
            checkImg.setImageResource(R.drawable.form_check_off);
        // Toggling flips the cart's isCheck and copies the new value into every goods item, so
        // checking the group checks all its goods; the icons are set only during binding, so the
        // new state appears only after the cell is bound again.
        checkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    cart.put("isCheck", !cart.optBoolean("isCheck"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray goods = cart.optJSONArray("goods");
                if (goods != null) {
                    for (int i = 0; i < goods.length(); i++) {
                        try {
                            goods.optJSONObject(i).put("isCheck", cart.optBoolean("isCheck"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (listener != null)
                    listener.onCheckChanged();
            }
        });

        StaticListView goodsList = rootView.findViewById(R.id.goods_list);
        // The adapter and the check handlers share this one goods array, so edits to its items are
        // seen by both.
        final JSONArray goods = cart.optJSONArray("goods");
        goodsList.setAdapter(new BaseAdapter() {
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
                // Each row is inflated fresh, so labels added below never pile up on a recycled
                // view.
                view = View.inflate(context, R.layout.layout_eshop_cart_goodslist, null);
                final JSONObject object = goods.optJSONObject(i);
                LinearLayout itemLayout = view.findViewById(R.id.item_layout);
                TextView goodsNameTv = view.findViewById(R.id.goods_name_tv);
                TextView goodsChooseTv = view.findViewById(R.id.goods_choose_tv);
                TextView goodsPriceTv = view.findViewById(R.id.goods_price_tv);
                ImageView goodsImg = view.findViewById(R.id.goods_img);
                ImageView goodsCheckImg = view.findViewById(R.id.check_img);
                LinearLayout labelsLayout = view.findViewById(R.id.labels_layout);

                // Per-item check boxes exist only for valid groups, so goods of an invalid group
                // cannot be selected one by one.
                if (!isInvalid) {
                    goodsCheckImg.setVisibility(View.VISIBLE);
                    // 选中图标
                    if (object.optBoolean("isCheck"))
                        goodsCheckImg.setImageResource(R.drawable.form_check_on);
                    else
                        goodsCheckImg.setImageResource(R.drawable.form_check_off);
                    goodsCheckImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // After an item is toggled, the group flag becomes true only when
                                // every item is checked: with three items of which two are
                                // checked, it becomes false.
                                object.put("isCheck", !object.optBoolean("isCheck"));
                                boolean isB_check = true;
                                for (int i = 0; i < goods.length(); i++) {
                                    if (!goods.optJSONObject(i).optBoolean("isCheck")) {
                                        isB_check = false;
                                        break;
                                    }
                                }
                                cart.put("isCheck", isB_check);
                                if (listener != null)
                                    listener.onCheckChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else {
                    goodsCheckImg.setVisibility(View.GONE);
                }

                // Labels here come from the label key; when the array is present the name is kept
                // to one line, otherwise it may wrap to two.
                JSONArray labels = object.optJSONArray("label");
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
                        labelsLayout.addView(tv);
                    }
                    goodsNameTv.setSingleLine(true);
                }else {
                    goodsNameTv.setSingleLine(false);
                    goodsNameTv.setMaxLines(2);
                }
                goodsNameTv.setText(object.optString("name"));
                // For spec_des Red and number 2 this reads Red、數量2.
                goodsChooseTv.setText(object.optString("spec_des") + "、數量" + object.optString("number"));
                goodsPriceTv.setText("HK$" + object.optString("amount"));
                ImageLoader2.loadRoundedImage(object.optString("img"), goodsImg, DensityUtils.dp2px(context, 5), R.drawable.bg_default_rounds5);

                view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing one item sends a one-element array such as ["11"] with the
                        // eshop_tip15 message, then logs a remove_from_cart event valued at the
                        // group's total_amount.
                        if (listener != null) {
                            JSONArray cartIds = new JSONArray();
                            cartIds.put(object.optString("cart_id"));
                            listener.onRemove(cartIds.toString(), context.getString(R.string.eshop_tip15));
                            // The event logging casts the context to BaseActivity, so removal
                            // needs the cell to be hosted by one.
                            Bundle bundle = new Bundle();
                            bundle.putString("currency", "HK");
                            bundle.putDouble("value", cart.optDouble("total_amount"));
                            ((BaseActivity)context).logFirebaseEvent("remove_from_cart", bundle);
                        }
                    }
                });

                view.findViewById(R.id.update_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Arguments go in the order goods id, specification id, cart id, then
                        // quantity string, matching the onUpdate signature.
                        if (listener != null)
                            listener.onUpdate(object.optString("id"), object.optString("goods_specifications_id"),object.optString("cart_id"), object.optString("number"));
                    }
                });

                // 设置圆角
                if (i == 0){
                    // Only the first row gets the top-rounded white background; later rows keep
                    // the layout's own background.
                    itemLayout.setBackgroundResource(R.drawable.bg_top_round_white);
                }
                return view;
            }
        });
    }

    public void setListener(CartActionListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host; the cell itself never recomputes totals or removes rows, it only
     * edits the cart JSON and calls these methods.
     */
    public interface CartActionListener{
        void onCouponClick(JSONObject data);// 选择购物券
        void onCheckChanged();// 点击选择框状态改变
        /**
         * ids is a JSON array string of cart_id values, and des is the eshop_tip15 text for a
         * single item or the eshop_tip22 text for a whole invalid group.
         */
        void onRemove(String ids, String des);
        void onPay(JSONObject data);// 支付此订单
        void onUpdate(String goodsId, String specId, String cartId, String num);// 修改购物车商品的规格等等
    }
}
