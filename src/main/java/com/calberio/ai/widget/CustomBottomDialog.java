/*
 * A Dialog with no title, placed at the bottom and stretched to full width, that shows a view the
 * caller built; touching outside closes it.
 */
package com.calberio.ai.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A sheet at the bottom of the screen, full width, holding the view the screen built.
 */
public class CustomBottomDialog extends Dialog {

    public CustomBottomDialog(Context context, View content) {
        super(context);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void showDialog() {
        // showDialog and dismissDialog only call show and dismiss.
        show();
    }

    public void dismissDialog() {
        dismiss();
    }
}
