/*
 * Shows the signed-in user's coupons in a paged pull-to-refresh list. Both list callbacks build
 * the same coupon-list request, differing only in the current `page`, and start it with this
 * activity as the callback. `onResult2` then replaces or appends the returned "list" array,
 * depending on the shared `refreshing` flag. It advances `page` only while fewer coupons are held
 * than the server's "total", and switches the empty layout on or off.
 */
package com.calberio.ai.Payment.coupon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.coupon.coupondialog.CouponAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentCouponActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout emptyLayout;
    private TextView emptyTip;
    private FullListView listView;
    private CouponAdapter adapter;
    private JSONArray coupons;
    /**
     * Next page to ask for. Refresh resets it to 1, and it is only incremented after a successful
     * response shows more items remain.
     */
    int page = 1;

    private void initView() {

        findViewById(R.id.btn_left).setOnClickListener(this);
        emptyLayout = findViewById(R.id.null_layout);
        emptyTip = findViewById(R.id.null_tip);

        initList();
    }

    /**
     * Set by whichever list callback fired last: true for a refresh, false for load-more.
     * `onResult2` reads it to choose between replacing and appending the list.
     */
    private boolean refreshing;

    private void initList() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onRefresh() {
                // A refresh always starts over from the first page, and the response replaces the
                // current list.
                page = 1;
                refreshing = true;
                HashMap<String, Object> params = RequestParams.userCouponListParams(RequestParams.getInstance(PaymentCouponActivity.this).getUserId(), 2, page, 10);
                RequestParams.getInstance(PaymentCouponActivity.this).startTask(params, PaymentCouponActivity.this);
            }

            @Override
            public void onLoadMore() {
                // Load-more reuses `page` as already advanced by the previous response, so no
                // increment is needed here.
                refreshing = false;
                HashMap<String, Object> params = RequestParams.userCouponListParams(RequestParams.getInstance(PaymentCouponActivity.this).getUserId(), 2, page, 10);
                RequestParams.getInstance(PaymentCouponActivity.this).startTask(params, PaymentCouponActivity.this);
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new CouponAdapter(this);
        adapter.setDisplayMode(0);

        listView.setAdapter(adapter);
        listView.startRefresh();

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // Called before the result is inspected, so the list's loading state ends on both success
        // and error.
        listView.onLoadComplete();

        // A failed load-more turns load-more back on so the user can try again. A failed refresh
        // changes nothing.
        if (result instanceof Error) {
            if (!refreshing) {
                listView.setRemoreable(true);
            }
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }

            switch (taskType) {
                case TaskType_Coupon_User_Coupon_List_New:

                    // Append path. With total 25: page 1 gives 10 held, 10 < 25, page becomes 2.
                    // Page 2 gives 20 held, page becomes 3. Page 3 gives 25 held, 25 is not less
                    // than 25, so load-more is switched off.
                    if (!refreshing) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        coupons = CommonUtils.mergeJsonArrays(coupons, jsonArray);
                        if (coupons != null && coupons.length() < jsonObject.optInt("total")) {
                            page++;
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(coupons);
                    } else {
                        // Replace path. This compares the new page's own length to "total", e.g.
                        // 10 < 25 moves `page` to 2. A missing "list" (null) disables load-more.
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        coupons = CommonUtils.mergeJsonArrays(null, jsonArray);
                        if (jsonArray != null && jsonArray.length() < jsonObject.optInt("total")) {
                            page++;
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(coupons);
                    }

                    // The empty layout follows the merged result, so it also appears when the
                    // server returns no "list" at all.
                    if (coupons == null || coupons.length() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `initView`, because `initView` looks up every view by id.
        setContentView(R.layout.activity_payment_coupon);
        setTopPaddingHeight(Color.parseColor("#64A5F4"));
        initView();
    }
}
