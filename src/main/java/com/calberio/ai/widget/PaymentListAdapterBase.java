/*
 * Builds one order row in code and fills it from a JSON array of orders. createView must run
 * before bind, because bind returns early while root is null. It makes a white vertical box
 * holding the title/time row from OrderListAdapterBase.titleTimeRow, with the amount appended, and
 * a thin line below. bind stores the position before any check, and the click handler reads that
 * field at tap time, so a tap reports the position last bound. The view's tag holds this object,
 * so code that has the view can get it back with getTag.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and binds one payable order row: its name, amount and time, with a line below. A tap
 * reports the row's position. The view keeps this object as its tag.
 */
public class PaymentListAdapterBase {

    public interface OnPaymentItemClickListener {
        void onItemClick(int position, View view);
    }

    private final Context context;
    private int mode;
    private boolean showBottomLine = true;
    private int position;
    private OnPaymentItemClickListener listener;
    private View root;
    private TextView title, amount, time;
    private View bottomLine;

    public PaymentListAdapterBase(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public View createView() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        title = new TextView(context);
        time = new TextView(context);
        LinearLayout row = OrderListAdapterBase.titleTimeRow(context, title, time);
        amount = new TextView(context);
        amount.setTextSize(16);
        amount.setTextColor(Color.parseColor("#F5A623"));
        row.addView(amount);
        box.addView(row);
        bottomLine = new View(context);
        bottomLine.setBackgroundColor(Color.parseColor("#E5E5E5"));
        // The line's height is 1 pixel, not 1 dp, so it stays one pixel thick on every screen
        // density.
        box.addView(bottomLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // The listener and position are read when the tap happens, so later bind or setter calls
        // take effect without building the view again.
        box.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position, v);
            }
        });
        box.setTag(this);
        root = box;
        return box;
    }

    /** 1 lists the orders to pay, 2 shows the one order being paid. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowBottomLine(boolean show) {
        showBottomLine = show;
        // Before createView there is no line yet; the flag is kept and applied by the next bind.
        if (bottomLine != null) {
            bottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void bind(JSONArray items, int position) {
        // This is stored before the null checks, so a tap still reports the new position even when
        // the item is missing and the texts keep their old values.
        this.position = position;
        // optJSONObject gives null for an index out of range or for an entry that is not an
        // object, and bind then leaves the row unchanged.
        JSONObject item = items == null ? null : items.optJSONObject(position);
        if (item == null || root == null) {
            return;
        }
        title.setText(item.optString("name"));
        // optString gives an empty string for a missing key, so a missing amount shows as "$"
        // alone.
        amount.setText("$" + item.optString("amount"));
        // complate_time is used whenever the key exists, even with an empty value; only when it is
        // absent does create_time show.
        time.setText(item.optString(item.has("complate_time") ? "complate_time" : "create_time"));
        bottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
    }

    public void setItems(JSONArray items, int position) {
        bind(items, position);
    }

    /**
     * This and setOnPaymentItemClickListener write the same field, so whichever is called last
     * wins.
     */
    public void setItemListener(OnPaymentItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnPaymentItemClickListener(OnPaymentItemClickListener listener) {
        this.listener = listener;
    }
}
