/*
 * Shows a menu dialog pinned to the bottom of the screen at full width. Each constructor builds a
 * content view, either the three built-in text entries or an inflated layout, and hands it to
 * init, which removes the title and places the window. Every entry's click goes through report,
 * which passes the view id to the listener's onPictureItemClick. report never dismisses the
 * dialog, so the listener has to close it. The four listener setters all write one field.
 */
package com.calberio.ai.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;

/**
 * A menu at the bottom of the screen. Without a layout it offers camera (R.id.dialog_item1),
 * album (R.id.dialog_item2) and cancel (R.id.dialog_item3); with one, every view of it that has
 * an id is an entry. A tap reports the entry's id.
 */
public class PictureDialog extends Dialog {

    /** Screens implement one of the two methods; the dialog calls onPictureItemClick. */
    public interface OnPictureItemClickListener {
        /**
         * The dialog only calls this method. A listener that implements just onItemClick is
         * reached through this default, while one that overrides this method skips onItemClick.
         */
        default void onPictureItemClick(int id) {
            onItemClick(id);
        }

        default void onItemClick(int id) {
        }
    }

    private OnPictureItemClickListener listener;

    public PictureDialog(Activity activity) {
        super(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        addItem(box, R.id.dialog_item1, "Camera");
        addItem(box, R.id.dialog_item2, "Album");
        // Camera and Album are fixed English text; only the cancel label comes from the platform
        // strings.
        addItem(box, R.id.dialog_item3, activity.getString(android.R.string.cancel));
        init(box);
    }

    public PictureDialog(Activity activity, int layoutId) {
        super(activity);
        // With a null parent the root has no parent yet when bindItems runs, which is how
        // bindItems tells the root apart from its children.
        View root = LayoutInflater.from(activity).inflate(layoutId, null);
        bindItems(root);
        init(root);
    }

    private void addItem(LinearLayout box, int id, String text) {
        TextView item = new TextView(getContext());
        // 14 dp turned into pixels: at density 2 this gives 28 px of padding on each side.
        int pad = (int) (14 * getContext().getResources().getDisplayMetrics().density);
        item.setId(id);
        item.setText(text);
        item.setTextSize(16);
        item.setTextColor(Color.parseColor("#282828"));
        item.setGravity(Gravity.CENTER);
        item.setPadding(pad, pad, pad, pad);
        box.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A tap only reports the id; even cancel leaves the dialog open unless the listener
        // dismisses it.
        item.setOnClickListener(this::report);
    }

    private void bindItems(View view) {
        // The walk is depth-first, so the children are handled before the view itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindItems(group.getChildAt(i));
            }
        }
        // every view with an id except the root (not yet shown, so without a parent)
        if (view.getId() != View.NO_ID && view.getParent() != null) {
            // A nested group that has an id also becomes an entry, just like a leaf view.
            view.setOnClickListener(this::report);
        }
    }

    private void report(View v) {
        if (listener != null) {
            listener.onPictureItemClick(v.getId());
        }
    }

    private void init(View content) {
        // The title must be removed before setContentView; the platform rejects the request once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Width and gravity are set after the content, so the sheet spans the screen width at
            // the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setOnPictureItemClickListener(OnPictureItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnPictureItemClickListener listener) {
        this.listener = listener;
    }

    public void setItemClickListener(OnPictureItemClickListener listener) {
        this.listener = listener;
    }

    public void setListener(OnPictureItemClickListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    /**
     * closeDialog and dismissDialog both call dismiss.
     */
    public void closeDialog() {
        dismiss();
    }
}
