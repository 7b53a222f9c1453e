package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and binds one paid order of the payment record: name, amount, time and pay type. A
 * goods order (data_type 3) that is on its way (express_status 13) offers to confirm its
 * receipt, which reports the order's trade number and type. The view keeps this object as its
 * tag.
 */
public class OrderListAdapterBase {

    public interface ActionListener {
        void onAction(String orderNo, int type);
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private int position;
    private JSONObject item;
    private ActionListener actionListener;
    private ClickListener clickListener;
    private TextView title, amount, time, action;

    public OrderListAdapterBase(Context context, int mode) {
        this.context = context;
    }

    /** A padded row with the title over the time on its left; the caller adds the rest. */
    static LinearLayout titleTimeRow(Context context, TextView title, TextView time) {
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
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    public View createView() {
        title = new TextView(context);
        time = new TextView(context);
        LinearLayout row = titleTimeRow(context, title, time);
        row.setBackgroundColor(Color.WHITE);
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        amount = new TextView(context);
        amount.setTextSize(16);
        amount.setTextColor(Color.parseColor("#64A5F4"));
        action = new TextView(context);
        action.setText(android.R.string.ok);
        action.setTextColor(Color.parseColor("#F5A623"));
        right.addView(amount);
        right.addView(action);
        row.addView(right);
        action.setOnClickListener(v -> {
            if (actionListener != null && item != null) {
                actionListener.onAction(item.optString("tradeno"), item.optInt("data_type"));
            }
        });
        row.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(position);
            }
        });
        row.setTag(this);
        return row;
    }

    public void bind(JSONArray items, int position) {
        this.position = position;
        item = items == null ? null : items.optJSONObject(position);
        if (item == null || title == null) {
            return;
        }
        title.setText(item.optString("name"));
        amount.setText("$" + item.optString("amount"));
        time.setText(item.optString("complate_time") + "  " + item.optString("pay_type_name"));
        action.setVisibility(item.optInt("data_type") == 3 && item.optInt("express_status") == 13 ? View.VISIBLE : View.GONE);
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
