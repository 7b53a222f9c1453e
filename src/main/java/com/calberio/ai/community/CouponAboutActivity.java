/*
 * Shows content related to one coupon: a block of goods and a list of activities. The coupon id
 * arrives as the "coupon_id" intent extra. onCreate builds the list and starts a refresh, and the
 * list's refresh and load-more callbacks both call requestCoupons, whose response comes back
 * through onResult2. onResult2 clears the loading state, then bindRelatedContent flattens the
 * response into one JSONArray of rows, each tagged with a cell type. RelatedAdapter reads that tag
 * for each row and draws either a goods row or an activity cell.
 */
package com.calberio.ai.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.community.widget.ActivityCellHolder;
import com.calberio.ai.community.widget.GoodsRowHolder;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponAboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // The loading dialog, the refresh spinner and load-more are reset before the error check,
        // so this happens on both the error path and the success path. Load-more is switched off
        // after every response.
        removeDialog(DIALOG_LOADING);
        listView.stopRefresh();
        listView.setRemoreable(false);
        // Failures arrive as an Error object in result. Its message goes to openNoticeLink and
        // nothing is bound, so the rows already shown stay as they were.
        if (result instanceof Error)
        {
            String strMsg = ((Error) result).getMessage();
            openNoticeLink(strMsg);
            return;
        }
        // Any result that is not a JSONObject becomes null, which bindRelatedContent treats as
        // nothing to bind.
        JSONObject mainData = result instanceof JSONObject ? (JSONObject) result : null;
        switch (type) {
            // Only the coupon use list task is handled here; every other task type falls through
            // and is ignored.
            case TaskType_Coupon_Use_List: {
                bindRelatedContent(mainData);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The back button, wired in initView, is the only view registered with this listener, and
        // it closes the screen.
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;
        }
    }

    private boolean loadingMore;
    /**
     * page and pageSize go into every couponUseListParams request. page is set back to 1 on
     * refresh, and 4 is sent as the page size.
     */
    private int page = 1;
    private int pageSize = 4;
    private FullListView listView;
    private RelatedAdapter adapter;
    /**
     * couponId is read from the intent in onCreate. It is sent with each request, written into
     * every activity row and passed on by the goods "more" button. getStringExtra gives null when
     * the extra is absent.
     */
    private String couponId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_about);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        // couponId is set before the list starts refreshing, because requestCoupons reads it to
        // build the request.
        couponId = getIntent().getStringExtra("coupon_id");
        initView();
        setupListView();
        listView.startRefresh();
    }


    private void setupListView()
    {
        listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnRefreshListener() {
            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onRefresh() {
                // A refresh always asks for the first page again.
                page = 1;
                loadingMore = true;
                requestCoupons();
            }

            @Override
            public void onLoadMore() {
                loadingMore = false;
                requestCoupons();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        adapter = new RelatedAdapter(this);
        listView.setAdapter(adapter);
    }

    private void requestCoupons() {
        // The task is started with this activity as the listener, so its response reaches
        // onResult2 with the coupon use list task type.
        HashMap<String, Object> params = RequestParams.couponUseListParams(couponId,page,pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    // 绑定关联活动课程
    private void bindRelatedContent(JSONObject mainData) {
        if(mainData == null) {
            return;
        }

        // All rows go into one flat array. First comes at most one goods row, which carries the
        // whole goods array, then one row per activity. For example, 3 goods and 2 activities give
        // 3 rows.
        JSONArray datas = new JSONArray();
        // Both ternaries give the same value as a plain optJSONArray call, which is null when the
        // key is missing or does not hold an array.
        JSONArray foods = mainData.optJSONArray("goods") != null ? mainData.optJSONArray("goods") : null;
        JSONArray activitys = mainData.optJSONArray("activity") != null ? mainData.optJSONArray("activity") : null;
        // 绑定推荐的商品

        if(foods != null && foods.length() > 0) {
            // The goods row wraps the goods array under ITEMS and the section title under
            // ITEMS_TITLE, so one list cell draws all the goods.
            JSONObject data = new JSONObject();
            try {
                data.put(RelatedAdapter.CELL_VIEW_TYPE, RelatedAdapter.TYPE_GOODS);
                data.put(RelatedAdapter.ITEMS, foods);
                data.put(RelatedAdapter.ITEMS_TITLE, getString(R.string.community_related_goods));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            datas.put(data);
        }

        if(activitys != null && activitys.length() > 0) {
            for(int i = 0; i < activitys.length(); i++) {
                // Each activity row is the response object itself, tagged in place with its cell
                // type, list title and coupon id.
                JSONObject data = activitys.optJSONObject(i);
                try {
                    data.put(RelatedAdapter.CELL_VIEW_TYPE, RelatedAdapter.TYPE_ACTIVITY);
                    data.put("listTitle",  getString(R.string.community_related_activity));
                    data.put("coupon_id", couponId);
                    // Only the first activity gets CATE_TITLE_TAG, so only that row carries the
                    // section heading text.
                    if (i == 0){
                        data.put("CATE_TITLE_TAG", getString(R.string.community_related_activity));
                    }
                    // 分割线

                    if(i == activitys.length() - 1) {
                        if (activitys.length() < 4){
                            data.put("line", true);
                        }else {
                            data.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                datas.put(data);
            }
        }

        // The built array goes to the adapter even when it is empty, which happens when neither
        // key holds any entries.
        adapter.setData(datas);
    }

    private void initView() {
        ((TextView)findViewById(R.id.nav_title)).setText(R.string.related_content);
        findViewById(R.id.btn_left).setOnClickListener(this);
    }

    /**
     * It is an inner class, so row click handlers can read couponId and start screens. Rows come
     * from dataArray and are told apart by the CELL_VIEW_TYPE value set in bindRelatedContent; a
     * missing tag reads as 0.
     */
    private class RelatedAdapter extends BaseAdapter
    {
        public static final String CELL_VIEW_TYPE = "CellViewType";
        public static final int TYPE_GOODS = 1;
        public static final int TYPE_ACTIVITY = 2;
        public static final String  ITEMS = "items";
        public static final String  ITEMS_TITLE = "items_title";

        public RelatedAdapter(Context context)
        {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A row whose type is neither goods nor activity returns convertView as given.
            View v = convertView;
            // 商品 活动
            int viewType = dataArray.optJSONObject(position).optInt(CELL_VIEW_TYPE, 0);
            // 关联商品
            if (viewType == TYPE_GOODS) {
                if (convertView == null) {
                    // The holder is read back from the root view's tag on the next line, for both
                    // fresh and recycled views.
                    v = new GoodsRowHolder(context, 0).getRootView();
                } else {
                    v = convertView;
                }

                GoodsRowHolder holder = (GoodsRowHolder) v.getTag();
                TextView titleView = (TextView) v.findViewById(R.id.tv_title);
                // The title's color and size are set on every bind, over whatever the row layout
                // defines.
                titleView.setTextColor(Color.parseColor("#282828"));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);
                JSONObject obj;
                obj = dataArray.optJSONObject(position);
                ((TextView) v.findViewById(R.id.tv_title)).setText(obj.optString(ITEMS_TITLE));
                // The "more" button opens GoodsListActivity for this coupon, titled with the third
                // entry of the goods_detail_tab array.
                v.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CouponAboutActivity.this.context, GoodsListActivity.class);
                        intent.putExtra("coupon_id", couponId);
                        intent.putExtra("title", CouponAboutActivity.this.context.getResources().getStringArray(R.array.goods_detail_tab)[2]);
                        CouponAboutActivity.this.context.startActivity(intent);
                    }
                });
                // This is the goods array that bindRelatedContent stored under ITEMS.
                holder.setGoods(obj.optJSONArray(ITEMS));

            }

            // 关联活动课程

            if (viewType == TYPE_ACTIVITY) {
                if (convertView == null) {
                    v = new ActivityCellHolder(context, R.layout.listcell_activity_item).getRootView();
                } else {
                    v = convertView;
                }

                ActivityCellHolder holder = (ActivityCellHolder) v.getTag();
                holder.setSourceType(23);
                // bind receives the whole data array and the position, not the single row object.
                holder.bind(dataArray, position);
                // The click handler reads the row from dataArray again at click time, using the
                // captured position. It passes the row's id, the row object and its "type" value
                // to ActivityClassDetailActivity.createIntent.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ActivityClassDetailActivity.createIntent(context, dataArray.optJSONObject(position).optString("id"), dataArray.optJSONObject(position), dataArray.optJSONObject(position).optInt("type"));
                        context.startActivity(intent);
                    }
                });
            }
            return v;
        }
    }
}
