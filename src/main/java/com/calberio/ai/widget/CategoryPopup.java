/*
 * Shows a popup at the bottom of the screen, with rows from an ItemAdapter stacked in a scroll
 * view. The PopupWindow is built on first show, which calls init only while none exists, so the
 * rows reflect the adapter at that moment. Later adapter changes appear only after init runs again
 * or showPopup gets a new height. A tap on a row closes the popup, then reports its position to
 * the listener, unless the adapter already put a click listener on that row.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A list that rises from the bottom of the screen, its rows made by the screen's adapter. A tap
 * on a row the adapter gave no click handler of its own reports the row and closes the list.
 */
public class CategoryPopup {

    /** Screens implement one of the two names of each method. */
    public interface ItemAdapter {
        default int getCount() {
            // getItemCount returns 0 unless overridden, so an adapter that overrides neither count
            // method has no rows.
            return getItemCount();
        }

        default int getItemCount() {
            return 0;
        }

        default View getView(int position, View convertView) {
            return getItemView(position, convertView);
        }

        default View getItemView(int position, View convertView) {
            // A null row is skipped by init and leaves no gap.
            return null;
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    private final Activity activity;
    private final ItemAdapter adapter;
    private final int width;
    private int height;
    private PopupWindow popup;
    private OnItemSelectListener listener;

    public CategoryPopup(Activity activity, ItemAdapter adapter) {
        this(activity, adapter, 0, 0);
    }

    /** A width or height of 0 fits the list: full width, and as tall as its rows. */
    public CategoryPopup(Activity activity, ItemAdapter adapter, int width, int height) {
        this.activity = activity;
        this.adapter = adapter;
        this.width = width;
        this.height = height;
    }

    public static View createItemView(Context context) {
        TextView item = new TextView(context);
        // 14dp converted by the screen density, so 42 pixels at density 3.
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setTextSize(15);
        item.setTextColor(Color.parseColor("#282828"));
        item.setGravity(Gravity.CENTER);
        return item;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /** Builds the rows from the adapter. */
    public void init() {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null);
            // Skipped positions still count, so later rows report their own index, not a shifted
            // one.
            if (row == null) {
                continue;
            }
            final int position = i;
            // A row that already has its own handler keeps it, and its taps neither close the
            // popup nor reach the listener.
            if (!row.hasOnClickListeners()) {
                row.setOnClickListener(v -> {
                    dismiss();
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                });
            }
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        popup = new PopupWindow(scroll, width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
    }

    public void show() {
        if (popup == null) {
            init();
        }
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void showPopup() {
        show();
    }

    public void showPopup(int x, int height) {
        // A new positive height drops the built popup so show rebuilds it at that height; 0 or the
        // same height reuses the existing one.
        if (height > 0 && height != this.height) {
            this.height = height;
            popup = null;
        }
        show();
    }

    public void dismiss() {
        // Does nothing if the popup was never built or is already closed.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

}
