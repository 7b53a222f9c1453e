package com.calberio.ai.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Asks for the reason a notice is sent back. The confirm button hands the text over and leaves
 * closing the dialog to the screen, which keeps it open while the reason is empty.
 */
public class NoticeBackResonDialog {

    public interface ReasonListener {
        void onClick(String text);
    }

    private final AlertDialog dialog;
    private final EditText input;
    private ReasonListener listener;

    public NoticeBackResonDialog(Context context) {
        input = new EditText(context);
        input.setMinLines(3);
        dialog = new AlertDialog.Builder(context)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(input.getText().toString().trim());
            }
        }));
    }

    public void setReason(String reason) {
        input.setText(reason);
    }

    public void setReasonListener(ReasonListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
