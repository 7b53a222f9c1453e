/*
 * Shows a list of goods types, each with a title and its goods, for the ids passed in the
 * "goods_ids" intent extra. onCreate builds the title bar and cart button, then configures the
 * list and its adapter, and only then calls loadFirstPage. The list's refresh callback sends the
 * notice-goods request with this activity as the callback, and onResult2 hands the returned
 * "goods_types" array to the adapter. The only other action is the cart button, which opens the
 * shopping cart screen.
 */
package com.calberio.ai.eshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.widget.GoodsGridCell;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the cart button registered in initView.
 */
public class EShopNoticeGoodsActivity extends BaseActivity implements View.OnClickListener{

    private FullListView listView;

    /**
     * Created in setupListView and filled only from onResult2, so it reports zero rows until the
     * first successful response.
     */
    private GoodsTypeAdapter goodsTypeAdapter;

    private LinearLayout buyLayout;
    private TextView buyButton;

    private void initView() {
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_choose_goods));

        buyLayout = findViewById(R.id.buy_layout);
        buyButton = findViewById(R.id.buy_btn);
        buyButton.setText(R.string.eshop_go_cart);
        buyButton.setOnClickListener(this);
    }

    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // setRemoreable(false) is applied here and again after every result, so onLoadMore is left
        // empty.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // Each refresh reads the intent extra again, so a repeated refresh sends the same
                // goods_ids query.
                requestGoods();
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        goodsTypeAdapter = new GoodsTypeAdapter(this);
        listView.setAdapter(goodsTypeAdapter);
    }

    private void requestGoods() {
        Intent intent = getIntent();
        String goods_ids = intent.getStringExtra("goods_ids");
        HashMap<String, Object> params = RequestParams.noticeGoodsParams(goods_ids);
        // Passing this activity as the callback routes the response to onResult2 below.
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);

        // Loading is finished before the error check, so the list's loading indicator stops on
        // failures as well as on success.
        listView.finishLoading();
        listView.setRemoreable(false);

        if (data instanceof Error) {
            Error error = (Error)data;
            // On failure the error message goes to the inherited openNoticeLink, and the list
            // keeps its previous data.
            openNoticeLink(error.getMessage());
        } else {
            // A payload that is not a JSONObject becomes null here.
            JSONObject ret = data instanceof JSONObject ? (JSONObject) data : null;
            switch (taskType) {
                case TaskType_Notice_Goods:
                    // Each element of goods_types is read by the adapter as an object with a
                    // "name" string and a "goods" array, and setData replaces the whole list.
                    JSONArray goodsTypes = ret.optJSONArray("goods_types");
                    goodsTypeAdapter.setData(goodsTypes);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy_btn: {
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_notice_goods);

        initView();
        setupListView();

        // Called last because the listener and adapter set up above must exist before the first
        // page is requested.
        listView.loadFirstPage();
    }

    /**
     * Rows come from dataArray, which is inherited from BaseAdapter and set through setData; a
     * null array counts as zero rows.
     */
    private class GoodsTypeAdapter extends com.utils.widget.BaseAdapter {
        public GoodsTypeAdapter(Context cxt) {
            super(cxt);
        }

        @Override
        public int getCount() {
            if (dataArray == null) {
                return 0;
            } else {
                return dataArray.length();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is built for every position and convertView is ignored; the holder is the
            // GoodsGridCell that createView stores as the view's tag.
            GoodsGridCell cell = new GoodsGridCell(context, 0);
            View v = cell.createView();
            GoodsGridCell holder = (GoodsGridCell) v.getTag();

            JSONObject item = dataArray.optJSONObject(position);

            // goods is null when the row is not a JSON object; otherwise it is the row's "goods"
            // array, which bindGoodsWithTitle shows under the row name.
            JSONArray goods = item != null ? item.optJSONArray("goods") : null;

            String name = item.optString("name");

            holder.bindGoodsWithTitle(goods, name);

            return v;
        }
    }
}
