/*
 * Shows the merchants passed as a JSON string in the "merchants" intent extra in a grid, and
 * tapping a cell opens MerchantIndexActivity for that merchant. On start it also requests the cart
 * count. The badge is updated both from that result and from cart-count events, and the cart
 * button opens ShoppingCartActivity.
 */
package com.calberio.ai.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.RoundCornerImageView;
import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EShopMerchantActivity extends BaseActivity implements View.OnClickListener {

    private MerchantAdapter adapter;
    private GridView merchantGrid;
    /**
     * Parsed once from the intent extra. It stays null if parsing fails, and getCount then reports
     * 0.
     */
    private JSONArray merchants;
    private TextView merchantNull;
    private TextView cartNumber;

    /**
     * Sends the cart-count request; onResult2 writes the result into cartNumber.
     */
    private void loadMerchants() {
        HashMap<String, Object> params = RequestParams.buildCartCountParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView() {
        try {
            merchants = new JSONArray(getIntent().getStringExtra("merchants"));
        }catch(JSONException e){
            e.printStackTrace();
        }

        merchantNull = findViewById(R.id.merchant_null);

        // The empty notice is shown when the array is missing, failed to parse or has no entries.
        if(merchants != null && merchants.length() > 0)
            merchantNull.setVisibility(View.GONE);
        else
            merchantNull.setVisibility(View.VISIBLE);

        TextView top_title = (TextView) findViewById(R.id.navbar_top_title);
        top_title.setText(getString(R.string.eshop_merchant_list));

        findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_cart).setOnClickListener(this);
        cartNumber = findViewById(R.id.cart_number);

        merchantGrid = findViewById(R.id.merchant_grid);
        adapter = new MerchantAdapter(this);
        merchantGrid.setAdapter(adapter);
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type){
            case Event_Cart_Count:
                cartNumber.setText(event.data.toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_merchant);

        initView();

        loadMerchants();
    }
    @Override
    public void onResult2(ApiTask.TaskType tag, Object obj) {
        super.onResult2(tag, obj);

        // Errors go to openNoticeLink and leave the badge unchanged.
        if (obj instanceof Error) {

            openNoticeLink(((Error) obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject)
            json = (JSONObject) obj;

        switch (tag) {
            case TaskType_Cart_count:
                cartNumber.setText(json.optString("cart_count"));
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cart:
                Intent intent = new Intent(this,ShoppingCartActivity.class);
                startActivity(intent);
                break;
        }
    }

    private class MerchantAdapter extends BaseAdapter {

        public MerchantAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Returning 0 for a null array means getView never runs without merchant data.
            return merchants == null ? 0 : merchants.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated on every call, and convertView is not reused.
            convertView = View.inflate(EShopMerchantActivity.this.context, R.layout.item_eshop_goods_grid,null);

            final JSONObject merchant = merchants.optJSONObject(position);

            Display display = ((Activity) EShopMerchantActivity.this.context).getWindowManager().getDefaultDisplay();
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            // Each cell takes half of the screen width minus 36 dp. For a 1080 px display where 36
            // dp is 108 px: (1080 − 108) / 2 = 486 px.
            layout.setLayoutParams(new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dp2px(EShopMerchantActivity.this.context, 36)) / 2, LinearLayout.LayoutParams.WRAP_CONTENT));

            RoundCornerImageView imageView = convertView.findViewById(R.id.imageView);
            // The image height keeps a 170:111 ratio to the cell width. Continuing the example:
            // 486 * 111 / 170 = 317 px with integer division.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (display.getWidth() - DensityUtils.dp2px(EShopMerchantActivity.this.context, 36)) / 2 * 111 / 170));
            // The corner radius is 0 dp, so the corners are square; bg_banner_null is used as the
            // placeholder image.
            ImageLoader2.loadRoundedImage(merchant.optString("icon"),
                    imageView, DensityUtils.dp2px(EShopMerchantActivity.this.context,0), R.drawable.bg_banner_null);

            ((TextView) convertView.findViewById(R.id.name_tv)).setText(merchant.optString("name"));
            ((TextView) convertView.findViewById(R.id.price_tv)).setVisibility(View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the merchant's "name" and "merchants_code" on to
                    // MerchantIndexActivity.
                    Intent intent = new Intent(EShopMerchantActivity.this.context, MerchantIndexActivity.class);
                    intent.putExtra("name", merchant.optString("name"));
                    intent.putExtra("merchants_code",merchant.optString("merchants_code"));
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
