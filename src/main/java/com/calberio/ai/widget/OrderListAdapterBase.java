/*
 * Shows one month of orders. createView() builds a column with a month header and tags it with
 * this object. bind() fills that same column from the group at a position. bind() uses the box and
 * month fields, so it does nothing until createView() has run on this instance. Each bind() clears
 * the old order rows under the header and adds one row per order, built by titleTimeRow() plus an
 * amount and a confirm-receipt action. The listeners are looked up when a tap happens, so they can
 * be set before or after binding.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and binds one month of the payment record, as the records' reply groups them
 * ({"month", "orders": [...]}): the month, then each order's name, amount, time and pay type. A
 * goods order (data_type 3) that is on its way (express_status 13) offers to confirm its
 * receipt, which reports the order's trade number and type; tapping an order reports the order.
 * The view keeps this object as its tag.
 */
public class OrderListAdapterBase {

    public interface ActionListener {
        void onAction(String orderNo, int type);
    }

    public interface ClickListener {
        void onItemClick(JSONObject order);
    }

    private final Context context;
    private ActionListener actionListener;
    private ClickListener clickListener;
    private LinearLayout box;
    private TextView month;

    public OrderListAdapterBase(Context context, int mode) {
        this.context = context;
    }

    /** A padded row with the title over the time on its left; the caller adds the rest. */
    static LinearLayout titleTimeRow(Context context, TextView title, TextView time) {
        // 12 dp turned into pixels for the row padding.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title.setTextSize(15);
        title.setTextColor(Color.parseColor("#282828"));
        time.setTextSize(12);
        time.setTextColor(Color.parseColor("#999999"));
        texts.addView(title);
        texts.addView(time);
        // Width 0 with weight 1 gives the text column the free space, which leaves the caller's
        // views at the right edge.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    public View createView() {
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        month = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        month.setPadding(pad, pad / 2, pad, pad / 2);
        month.setTextColor(Color.parseColor("#999999"));
        box.addView(month);
        box.setTag(this);
        return box;
    }

    public void bind(JSONArray items, int position) {
        JSONObject group = items == null ? null : items.optJSONObject(position);
        // A null array, an out-of-range position or a missing createView() leaves the view
        // unchanged.
        if (group == null || box == null) {
            return;
        }
        month.setText(group.optString("month"));
        // Keeps child 0 (the month header) and removes the rest; with 4 children this removes 3,
        // and with only the header it removes none.
        box.removeViews(1, box.getChildCount() - 1);
        JSONArray orders = group.optJSONArray("orders");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            box.addView(orderRow(orders.optJSONObject(i)));
        }
    }

    private View orderRow(JSONObject order) {
        TextView title = new TextView(context);
        TextView time = new TextView(context);
        LinearLayout row = titleTimeRow(context, title, time);
        row.setBackgroundColor(Color.WHITE);
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(context);
        amount.setTextSize(16);
        amount.setTextColor(Color.parseColor("#64A5F4"));
        TextView action = new TextView(context);
        action.setText(R.string.eshop_delivery_confirm);
        action.setTextColor(Color.parseColor("#F5A623"));
        right.addView(amount);
        right.addView(action);
        row.addView(right);
        title.setText(order.optString("name"));
        // The amount string is shown as it comes, after a "$"; a missing amount shows just "$".
        amount.setText("$" + order.optString("amount"));
        // Uses complate_time when that key is present and create_time otherwise, then two spaces
        // and the pay type name, for example "2023-05-01 10:00  Card".
        time.setText(order.optString(order.has("complate_time") ? "complate_time" : "create_time") + "  " + order.optString("pay_type_name"));
        // The confirm-receipt action shows only when data_type is 3 and express_status is 13.
        action.setVisibility(order.optInt("data_type") == 3 && order.optInt("express_status") == 13 ? View.VISIBLE : View.GONE);
        action.setOnClickListener(v -> {
            if (actionListener != null) {
                // Reports the trade number and data_type, which is 3 whenever the action is
                // visible.
                actionListener.onAction(order.optString("tradeno"), order.optInt("data_type"));
            }
        });
        // A tap anywhere else on the row reports the whole order object.
        row.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(order);
            }
        });
        return row;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
