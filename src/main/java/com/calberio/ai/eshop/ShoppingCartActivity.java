/*
 * Shows the shopping cart as a pull-to-refresh list of groups, each holding a goods array. It
 * routes the cell actions from the adapter to the coupon, delete, checkout and edit screens.
 * onCreate builds the list and calls refresh, which runs loadCart; the reply reaches onResult2,
 * where showCartData rebuilds cartArray, adds a group of invalid goods and checks everything. A
 * delete posts Event_Cart_Count, and onEventMainThread refreshes the list when that event arrives,
 * so deletions reload the cart through the event bus. A RESULT_OK from the goods editor also
 * reloads it.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.adapter.ShoppingCartAdapter;
import com.calberio.ai.eshop.widget.ShoppingCartCell;
import com.calberio.ai.Payment.coupon.coupondialog.CouponDialog;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends BaseActivity {

    /**
     * Request code for editing a cart item in EShopGoodsDetailActivity; a RESULT_OK answer reloads
     * the cart.
     */
    private static final int REQUEST_CART_ITEM = 101;

    private TextView cartEmptyText;
    private FullListView listView;
    private ShoppingCartAdapter adapter;
    /**
     * Rebuilt on every load and handed to the adapter. The cells change the isCheck flags set
     * here, and onPay reads them.
     */
    private JSONArray cartArray;
    private String selectedCode;

    private void loadCart() {
        HashMap<String, Object> params = RequestParams.buildCartParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * codes comes from a cell's onRemove; the loading dialog is dismissed in onResult2.
     */
    private void deleteCart(String codes) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildDeleteCartParams(codes);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_shopping_cart));
        cartEmptyText = (TextView) findViewById(R.id.cart_null);
    }


    // 显示购物车数据
    private void showCartData(JSONObject result) {
        // A new array is built on each call, so groups from the previous load do not remain. For
        // example, two cart groups plus a non-empty invalid_goods give three entries, with the
        // last one flagged isInvalid.
        cartArray = new JSONArray();
        JSONArray datas = result.optJSONArray("carts");
        JSONArray invalidGoods = result.optJSONArray("invalid_goods");
        // This object is appended only once it holds a goods key, which happens only when
        // invalid_goods is non-empty.
        JSONObject invaidObject = new JSONObject();
        if (invalidGoods != null && invalidGoods.length() > 0) {
            try {
                invaidObject.put("goods", invalidGoods);
                invaidObject.put("isInvalid", true);// 表示这个对象的商品是不可选的
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (datas != null && datas.length() > 0) {
            for (int m = 0; m < datas.length(); m++) {
                cartArray.put(datas.optJSONObject(m));
            }
        }

        if (invaidObject.has("goods"))
            cartArray.put(invaidObject);


        // 设置默认选择
        if (cartArray != null && cartArray.length() > 0) {
            cartEmptyText.setVisibility(View.GONE);
            try {
                for (int m = 0; m < cartArray.length(); m++) {
                    JSONObject obj = cartArray.optJSONObject(m);
                    if (obj != null) {
                        obj.put("isCheck", true);
                        JSONArray goods = obj.optJSONArray("goods");
                        if (goods != null) {
                            for (int n = 0; n < goods.length(); n++) {
                                goods.optJSONObject(n).put("isCheck", true);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // When the cart is empty, the empty text is shown and an empty array is still passed
            // to the adapter, which clears the old rows.
            cartEmptyText.setVisibility(View.VISIBLE);
        }
        adapter.setData(cartArray);
    }


    // 设置上下拉刷新监听
    private void setupListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more is disabled because the whole cart arrives in one request, which is why
        // onLoadMore does nothing.
        listView.setRemoreable(false);

        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                loadCart();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        adapter = new ShoppingCartAdapter(this);
        // 购物车操作回调
        adapter.setListener(new ShoppingCartCell.CartActionListener() {
            @Override
            public void onCouponClick(JSONObject jsonObject) {
                // Joins the ids of every good in the group, checked or not, into a comma-separated
                // string. Goods a and b give "a,b," and the trailing comma is then cut to leave
                // "a,b". A group with no goods passes an empty string.
                String merch_code = jsonObject.optString("merch_code");
                JSONArray array = jsonObject.optJSONArray("goods");
                String goodId = "";
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        goodId = goodId + array.optJSONObject(i).optString("id") + ",";
                    }
                }
                if (!TextUtils.isEmpty(goodId))
                    goodId = goodId.substring(0, goodId.length() - 1);
                CouponDialog.newInstance(merch_code, goodId).show(getSupportFragmentManager(), "CouponDialog");
            }

            @Override
            public void onCheckChanged() {
                // Only redraws the list; the check state is kept in the JSON objects themselves.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onRemove(String code, String goodsName) {
                // The delete request is sent only after the user confirms; cancelling does
                // nothing.
                showMessageDialog(goodsName, new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        deleteCart(code);
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
            }

            @Override
            public void onPay(JSONObject jsonObject) {
                // Collects only the checked goods. The group is copied by serialising and
                // reparsing it, so putting the checked subset into the copy leaves the cart's own
                // group untouched. If nothing is checked, a tip dialog appears instead of the
                // order screen.
                JSONArray chooseArray = new JSONArray();
                JSONArray goods = jsonObject.optJSONArray("goods");
                if (goods != null) {
                    for (int i = 0; i < goods.length(); i++) {
                        JSONObject object = goods.optJSONObject(i);
                        if (object.optBoolean("isCheck"))
                            chooseArray.put(object);
                    }
                }
                try {
                    JSONObject object = new JSONObject(jsonObject.toString());
                    object.put("goods", chooseArray);
                    if (chooseArray.length() > 0) {
                        Intent intent = new Intent(ShoppingCartActivity.this, SubmitOrderActivity.class);
                        intent.putExtra("cart", object.toString());
                        startActivity(intent);
                    } else {
                        showMessageDialog(getString(R.string.eshop_add_cart_tips), null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // 修改购物车
            @Override
            public void onUpdate(String goodsId, String speciId, String cartId, String num) {
                // Opens the goods detail in update mode with the current spec, cart id and
                // quantity; its result is handled in onActivityResult.
                Intent intent = new Intent(ShoppingCartActivity.this, EShopGoodsDetailActivity.class);
                intent.putExtra("isUpdate", true);
                intent.putExtra("goods_specifications_id", speciId);
                intent.putExtra("id", goodsId);
                intent.putExtra("cart_id", cartId);
                intent.putExtra("number", num);
                startActivityForResult(intent, REQUEST_CART_ITEM);
            }
        });
        listView.setAdapter(adapter);
    }


    public void showGuideDialog() {
        // AdvertiseDialog is created with 3, and showAdIfNeeded decides for itself whether
        // anything appears.
        AdvertiseDialog advertiseDialog = new AdvertiseDialog(this, 3);
        advertiseDialog.showAdIfNeeded();
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        // Each reply removes the dialog, ends the refresh and keeps load-more off.
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();
        listView.setRemoreable(false);

        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
        } else {
            JSONObject result = null;
            if (object instanceof JSONObject) {
                result = (JSONObject) object;
            }
            switch (type) {
                case TaskType_Cart:// 获取购物车列表
                    if (result != null) {
                        showCartData(result);
                    }
                    break;
                case TaskType_Del_Cart:// 删除购物车
                    // Publishes the new cart count. This activity receives the same event in
                    // onEventMainThread and refreshes the list from it.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count, result.optString("cart_count")));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch (message.type) {
            case Event_Cart_Count:// 购物车总数有更新
                // refresh runs loadCart again through the list listener.
                listView.refresh();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CART_ITEM) {
            listView.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        initView();
        setupListView();
        // The first refresh comes after setupListView, because it needs the listener and the
        // adapter to be in place.
        listView.refresh();
        showGuideDialog();
    }
}
