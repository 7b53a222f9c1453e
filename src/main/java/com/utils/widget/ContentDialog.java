package com.utils.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * A dialog that shows the caller's view as it is, centred, with no title or frame of its own.
 * The caller wires the view's buttons and closes the dialog with cancel().
 */
public class ContentDialog extends Dialog {

    public ContentDialog(Activity activity, View contentView) {
        this(activity);
        setContentView(contentView);
    }

    /** No title or frame yet; the subclass sets the content. */
    protected ContentDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void showDialog() {
        show();
    }
}
