package com.utils.widget;

import android.app.Activity;

/**
 * The "done" dialog shown after a diary entry was added: the given layout, centred, with no
 * title or frame. The caller closes it with cancel().
 */
public class FinishDialog extends ContentDialog {

    public FinishDialog(Activity activity, int layoutRes) {
        super(activity);
        setContentView(layoutRes);
    }
}
