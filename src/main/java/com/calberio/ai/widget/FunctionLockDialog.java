package com.calberio.ai.widget;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the user that a function is locked, with its title and message. Confirming goes on to
 * the function; cancelling closes the dialog.
 */
public class FunctionLockDialog {

    public interface OnConfirmListener {
        void onClick();
    }

    private final AlertDialog dialog;
    private OnConfirmListener listener;

    public FunctionLockDialog(Activity activity, String title, String message) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onClick();
                    }
                })
                .create();
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        dialog.show();
    }
}
