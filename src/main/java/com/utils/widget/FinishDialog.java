package com.utils.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * The "done" dialog shown after a diary entry was added: the given layout, centred, with no
 * title or frame. The caller closes it with cancel().
 */
public class FinishDialog extends Dialog {

    public FinishDialog(Activity activity, int layoutRes) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void showDialog() {
        show();
    }
}
