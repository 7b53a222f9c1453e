package com.utils.widget;

import android.app.Activity;

/**
 * The diary "done" dialog as the main screen shows it; the same dialog as FinishDialog.
 */
public class DiaryFinishDialog extends FinishDialog {

    public DiaryFinishDialog(Activity activity, int layoutRes) {
        super(activity, layoutRes);
    }
}
